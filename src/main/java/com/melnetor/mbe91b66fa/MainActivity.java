/*
 * On every creation it points the shared config at the application context and sends the player
 * service a start command; on a fresh launch it picks the screen from the launching intent's
 * action.
 */
package com.melnetor.mbe91b66fa;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * The app's one screen. It starts the player service and shows the song history, or the sleep
 * timer when opened from the notification's Alarm action.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The settings must be there before the service has handled its first command.
        ConfigSingleton.getInstance().setParentContext(getApplicationContext());

        Intent startIntent = new Intent(this, PlayerService.class);
        startIntent.setAction(PlayerService.INTENT_START);
        startService(startIntent);

        // On recreation, such as rotation, the fragment manager restores the earlier fragment, so
        // none is added.
        if (savedInstanceState == null) {
            Fragment fragment = PlayerService.INTENT_ALARM.equals(getIntent().getAction())
                    ? new SleepFragment()
                    : new SongHistoryContentFragment();

            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }
}
