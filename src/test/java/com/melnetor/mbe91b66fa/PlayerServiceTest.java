/*
 * Drives PlayerService through its intent commands, player callbacks and system broadcasts, and
 * checks the notification, the media session state and the local broadcasts that result. Every
 * test begins with a start command, so the service exists and shows its stopped notification.
 * play() reaches the playing state by idling one simulated second, the preparation delay set for
 * the stream in AppTestCase. The tests cover the updater thread's Now Playing polls, reconnects
 * after an audio cut, stopping on calls, reconnecting when the network returns, and shutdown by
 * quit or task removal, waiting until the service's threads have ended.
 */
package com.melnetor.mbe91b66fa;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Process;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class PlayerServiceTest extends AppTestCase {

    @Before
    public void start() {
        command(PlayerService.INTENT_START);
    }

    private void play() {
        command(PlayerService.INTENT_PLAY);
        // One second is the stream's preparation delay, after which onPrepared starts the player.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("Pause Now Playing", state());
    }

    private int sessionState() {
        // Reads the service's private session field by name, so renaming mSession breaks this
        // helper.
        MediaSessionCompat session = ReflectionHelpers.getField(service.get(), "mSession");
        return session.getController().getPlaybackState().getState();
    }

    private String title() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private String text() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private int largeIconWidth() {
        // The bitmap width tells the logo (40 px) apart from a track's artwork (32 px) in these
        // tests.
        return notification().getLargeIcon().getBitmap().getWidth();
    }

    @Test
    public void startPostsStoppedForegroundNotification() throws Exception {
        // 1337 is also the id notification() reads.
        assertEquals(1337, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = notification();
        assertEquals("media_playback_channel", notification.getChannelId());
        assertEquals("Alarm", notification.actions[0].title);
        assertEquals("Song History", notification.actions[2].title);
        assertEquals("Play Stopped", state());

        // The updater thread's first poll, not playing: the logo (40 px) with no title.
        advanceUntil(() -> notification().getLargeIcon() != null);
        assertEquals(40, largeIconWidth());
        assertEquals("", title());
    }

    @Test
    public void playBuffersThenPlays() {
        command(PlayerService.INTENT_PLAY);

        // Before the looper runs the player is still preparing, so the notification shows
        // Buffering.
        assertEquals("Play Buffering...", state());
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, sessionState());
        assertEquals(1, count(PlayerService.BROADCAST_AUDIO_BUFFERING));
        assertFalse(player.isReallyPlaying());

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(DataSource.toDataSource(app.getString(R.string.stream_url)), player.getDataSource());
        assertTrue(player.isReallyPlaying());
        assertEquals("Pause Now Playing", state());
        assertEquals(1, count(PlayerService.BROADCAST_AUDIO_PLAY));
        assertEquals(PlaybackStateCompat.STATE_PLAYING, sessionState());
    }

    @Test
    public void pauseStopsAndLeavesForeground() {
        play();
        command(PlayerService.INTENT_PAUSE);

        assertFalse(player.isReallyPlaying());
        assertEquals("Play Stopped", state());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(shadowOf(service.get()).getNotificationShouldRemoved());
        assertEquals(1, count(PlayerService.BROADCAST_AUDIO_STOP));
        assertEquals(PlaybackStateCompat.STATE_STOPPED, sessionState());
    }

    @Test
    public void quitStopsTheService() throws Exception {
        play();
        // MainActivity starts the service again each time it is created, as on rotation.
        command(PlayerService.INTENT_START);
        command(PlayerService.INTENT_QUIT);

        assertFalse(player.isReallyPlaying());
        // Null because quit removes the notification entirely, while pause keeps it.
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // The updater ends and posts nothing after the quit.
        advanceUntil(() -> !alive(PlayerService.class));
        // Six more seconds after the thread has ended confirm that no late poll brings the
        // notification back.
        advance(6);
        assertNull(notification());
    }

    @Test
    public void quitBeforePlayDoesNotThrow() {
        // Quitting with no player ever created must still stop the service.
        command(PlayerService.INTENT_QUIT);

        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void nowPlayingShowsTheTrackOnAir() throws Exception {
        station.air("Artist One - Song One");
        station.air("Artist Two - Song Two");
        play();

        advanceUntil(() -> "Song Two".equals(title()));
        assertEquals("Artist Two", text());
        assertEquals(32, largeIconWidth());
        advanceUntil(() -> count(PlayerService.BROADCAST_UPDATE) > 0);
    }

    @Test
    public void nowPlayingSplitsArtistAndTitle() throws Exception {
        play();
        // Each row is aired text, expected title and expected artist; for example "A - B - C"
        // shows title B with artist A, and text with nothing after the separator shows as a title
        // with no artist.
        String[][] cases = {
                {"A - B - C", "B", "A"},
                {"A - ", "A", ""},
                {" - ", "", ""},
                {"No separator", "No separator", ""},
        };
        for (String[] split : cases) {
            station.air(split[0]);
            // Waits until the updater has polled the newly aired text and shown both fields.
            advanceUntil(() -> split[1].equals(title()) && split[2].equals(text()));
        }
    }

    @Test
    public void connectionErrorPutsPlayBack() {
        play();
        // The arguments are what and extra; ConfigSingleton's handler ignores both and reports a
        // connection error.
        player.invokeErrorListener(1, 0);

        assertEquals("Play Stopped", state());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void audioCutReconnectsUntilPlaying() throws Exception {
        play();
        // On a live stream a completion is the audio cut; it sends one buffering broadcast at
        // once.
        player.invokeCompletionListener();
        assertEquals(1, count(PlayerService.BROADCAST_AUDIO_BUFFERING));

        // The play count reaches 2: one from play(), one from the reconnected stream.
        advanceUntil(() -> count(PlayerService.BROADCAST_AUDIO_PLAY) == 2);
        assertTrue(player.isReallyPlaying());

        // Once playing, the reconnect thread stops trying and ends.
        advance(12);
        assertEquals(2, count(PlayerService.BROADCAST_AUDIO_PLAY));
        advanceUntil(() -> !alive(ReconnectThread.class));
    }

    @Test
    public void audioCutGivesUpAfterFiveTries() throws Exception {
        play();
        // From here on every setDataSource on the stream throws IOException, so each reconnect try
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.getString(R.string.stream_url)), new IOException("cut"));
        player.invokeCompletionListener();
        long cut = android.os.SystemClock.uptimeMillis();

        advanceUntil(() -> count(PlayerService.BROADCAST_AUDIO_STOP) == 1);
        // The 30 s lower bound checks that the tries are spread out in time, not made back to
        // back.
        assertTrue(android.os.SystemClock.uptimeMillis() - cut >= 30_000);
        assertEquals("Play Stopped", state());
        // The shared flag is cleared too, so a later network broadcast will not reconnect.
        assertFalse(ConfigSingleton.getInstance().isPlaying);
        advanceUntil(() -> !alive(ReconnectThread.class));
    }

    @Test
    public void ringingCallStopsPlayback() {
        play();
        // Sent as a system broadcast so the receivers registered by the service get it.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(getMainLooper()).idle();

        assertFalse(player.isReallyPlaying());
        assertEquals("Play Stopped", state());
    }

    @Test
    public void networkBackReconnectsOnlyWhenPlaybackIsWanted() {
        // Before play() isPlaying is false, so the receiver must not create a player.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
        assertNull(player);

        play();
        // The error leaves playback wanted with the player stopped, the case in which the network
        // receiver reconnects.
        player.invokeErrorListener(1, 0);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // One simulated second covers the new preparation.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(player.isReallyPlaying());
        assertEquals("Pause Now Playing", state());
    }

    @Test
    public void taskRemovedShutsEverythingDown() throws Exception {
        play();
        ConfigSingleton config = ConfigSingleton.getInstance();
        // Called directly, as the system would call it when the app's task is removed.
        service.get().onTaskRemoved(new Intent());

        assertFalse(player.isReallyPlaying());
        assertNull(notification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        // A different instance shows that the service reset the shared config.
        assertNotSame(config, ConfigSingleton.getInstance());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // The process is not really killed here: the poll already scheduled posts nothing, and none follows.
        advanceUntil(() -> !alive(PlayerService.class));
        advance(6);
        assertNull(notification());
    }
}
