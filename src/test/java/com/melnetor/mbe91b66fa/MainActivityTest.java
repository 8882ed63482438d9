/*
 * Launches MainActivity with different intent actions and checks which fragment fills the
 * container, that the player service is started, and how the song history list fills from the
 * station stub. The history tests let the fragment's fetch thread run against the stub and inspect
 * rows built by the list adapter, swapping the settings context to turn live off, and stopping the
 * stub or serving a hand-made History answer to check failure cases. Screens are re-entered with
 * pause().resume(), which starts a fresh fetch in these tests.
 */
package com.melnetor.mbe91b66fa;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends AppTestCase {

    private ActivityController<MainActivity> launch(String action) {
        // setup() drives the activity through create, start and resume, so onCreate has run and
        // its start command has been sent.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setAction(action)).setup();
    }

    private Fragment screen(String action) {
        return launch(action).get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int placeholder(View row) {
        // getCreatedFromResId gives the resource the drawable came from, so it is
        // R.drawable.avatar while the placeholder shows.
        return shadowOf(((ImageView) row.findViewById(R.id.songImage)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launcherStartsThePlayerAndShowsHistory() {
        assertTrue(screen(Intent.ACTION_MAIN) instanceof SongHistoryContentFragment);

        // Robolectric records startService calls instead of running them, so the start is read
        // back from the shadow application.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.INTENT_START, started.getAction());
        assertEquals(PlayerService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void notificationActionsOpenTheirScreens() {
        assertTrue(screen(PlayerService.INTENT_ALARM) instanceof SleepFragment);
        assertTrue(screen(PlayerService.INTENT_HISTORY) instanceof SongHistoryContentFragment);
        // ACTION_MAIN from PlayerService, like INTENT_HISTORY, lands on the history screen because
        // only INTENT_ALARM selects SleepFragment.
        assertTrue(screen(PlayerService.ACTION_MAIN) instanceof SongHistoryContentFragment);
    }

    @Test
    public void historyListsTheTracksAired() throws Exception {
        // The track aired later comes first: Song Two is expected in row 0.
        station.air("Artist One - Song One");
        station.air("Artist Two - Song Two");
        ActivityController<MainActivity> activity = launch(Intent.ACTION_MAIN);
        ListView list = activity.get().findViewById(R.id.lvMain);

        advanceUntil(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Song Two", text(row, R.id.songTitle));
        assertEquals("Artist Two", text(row, R.id.songArtist));
        assertEquals("Artist One", text(list.getAdapter().getView(1, null, list), R.id.songArtist));
        // The avatar placeholder shows until the artwork has loaded.
        advanceUntil(() -> placeholder(row) != R.drawable.avatar);

        // Not live: the avatar placeholder instead of the artwork.
        final Resources resources = app.getResources();
        // A wrapper whose Resources answer false for R.bool.live only and pass every other boolean
        // through, so getLive() turns false without changing other settings.
        ConfigSingleton.getInstance().setParentContext(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public boolean getBoolean(int id) {
                        return id != R.bool.live && super.getBoolean(id);
                    }
                };
            }
        });
        // Re-entering the screen makes the fragment fetch the history again under the new setting.
        activity.pause().resume();
        advanceUntil(() -> placeholder(list.getAdapter().getView(0, null, list)) == R.drawable.avatar);

        // A failed answer keeps the list as it was.
        station.stop();
        activity.pause().resume();
        // Two seconds give the fetch thread time to fail against the stopped stub before the list
        // is checked.
        advance(2);
        assertEquals("Song Two", text(list.getAdapter().getView(0, null, list), R.id.songTitle));
        assertEquals(2, list.getAdapter().getCount());
    }

    /** Resumes the screen and waits until its history fetch thread has ended, without running the UI thread. */
    private void refetch(ActivityController<MainActivity> activity) throws InterruptedException {
        activity.pause().resume();
        // Polls with real sleeps only; the main looper is not idled, so anything the fetch posted
        // stays queued.
        while (alive(SongHistoryContentFragment.class)) {
            Thread.sleep(10);
        }
    }

    @Test
    public void historyListChangesOnlyOnTheUiThread() throws Exception {
        station.air("Artist One - Song One");
        ActivityController<MainActivity> activity = launch(Intent.ACTION_MAIN);
        ListView list = activity.get().findViewById(R.id.lvMain);
        advanceUntil(() -> list.getAdapter().getCount() == 1);

        station.air("Artist Two - Song Two");
        refetch(activity);
        // The new answer has arrived, but its list update is still queued on the main looper, so
        // the count stays at 1 until the looper idles.
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());

        // A track without a title keeps the list as it was.
        station.stop();
        // A bare HttpServer takes over the stub's port on loopback to serve one hand-made History
        // answer.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Uri.parse(app.getString(R.string.api_url)).getPort()), 0);
        server.createContext("/History", exchange -> {
            // The first track is complete and the second lacks a title; the asserts below expect
            // neither to reach the list, so one bad track rejects the whole answer.
            byte[] body = "{\"tracks\": [{\"title\": \"A - B\", \"artwork_url\": \"\"}, {\"artwork_url\": \"\"}]}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        refetch(activity);
        // Stopped once the fetch thread has ended, by which time its answer has been read.
        server.stop(0);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Song Two", text(list.getAdapter().getView(0, null, list), R.id.songTitle));
    }
}
