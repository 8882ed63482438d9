/*
 * Reads the call-state extra of the phone-state broadcast and stops playback for ringing or
 * off-hook; idle and other states are ignored, so nothing resumes after the call.
 */
package com.melnetor.mbe91b66fa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Stops playback, as Pause does, when a call rings or is taken.
 */
public class PhoneStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        ConfigSingleton config = ConfigSingleton.getInstance();

        // The isPlaying check avoids a stop event when nothing is playing.
        if ((TelephonyManager.EXTRA_STATE_RINGING.equals(state) || TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state))
                && config.isPlaying) {
            config.stopMedia();
        }
    }
}
