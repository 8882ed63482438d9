/*
 * One process-wide instance, reached through getInstance(), carries the settings read from the
 * resources of the context given to setParentContext, one lazily created MediaPlayer for the
 * stream, four listener slots that the player's callbacks forward to, and the sleep timer.
 * startMedia and reconnectMedia both go through prepareStream, which resets the player and
 * prepares the stream asynchronously; the prepared, error and completion callbacks then start
 * playback or notify the listeners. The isPlaying flag records whether playback is wanted, apart
 * from whether the player actually sounds. setParentContext must run before any settings getter or
 * prepareStream, since both read the context.
 */
package com.melnetor.mbe91b66fa;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Holds what the service and the screens share: the settings from the app's resources, the media
 * player of the station's stream with its listeners, and the sleep timer.
 */
public class ConfigSingleton {
    /**
     * Created by the first getInstance(); after resetInstance() a caller still holding the old
     * object keeps using its player and listeners, while new callers get a fresh one.
     */
    private static ConfigSingleton instance;

    /**
     * Playback wanted: true from startMedia() until playback stops. The updater thread and the
     * receivers read it directly.
     */
    public volatile boolean isPlaying = false;

    /**
     * Null until setParentContext is called; every settings getter and prepareStream dereference
     * it.
     */
    private Context context;
    /**
     * Created by the first prepareStream and reused across reconnects; forceStop releases it and
     * sets it to null, so the next prepareStream builds a new one with fresh callbacks.
     */
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * elapsedRealtime() value at which the current sleep timer ends; it keeps its value after the
     * timer fires or is cancelled.
     */
    private long countDownEnd;

    /**
     * Each slot holds one listener; a later setter replaces the earlier one, and a null slot means
     * the event is dropped.
     */
    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public interface OnStopMediaListener {
        void onStop();
    }

    public interface OnPlayMediaListener {
        void onPlay();
    }

    public interface OnConnectionErrorListener {
        void onError();
    }

    public interface OnAudioCutListener {
        void onCompletion();
    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance.
     */
    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    /**
     * Drops the instance, so the next getInstance() makes a new one
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    /**
     * @param context   Context whose resources hold the settings
     */
    public void setParentContext(Context context) {
        this.context = context;
    }

    public String getApiUrl() {
        // APIManager appends the call name straight after this value, so it serves as a prefix.
        return context.getString(R.string.api_url);
    }

    public String getLogoImage() {
        return context.getString(R.string.logo_url);
    }

    public String getArtwork() {
        return context.getString(R.string.artwork);
    }

    public boolean getLive() {
        return context.getResources().getBoolean(R.bool.live);
    }

    /**
     * @return  Whether the player is really playing, not only buffering
     */
    public boolean getMediaPlayerPlaying() {
        // A player that is still preparing reports false here, so while buffering isPlaying can be
        // true and this false; NetworkStateReceiver relies on that difference.
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Prepares the stream asynchronously; it starts once prepared, which fires onPlay
     */
    public void startMedia() {
        // Set before preparing, so an error or cut arriving during preparation still sees playback
        // as wanted and reconnectMedia goes ahead.
        isPlaying = true;
        prepareStream();
    }

    /**
     * Stops the stream and fires onStop
     */
    public void stopMedia() {
        // Cleared first, so a reconnectMedia triggered by a late callback does nothing.
        isPlaying = false;

        if (mediaPlayer != null) {
            // reset() returns the player to its idle state without releasing it, so prepareStream
            // can reuse it.
            mediaPlayer.reset();
        }

        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Prepares the stream again while playback is still wanted, after an audio cut or a lost
     * connection
     */
    public void reconnectMedia() {
        // Does nothing after stopMedia or forceStop, because both clear the flag.
        if (isPlaying) {
            prepareStream();
        }
    }

    /**
     * Releases the player, so nothing is left buffering and a later startMedia() starts afresh
     */
    public void forceStop() {
        // Unlike stopMedia, this fires no onStop listener.
        isPlaying = false;

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void prepareStream() {
        // Callbacks are attached only when the player is created; later calls reuse them.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Playback begins only here, once asynchronous preparation has finished, and
                    // then the play listener is told.
                    mp.start();

                    if (onPlayMediaListener != null) {
                        onPlayMediaListener.onPlay();
                    }
                }
            });

            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    connectionError();
                    // Handled, so the player does not report a completion as well.
                    return true;
                }
            });

            // The end of a live stream is an audio cut.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (onAudioCutListener != null) {
                        onAudioCutListener.onCompletion();
                    }
                }
            });
        }

        try {
            // Needed before setDataSource, because a player already prepared or playing would
            // reject a new source.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(context.getString(R.string.stream_url));
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A failing setDataSource is reported the same way as a player error.
            connectionError();
        }
    }

    private void connectionError() {
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    /**
     * Starts the sleep timer. When it reaches zero, playback stops as Pause does.
     *
     * @param millis    Time until playback stops
     * @param context   Context of the screen that set it (unused)
     */
    public void setCountDownTimer(long millis, Context context) {
        // Any running timer is cancelled first, so at most one runs.
        cancelCountDownTimer();

        // elapsedRealtime keeps counting through deep sleep; for example millis 600000 set at 1000
        // gives an end of 601000.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        // Ticks every second, but onTick does nothing; only onFinish acts.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {}

            @Override
            public void onFinish() {
                // Cleared before stopMedia, so getCountDownTimer reports no timer once it has
                // fired.
                countDownTimer = null;
                stopMedia();
            }
        }.start();
    }

    /**
     * @return  The running sleep timer, or null when none runs
     */
    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    /**
     * @return  Milliseconds left on the running sleep timer
     */
    public long getCountDownRemains() {
        // Example: an end of 601000 read at 301000 gives 300000; the result turns negative once
        // the end has passed.
        return countDownEnd - SystemClock.elapsedRealtime();
    }

    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }
}
