/*
 * On each connectivity broadcast it asks for the active network and prepares the stream again only
 * when one is connected, playback is wanted and the player is not sounding.
 */
package com.melnetor.mbe91b66fa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reconnects the stream when the device is connected again while playback is wanted and the player
 * is not playing.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        ConfigSingleton config = ConfigSingleton.getInstance();

        // The getMediaPlayerPlaying check keeps a working stream from being reset by a network
        // change that did not interrupt it.
        if (networkInfo != null && networkInfo.isConnected()
                && config.isPlaying && !config.getMediaPlayerPlaying()) {
            config.reconnectMedia();
        }
    }
}
