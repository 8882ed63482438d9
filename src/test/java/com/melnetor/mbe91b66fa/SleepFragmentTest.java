/*
 * Drives MainActivity's sleep-timer screen under Robolectric. Each test first starts and plays
 * through PlayerService commands, then opens the activity with the alarm action, sets a minute
 * value and clicks the timer button. The tests check the dialog, picker visibility and button
 * label while a timer runs, and that the countdown carries over an activity recreate. They also
 * check that the timer held in ConfigSingleton is set on start and cleared either on expiry or on
 * a second click.
 */
package com.melnetor.mbe91b66fa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class SleepFragmentTest extends AppTestCase {
    private ActivityController<MainActivity> activity;

    @Before
    public void openFromAlarmWhilePlaying() {
        command(PlayerService.INTENT_START);
        command(PlayerService.INTENT_PLAY);
        // Lets main-looper work posted by the two commands run before the activity is built.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // setup() takes the activity through create, start and resume, so its views exist for the
        // lookups below.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(PlayerService.INTENT_ALARM)).setup();
    }

    /**
     * Goes through activity.get(), so after recreate() it finds views in the new activity, not the
     * closed one.
     */
    private <T extends View> T view(int id) {
        return activity.get().findViewById(id);
    }

    /**
     * Only the minute picker is set, so start(2) asks for two minutes with the hour picker left as
     * it was; idling afterwards runs what the click posted.
     */
    private void start(int minutes) {
        ((NumberPicker) view(R.id.minutePicker)).setValue(minutes);
        view(R.id.sleepTimerBtn).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String countdown() {
        return ((TextView) view(R.id.sleepTimerView)).getText().toString();
    }

    @Test
    public void startCountsDownAndResumesWhenReopened() {
        assertEquals(23, ((NumberPicker) view(R.id.hourPicker)).getMaxValue());
        assertEquals(59, ((NumberPicker) view(R.id.minutePicker)).getMaxValue());
        start(2);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Sleep Timer Set", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(View.INVISIBLE, view(R.id.hourPicker).getVisibility());
        assertEquals("Stop", ((TextView) view(R.id.sleepTimerBtn)).getText().toString());
        // Either digit is allowed because the first tick may already have moved 00:02:00 to
        // 00:01:59.
        assertTrue(countdown().matches("00:0[12]:\\d\\d"));
        assertNotNull(ConfigSingleton.getInstance().getCountDownTimer());

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        // A reference to the old screen's view is taken before recreating so it can be checked
        // after.
        TextView closed = view(R.id.sleepTimerView);
        activity.recreate();
        String shown = closed.getText().toString();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // About 31 seconds have passed since the two-minute start, so roughly 00:01:29 is
        // expected; the range 20 to 39 leaves slack. The text is also the failure message.
        assertTrue(countdown(), countdown().matches("00:01:[23]\\d"));
        // The new screen also hides its pickers, so it picked up the running timer rather than
        // starting fresh.
        assertEquals(View.INVISIBLE, view(R.id.minutePicker).getVisibility());
        // The closed screen's countdown no longer ticks.
        assertEquals(shown, closed.getText().toString());
    }

    @Test
    public void expiryStopsPlayback() throws Exception {
        start(2);
        advance(118);
        assertEquals("Pause Now Playing", state());

        // Playback is still on just before, so the checks below show it was the timer's expiry
        // that stopped it, with exactly one stop broadcast.
        advanceUntil(() -> "Play Stopped".equals(state()));
        assertEquals(1, count(PlayerService.BROADCAST_AUDIO_STOP));
        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals(View.VISIBLE, view(R.id.hourPicker).getVisibility());
    }

    @Test
    public void stopCancelsTheTimer() throws Exception {
        start(2);
        // Second click on the same button, now labelled Stop.
        view(R.id.sleepTimerBtn).performClick();

        assertNull(ConfigSingleton.getInstance().getCountDownTimer());
        assertEquals(View.VISIBLE, view(R.id.hourPicker).getVisibility());
        assertEquals("Start", ((TextView) view(R.id.sleepTimerBtn)).getText().toString());
        advance(125);
        // Playback is unchanged after the advance, so the cancelled timer never fired.
        assertEquals("Pause Now Playing", state());
    }
}
