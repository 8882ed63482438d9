package com.melnetor.mbe91b66fa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the start to finish handler and postman for the notification,
 * media player, media and the notification interactive components.
 * It turns on the music player and keeps it alive with the notification
 * until the task is removed.
 */
public class PlayerService extends Service {
    public static final String ACTION_MAIN = "com.melnetor.mbe91b66fa.player.action.main";

    public static final String INTENT_START = "com.melnetor.mbe91b66fa.player.intent.start";
    public static final String INTENT_PLAY = "com.melnetor.mbe91b66fa.player.intent.play";
    public static final String INTENT_PAUSE = "com.melnetor.mbe91b66fa.player.intent.pause";
    public static final String INTENT_QUIT = "com.melnetor.mbe91b66fa.player.intent.quit";
    public static final String INTENT_ALARM = "com.melnetor.mbe91b66fa.player.intent.alarm";
    public static final String INTENT_HISTORY = "com.melnetor.mbe91b66fa.player.intent.history";

    public static final String BROADCAST_UPDATE = "com.melnetor.mbe91b66fa.player.broadcast.update";
    public static final String BROADCAST_AUDIO_PLAY = "com.melnetor.mbe91b66fa.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.melnetor.mbe91b66fa.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.melnetor.mbe91b66fa.player.broadcast.audio.buffering";


    /**
     * One id for the foreground notification and every later notify() call, so each state change
     * replaces the same notification.
     */
    private static final int NOTIFICATION_ID = 1337;

    private ConfigSingleton configSingleton;
    private MemoryCache cache = new MemoryCache();
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;
    private Thread thread = null;

    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;

    private MediaSessionCompat mSession;

