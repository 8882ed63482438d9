/*
 * Base for the app's Robolectric tests. Before each test it starts the station stub on the port
 * taken from api_url, registers a one-hour fake stream for stream_url, captures the shadow of each
 * MediaPlayer created, and records the action of every local update, play, stop and buffering
 * broadcast. Tests drive PlayerService through command(), move time with advance or advanceUntil
 * while background threads run in real time, and read results from the notification and broadcast
 * counts. After each test the stub is stopped, the shared config dropped and all non-main loopers
 * quit until no service or reconnect thread remains.
 */
package com.melnetor.mbe91b66fa;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.StationStub;

/**
 * Runs the app in Robolectric against the station stub on the port of the api_url setting, with
 * Robolectric's MediaPlayer as the device's audio output.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * A CopyOnWriteArrayList, so reading it while broadcasts are added cannot throw
     * ConcurrentModificationException.
     */
    protected final List<String> broadcasts = new CopyOnWriteArrayList<>();
    protected StationStub station;
    /**
     * Shadow of the most recently created MediaPlayer; null until the service first prepares the
     * stream.
     */
    protected ShadowMediaPlayer player;
    /**
     * Built by the first command() and reused, so later commands reach the same service instance.
     */
    protected ServiceController<PlayerService> service;

    @Before
    public void startStation() throws Exception {
        station = new StationStub(Uri.parse(app.getString(R.string.api_url)).getPort());
        // A one-hour stream that takes 1000 ms to prepare, which is why playback is expected only
        // after one simulated second.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.stream_url)),
                new ShadowMediaPlayer.MediaInfo(3_600_000, 1000));
        // Each new MediaPlayer replaces the captured shadow, so player always refers to the latest
        // one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);

        IntentFilter filter = new IntentFilter(PlayerService.BROADCAST_UPDATE);
        filter.addAction(PlayerService.BROADCAST_AUDIO_PLAY);
        filter.addAction(PlayerService.BROADCAST_AUDIO_STOP);
        filter.addAction(PlayerService.BROADCAST_AUDIO_BUFFERING);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void stopStation() throws InterruptedException {
        station.stop();
        ConfigSingleton.resetInstance();
        // An updater or reconnect thread still running loops on; an interrupted one spins in Robolectric.
        // One that has not prepared its looper yet is quit once it has, so no test sees another's thread.
        int waits = 0;
        // Loopers are quit and checked again every 10 ms, up to 500 rounds or about 5 s, while a
        // PlayerService or ReconnectThread thread remains.
        do {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is left alone; only background loopers are quit.
                if (looper != getMainLooper()) {
                    looper.quit();
                }
            }
            Thread.sleep(10);
        } while ((alive(PlayerService.class) || alive(ReconnectThread.class)) && ++waits < 500);
    }

    /** Hands PlayerService a command as the notification or MainActivity does. */
    protected void command(String action) {
        Intent intent = new Intent(app, PlayerService.class).setAction(action);
        if (service == null) {
            // The settings context is set before create(), as MainActivity does before starting
            // the service.
            ConfigSingleton.getInstance().setParentContext(app);
            service = Robolectric.buildService(PlayerService.class, intent).create();
        }
        // Passes flags 0 and start id 1 each time; idling the main looper then runs whatever the
        // command posted.
        service.withIntent(intent).startCommand(0, 1);
        shadowOf(getMainLooper()).idle();
    }

    /** Advances the clock a second at a time, giving the background threads real time, until the condition holds. */
    protected void advanceUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 200 one-second steps, so a condition that never holds fails after 200 simulated
        // seconds instead of hanging.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            advance(1);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Advances the clock by the given seconds, giving the background threads real time. */
    protected void advance(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // The 20 ms real sleep lets background threads run between simulated steps.
            Thread.sleep(20);
        }
    }

    /** Whether a thread of the given class, or one declared inside it, is still running. */
    protected boolean alive(Class<?> owner) {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getClass() == owner || thread.getClass().getEnclosingClass() == owner);
    }

    protected NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    protected Notification notification() {
        // The same id the service posts its foreground notification under, as PlayerServiceTest
        // checks.
        return shadowOf(notificationManager()).getNotification(1337);
    }

    /** The notification's middle action and its info text, such as "Play Stopped". */
    protected String state() {
        Notification notification = notification();
        // actions[1] is the middle of the three actions, so the result reads "Pause Now Playing"
        // while playing and "Play Buffering..." while preparing.
        return notification.actions[1].title + " " + notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT);
    }

    protected int count(String broadcast) {
        // Counts one action among all broadcasts recorded since the test began.
        return Collections.frequency(broadcasts, broadcast);
    }
}
