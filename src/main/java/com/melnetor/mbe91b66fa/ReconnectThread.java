/*
 * Retries a dropped stream from its own looper thread. Every 5 seconds it checks the shared
 * config: if playback has resumed it ends, otherwise it calls reconnectMedia. After five attempts
 * without playback it stops and force-stops the media.
 */
package com.melnetor.mbe91b66fa;

import android.os.Handler;
import android.os.Looper;

public class ReconnectThread extends Thread {

    private ConfigSingleton config;

    public ReconnectThread(ConfigSingleton config) {
        super();

        this.config = config;
    }

    public void run() {
        Looper.prepare();

        final int delay= 5000;
        final int counter = 4;
        // A one-element array so the anonymous runnable can change the count between runs: runs at
        // 5 to 25 seconds reconnect, and the run at 30 seconds gives up.
        final int[] timesTried = new int[] { 0 };

        final Handler h = new Handler();

        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(config.getMediaPlayerPlaying()){
                    // The handler runs on this thread, so this sets the flag read at the check
                    // below and the loop quits.
                    Thread.currentThread().interrupt();
                }

                if(!config.getMediaPlayerPlaying() && timesTried[0] > counter){
                    config.stopMedia();
                    config.forceStop();

                    Thread.currentThread().interrupt();

                }

                if(!ReconnectThread.this.isInterrupted() && timesTried[0] <= counter){

                    timesTried[0]++;

                    config.reconnectMedia();

                    h.postDelayed(this, delay);
                } else {
                    // Playing again or given up: nothing more is scheduled, so the thread ends.
                    Looper.myLooper().quit();
                }

            }
        },delay);

        Looper.loop();
    }
}