    /**
     * Fires when the app task is removed; stops playback, removes the
     * notification, unregisters the receivers and kills the process
     *
     * @param rootIntent  Intent of the removed task
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stopping media comes before the notification is cancelled and the updater thread is
        // interrupted. Nothing then re-posts the notification afterwards.
        configSingleton.stopMedia();
        notificationManager.cancel(NOTIFICATION_ID);

        stopUpdaterAndReceivers();

        stopForeground(true);
        stopSelf();
        configSingleton.resetInstance();

        super.onTaskRemoved(rootIntent);
        // Ends the whole process after the service has stopped.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Stops the updater thread and unregisters the receivers, on quit and on task removal
     */
    private void stopUpdaterAndReceivers() {
        if (thread != null){
            // Sets the flag the updater loop checks before each poll and before it schedules the
            // next one. A poll that is already running still finishes.
            thread.interrupt();
        }

        // Unregistering a receiver that is not registered throws, so the exception is caught here
        // to keep the caller's shutdown steps running.
        try {
            unregisterReceiver(networkStateReceiver);
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up the notification channel, media session, pending intents and notification builder
     * Starts network status listener and Phone status listener
     */
    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // Registered here and unregistered in onTaskRemoved or on quit, so the receivers live as long
        // as the service does.
        registerReceiver(networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(ACTION_MAIN);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Each PendingIntent below uses request code 0. They stay separate only because their
        // actions differ, so give any new one its own action.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Intent stopIntent = new Intent(this, PlayerService.class);
        stopIntent.setAction(INTENT_QUIT);
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent alarmIntent = new Intent(this, MainActivity.class);
        alarmIntent.setAction(INTENT_ALARM);
        alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.alarmIntent = PendingIntent.getActivity(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent historyIntent = new Intent(this, MainActivity.class);
        historyIntent.setAction(INTENT_HISTORY);
        historyIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.historyIntent = PendingIntent.getActivity(this, 0, historyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "media_playback_channel",
                    "Playback Notification",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }

        // Create a new MediaSession.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
                | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // One builder is reused for every state. The get*Notification methods change it in place,
        // so whatever they set stays until it is set again.
        builder = new NotificationCompat.Builder(this, "media_playback_channel")
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(false)
                .setStyle(
                        new android.support.v4.media.app.NotificationCompat.MediaStyle()
                                .setCancelButtonIntent(pendingStopIntent)
                                .setShowCancelButton(true)
                                .setShowActionsInCompactView(0,1,2)
                                .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    /**
     * Primes play notification for updating on state
     *
     * Sets the alarm, play and history actions on the notification builder
     *
     * @return  Notification builder for player class to access
     */
    private synchronized NotificationCompat.Builder getPlayNotification()
    {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        // The reused builder would otherwise pile up actions on every state change and break the
        // compact-view indices.
        builder.mActions.clear();

        builder.addAction(
                R.drawable.ic_alarm_black_24dp,
                "Alarm",
                alarmIntent);
        builder.addAction(
                R.drawable.exomedia_ic_play_arrow_white,
                "Play",
                pendingPlayIntent);

        builder.addAction(
                R.drawable.ic_history_black_24dp,
                "Song History",
                historyIntent);

        builder.setContentInfo("Stopped");

        return builder;
    }

    /**
     * Primes buffering notification for updating on state
     *
     * Sets the alarm, play and history actions on the notification builder
     * for buffering media
     *
     * @return  Notification builder for player class to access
     */
    private synchronized NotificationCompat.Builder getBufferingNotification()
    {
        Intent playIntent = new Intent(this, PlayerService.class);
        playIntent.setAction(INTENT_PLAY);
        PendingIntent pendingPlayIntent = PendingIntent.getService(this, 0, playIntent, 0);

        builder.mActions.clear();

        builder.addAction(
                R.drawable.ic_alarm_black_24dp,
                "Alarm",
                alarmIntent);
        builder.addAction(
                R.drawable.exomedia_ic_play_arrow_white,
                "Play",
                pendingPlayIntent);

        builder.addAction(
                R.drawable.ic_history_black_24dp,
                "Song History",
                historyIntent);

        // Same actions as the play notification, so the user can tap Play again while buffering.
        // Only the status text differs.
        builder.setContentInfo(Html.fromHtml("<b>Buffering...</b>"));

        return builder;
    }

    /**
     * Primes pause notification for updating on state
     *
     * Sets the alarm, pause and history actions on the notification builder
     *
     * @return  Notification builder for player to access
     */
    private synchronized NotificationCompat.Builder getPauseNotification()
    {
        Intent pauseIntent = new Intent(this, PlayerService.class);
        pauseIntent.setAction(INTENT_PAUSE);
        PendingIntent pendingPauseIntent = PendingIntent.getService(this, 0, pauseIntent, 0);

        builder.mActions.clear();

        builder.addAction(
                R.drawable.ic_alarm_black_24dp,
                "Alarm",
                alarmIntent);

        builder.addAction(
                R.drawable.exomedia_ic_pause_white,
                "Pause",
                pendingPauseIntent);

        builder.addAction(
                R.drawable.ic_history_black_24dp,
                "Song History",
                historyIntent);

        builder.setContentInfo("Now Playing");

        return builder;
    }

    /**
     * Sets title, artist and large icon on the notification builder
     *
     * @param title     Title of song
     * @param artist    Artist info of song
     * @param albumArt  Bitmap from URL
     *
     * @return          Updated notification builder
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String artist, Bitmap albumArt)
    {
        // Changes the shared builder, so the title and artwork stay on every later notification
        // until this is called again.
        return builder
                .setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(albumArt);
    }

    /**
     *  Update notification with current data
     *
     * @param title     Title of song
     * @param artist    Artist info of song
     * @param albumArt  Bitmap from URL
     */
    private synchronized void updateNowPlaying(String title, String artist, Bitmap albumArt) {
        notificationManager.notify(NOTIFICATION_ID, getUpdatedNotification(title, artist, albumArt).build());
    }

    /**
     * Main service starting handler for setting service up
     *
     * @param intent    Called through intent start function
     * @param flags     Start flags (unused)
     * @param startId   Start id (unused)
     *
     * @return          START_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service, and nothing is done for
        // it.
        if (intent == null) {
            return Service.START_STICKY;
        }

        if(intent.getAction() == null)
        {
            return Service.START_STICKY;
        }

        // Runs before any action, so the singleton has a context even for play, pause or quit.
        configSingleton.setParentContext(getBaseContext());

        if (intent.getAction().equals(INTENT_START)) {

            // Must run first on start, so the service is foreground before the updater thread and
            // the audio listeners can post to the same notification id.
            startForeground(NOTIFICATION_ID, getPlayNotification().build());

            // MainActivity starts the service each time it is created; one updater is enough.
            if (thread == null) {
                startUpdaterThread();
            }

            bindAudioEvents();
        }

        // These are separate ifs rather than else-ifs. Only one matches because the action
        // constants differ.
        if (intent.getAction().equals(INTENT_PLAY)) {

            // Play only reports buffering. The playing state, the pause action and the play
            // broadcast come from the onPlay listener set in bindAudioEvents.
            PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

            LocalBroadcastManager
                    .getInstance(getApplicationContext())
                    .sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));


            mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder
                    .setState(PlaybackState.STATE_BUFFERING,
                            0,
                            0)
                    .build()));


            configSingleton.startMedia();

            // Update Notification
            notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
        }

        if (intent.getAction().equals(INTENT_PAUSE)) {
            // Stop Audio
            configSingleton.stopMedia();
        }

        if (intent.getAction().equals(INTENT_QUIT)) {
            // Stop Audio

            configSingleton.stopMedia();

            stopUpdaterAndReceivers();

            stopForeground(true);
            stopSelf();
        }

        return Service.START_STICKY;
    }

    /**
     * Binds custom mediaPlayer events to respective notification updates &
     * updates track
     */
    private void bindAudioEvents() {

        // One state builder is shared by all the listeners. Each one sets the full state before
        // build(), so no value carries over from another.
        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                // Update Notification
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // With false the service leaves the foreground but keeps the notification it just
                // posted.
                stopForeground(false);

                LocalBroadcastManager
                        .getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));


                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder
                        .setState(PlaybackStateCompat.STATE_STOPPED,
                                0,
                                0)
                        .build()));
            }
        });

        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                // Update Notification
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager
                        .getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));


                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder
                        .setState(PlaybackStateCompat.STATE_PLAYING,
                                0,
                                0)
                        .build()));
            }
        });

        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // Update Notification
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // On a connection error the UI gets no broadcast and the media session state is
                // left as it was. Only the notification goes back to Play.
                stopForeground(false);
            }
        });

        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {

                LocalBroadcastManager
                        .getInstance(getApplicationContext())
                        .sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));

                // A new reconnect thread starts on every audio cut. Each one retries on its own
                // schedule.
                ReconnectThread reconnectThread = new ReconnectThread(configSingleton);
                reconnectThread.start();
            }
        });


    }

    /**
     * Thread for API that updates track metadata and broadcasts this data
     */
    private void startUpdaterThread() {
        thread = new Thread() {
            @Override
            public void run() {
                // The Handler needs a Looper on this thread. Its polling, network fetch and bitmap
                // download then run off the main thread.
                Looper.prepare();
                final Handler h = new Handler();
                final int delay = 5000;

                // The first poll is 5000 ms after start, and each later poll is rescheduled 5000
                // ms after the previous one ends.
                h.postDelayed(new Runnable() {
                    public void run() {
                        // After quit or task removal a poll still scheduled posts nothing, and the
                        // thread ends.
                        if (thread.isInterrupted()) {
                            Looper.myLooper().quit();
                            return;
                        }

                        if (configSingleton.isPlaying) {
                            JSONObject jsonObject = APIManager.getDataFromServer("NowPlaying");

                            if (jsonObject != null) {
                                try {
                                    jsonObject = jsonObject.getJSONObject("current_track");

                                    String[] temp;
                                    String title = "";
                                    String info = "";
                                    int strLen = 0;

                                    // "Artist - Title" becomes title="Title", info="Artist". "A -
                                    // B - C" keeps only B and A. "A - " leaves title "A". " - "
                                    // alone splits to an empty array, so the title stays "".
                                    if (jsonObject.getString("title").contains(" - ")) {
                                        temp = jsonObject.getString("title").split(" - ");
                                        strLen = temp.length;

                                        if (strLen != 0) {
                                            if (strLen != 1) {
                                                title = temp[1];
                                                info = temp[0];
                                            } else {
                                                title = temp[0];
                                            }
                                        }
                                    } else {
                                        title = jsonObject.getString("title");
                                    }

                                    // Track artwork is used only when live and artwork is set to
                                    // something other than "none". Otherwise the station logo is
                                    // used.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        updateNowPlaying(title, info, getBitmapFromURL(jsonObject.getString("artwork_url_large")));


                                    } else {
                                        updateNowPlaying(title, info, getBitmapFromURL(configSingleton.getLogoImage()));
                                    }

                                    LocalBroadcastManager
                                            .getInstance(getApplicationContext())
                                            .sendBroadcast(new Intent(BROADCAST_UPDATE));

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // Update Notification
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // Stops rescheduling once quit or onTaskRemoved has interrupted this thread,
                        // and ends it.
                        if (!thread.isInterrupted()) {
                            h.postDelayed(this, delay);
                        } else {
                            Looper.myLooper().quit();
                        }

                    }
                }, delay);

                Looper.loop();
            }
        };
        thread.start();
    }

    /**
     * Gets image bitmap from URL and stores it in the MemoryCache so that
     * it does not have to be fetched repetitively
     *
     * @param src   URL to grab bitmap
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            // A cache hit skips the network. On an IOException, including a malformed URL, this
            // returns null and the notification gets no large icon.
            Bitmap cachedBitmap = cache.get(src);
            if (cachedBitmap != null) {
                return cachedBitmap;
            }

            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            Bitmap image = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

            cache.put(src, image);

            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
