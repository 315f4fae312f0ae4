/*
 * Streams the station selected by a POSITION extra and reports its state to the UI, the widget and
 * a notification. onStartCommand loads the station row, asks for audio focus and calls start().
 * From API 23 start() prepares a MediaPlayer on a worker thread, and below that it runs a
 * MultiPlayer whose AacpCallback handles errors, retries and stream titles. UI messages go through
 * the static handler wrapped by SynchronizeHandling and are dropped while no handler is
 * registered. The wake and Wi-Fi locks taken in onCreate are released in onDestroy, together with
 * the audio focus and the notification.
 */
package com.mivarex.radiomd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.spoledge.aacdecoder.IcyURLStreamHandler;
import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;
import com.mivarex.radiomd.widget.WidgetProvider;

import java.net.SocketTimeoutException;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;

/**
 * Constants supplies the station row indices URL, NAME and TITLE and the extra keys used
 * unqualified below.
 */
public class MediaService extends Service implements AudioManager.OnAudioFocusChangeListener, Constants {

    /**
     * Passed as the action to WidgetProvider.notifyChange by both start() and stop(), with the
     * station name or null.
     */
    public static final String PLAYSTATE_CHANGED = "com.mivarex.radiomd.playstatechanged";

    private final String CN = "MediaService";

    // Sync object
    static class SynchronizeHandling {
        /**
         * Every method is synchronized on the single static instance, so a handler set or cleared
         * from the UI side cannot change between a null check and its use; they all work on the
         * outer class's static mHandler.
         */
        private synchronized void setHandler(Handler handler) {
            mHandler = handler;
        }
        /**
         * Pending messages are removed before the handler is dropped, so nothing already queued by
         * the service reaches the UI after it detaches.
         */
        private synchronized void cancelHandler() {
            if (mHandler != null) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler = null;
            }
        }
        /**
         * Returns null when no handler is registered, and every caller tests for null, so updates
         * sent while no UI is attached are discarded.
         */
        private synchronized Message obtainMessage(int what) {
            try {
                if (mHandler != null) {
                    return mHandler.obtainMessage(what);
                }
            } catch (Exception e)  {}
            return null;
        }
        /**
         * UPDATE_UI uses this form, with a drawable id in arg1 and -1 in arg2.
         */
        private synchronized Message obtainMessage(int what, int arg1, int arg2){
            try {
                if (mHandler != null) {
                    return mHandler.obtainMessage(what, arg1, arg2);
                }
            } catch (Exception e) {}
            return null;
        }
        /**
         * Carries the stream title string for SET_STREAM_TITLE.
         */
        private synchronized Message obtainMessage(int what, Object obj) {
            try {
                if (mHandler != null) {
                    return mHandler.obtainMessage(what, obj);
                }
            } catch (Exception e)  {}
            return null;
        }
        /**
         * Obtaining and sending take the lock separately, and a failing send is swallowed.
         */
        private synchronized void sendMessage(Message msg) {
            try {
                if (mHandler != null) {
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e)  {}
        }
    }

    // Callback object
    class AacpCallback implements PlayerCallback {

        /**
         * Only the pre-API-23 path uses this callback, since start() gives a new instance to each
         * MultiPlayer. A successful start closes the wait dialog and refills the budget to 16, so
         * the budget limits consecutive failed restarts, not failures over the whole session.
         */
        @Override
        public void playerStarted() {
            dismissProgressDialog();
            // Reset attempts
            mAttempts = 16;
        }

        @Override
        public void playerPCMFeedBuffer(boolean bufferingStarted, int recommendedBytes, int bufferSizeMs) {
        }

        /**
         * A socket timeout or unknown host is reported at once. Any other error restarts the
         * stream while attempts remain: from 16, up to 16 restarts in a row happen before the
         * error text is shown.
         */
        @Override
        public void playerException(Throwable t) {
            // stop() drops the failed MultiPlayer and clears mIsPlaying before either a retry or
            // the report.
            try {
                // Stop playing
                stop();
                // Host access errors
                if (t instanceof SocketTimeoutException || t instanceof UnknownHostException) {
                    dismissProgressDialog();
                    // btn_start tells the activity to show the play button again.
                    Message msg = mSynHandling.obtainMessage(MainActivityFrag.UPDATE_UI, R.drawable.btn_start, -1);
                    if (msg != null) {
                        mSynHandling.sendMessage(msg);
                    }
                    showDialog(R.string.host_error);
                }
                else {
                    // Player error, retry while attempts remain
                    if (mAttempts > 0) {
                        // start() builds a fresh MultiPlayer; the failed one was already released
                        // by stop() above.
                        --mAttempts;
                        start();
                    }
                    else {
                        dismissProgressDialog();
                        Message msg = mSynHandling.obtainMessage(MainActivityFrag.UPDATE_UI, R.drawable.btn_start, -1);
                        if (msg != null) {
                            mSynHandling.sendMessage(msg);
                        }
                        // A throwable without a message falls back to the undefined_error text
                        // inside showDialog(String).
                        showDialog(t.getMessage());
                    }
                }
            } catch (Exception e)  {
                Log.e(CN, e.toString());
            }
        }

        @Override
        public void playerMetadata(String key, String value) {
            try {
                // Only a non-empty StreamTitle is forwarded, and other ICY keys are ignored. A
                // null key or value throws and is only logged.
                if (key.equals("StreamTitle") && value.length() > 0) {
                    Message msg = mSynHandling.obtainMessage(MainActivityFrag.SET_STREAM_TITLE, value);
                    if (msg != null) {
                        mSynHandling.sendMessage(msg);
                    }
                }
            } catch (Exception e) {
                Log.e("playerMetadata", e.toString());
            }
        }

        @Override
        public void playerStopped(int perf) {
            // No action
        }

        @Override
        public void playerAudioTrackCreated(AudioTrack track) {
        }

    } // AacpCallback

    // Synchronization object
    static private SynchronizeHandling mSynHandling = new SynchronizeHandling();
    /**
     * Written and read only inside mSynHandling's synchronized methods.
     */
    private static Handler mHandler       = null;
    // Name of channel
    private final String CHANNEL_ID = "rmd_channel";
    // ID of notification
    private final int NOTIFICATION_ID = 1222;
    // MP object
    private MultiPlayer mMultiPlayer;
    /**
     * Assigned only by a start() worker that is still current, and released by stop().
     */
    private MediaPlayer mMediaPlayer;
    // Thread preparing the API 23+ player for the latest start(); null once stopped
    private Thread mPlayerThread;
    // Station data
    private String[] mStationData         = null;
    // Wake lock
    private PowerManager.WakeLock mWakeLock      = null;
    // Wifi lock
    private WifiManager.WifiLock  mWifiLock      = null;
    // Widget provider
    private WidgetProvider mWidgetProvider = null;
    // Remote views object
    private RemoteViews mRemoteViews;
    // Notification id
    private int mNotificationId = 1;
    // Number of attempts
    private int mAttempts = 16;
    // Play status
    private boolean mIsPlaying = false;
    public  boolean mIsConnected = false;

    private boolean mNotificationIsShown = false;

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service instance is
     * alive.
     */
    public static MediaService mMediaService = null;

    public MediaService() {
        mMultiPlayer = null;
        mMediaPlayer = null;
        mStationData = null;
        mWakeLock = null;
        mWifiLock = null;
        mWidgetProvider = null;
        // Notification id
        mNotificationId = 1;
        // Number of attempts
        mAttempts = 16;
        // Play status
        mIsPlaying = false;
        mNotificationIsShown = false;
    }

    /**
     * Until the UI registers a handler here, every progress, title and UI message from the service
     * is dropped.
     */
    public static void setHandler(Handler h) {
        try {
            if (mSynHandling != null) {
                mSynHandling.setHandler(h);
            }
        } catch (Exception e)  {}
    }

    /**
     * Also discards messages still queued for the old handler.
     */
    public static void cancelHandler() {
        try {
            if (mSynHandling != null) {
                mSynHandling.cancelHandler();
            }
        } catch (Exception e)  {}
    }


    @Override
	public void onCreate() {
		// Init. service
        mMediaService = this;

		// Get widget
        try {
            mWidgetProvider = WidgetProvider.getInstance();
            // Set system service (Power service is one)
            PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
            // Create wake lock
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Radio MD");
            // The partial wake lock keeps the CPU running with the screen off; it is held until
            // onDestroy.
            mWakeLock.acquire();
            // Create WiFi lock, need this for streaming
            WifiManager wifiMan = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi lock is taken only if Wi-Fi is already enabled when the service is
            // created; enabling Wi-Fi later takes no lock.
            if (wifiMan.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                mWifiLock = wifiMan.createWifiLock(WifiManager.WIFI_MODE_FULL, "Radio MD WiFi");
                mWifiLock.acquire();
            }
        } catch (Exception e) {
            Log.e(CN + ".onCreate", e.toString());
        }

        // Audio player setup
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Java allows the URL stream handler factory to be set only once per process, and a
            // second call throws an Error; catching Throwable lets a re-created service continue.
            // Only the MultiPlayer path needs the icy protocol.
            try {
                java.net.URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {

                    @Override
                    public URLStreamHandler createURLStreamHandler(final String protocol) {

                        Log.d(CN, "Asking for stream handler for protocol: '" + protocol + "'");

                        if ("icy".equals(protocol)) {
                            return new IcyURLStreamHandler();
                        }

                        // Returning null leaves every other protocol to the default URL handlers.
                        return null;
                    }
                });
            } catch (Throwable t) {
                Log.w(CN, "Cannot set the ICY URLStreamHandler - maybe already set ? - " + t);
            }
        }
		Log.d(CN, "onCreate");
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, so getIntExtra throws; the catch then stops the
        // service. A station row without a URL skips playback but still posts the notification.
        try {
            // Get selected position
            int position = intent.getIntExtra(POSITION, 0);
            // Obtain station data
            mStationData = StationDataContainer.getRow(position);
            // Validate
            if (mStationData[URL] != null) {
                // Request for audio focus
                AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
                // When focus is denied nothing plays, but the notification below is still shown.
                int r = am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (r == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // Only the MultiPlayer path shows the wait dialog, because its callbacks are
                    // what dismiss it.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        // Show wait dialog
                        showProgressDialog();
                    }
                    // Stop player first
                    if (mIsPlaying) {
                        stop();
                    }
                    // Start stream player
                    start();
                }
            }

            // Runs whether or not playback was started.
            showNotification();

        } catch (Exception e) {
            Log.e(CN, "onStartCommand " + e.toString());
            // Self terminate
            stopSelf();
        }
        // Run until explicitly stopped.
        Log.d(CN, "onStartCommand");
        // After the process is killed, the system restarts the service with a null intent, which
        // the catch above handles.
        return START_STICKY;
    }

    // Service termination
    @Override
	public void onDestroy() {
        // The static reference is cleared before teardown, and stop() also sends the stopped state
        // to the widget.
        super.onDestroy();
        // Clear static object
        mMediaService = null;
        // Stop player
        stop();

        try {
            // Release audio focus
            AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            am.abandonAudioFocus(this);
            // Release wake lock
            if (mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
            // Release WiFi lock
            if (mWifiLock != null && mWifiLock.isHeld()) {
                mWifiLock.release();
            }
            // Clear notification panel
            if (mNotificationIsShown) {
                mNotificationIsShown = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 the notification was posted by startForeground, so
                    // stopForeground(true) removes it; below that it was posted with notify, so it
                    // is cancelled by the same id.
                    stopForeground(true);
                }
                else {
                    NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
                }
            }
        } catch (Exception e) {
            Log.e(CN + ".onDestroy", e.toString());
        }
		Log.d(CN, "onDestroy");
	}

    // Audio focus
    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent loss closes the activity, shows a message and ends the service, whose
        // onDestroy gives the focus up. Transient loss only stops, and a later gain restarts the
        // stream from its live point.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (!mIsPlaying)
                    start();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                finishActivity();
                showDialog(R.string.audiofocus_loss);
                stopSelf();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mIsPlaying)
                    stop();
                break;
        }
    }

	// Get current station name
    public String getStationName() {
        try {
            // Before the first onStartCommand the row is null, so this returns null instead of
            // throwing.
            return mStationData[NAME];
        } catch (Exception e) {
            return null;
        }
    }

	// Get PLAY status
    public boolean isPlaying() {
        return mIsPlaying;
    }

    // Get station data
    public String[] getStationData() {
        // Callers get a copy, so changing it cannot alter the service's row; the result is null
        // while no station is loaded.
        String[] sd = null;
        if (mStationData != null) {
            sd = new String[mStationData.length];
            System.arraycopy(mStationData, 0, sd, 0, mStationData.length);
        }
        return sd;
    }

    // Start streaming player
    public synchronized void start() {
        // start() is synchronized on the service, the same monitor held by stop() and by the
        // worker's hand-over blocks. It needs mStationData to be loaded: a null row throws and is
        // only logged.
        try {
            if (mIsPlaying) {
                stop();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // prepare() blocks on the network, so the API 23+ player is built on its own
                // thread. It becomes mMediaPlayer only if no stop() or newer start() came
                // meanwhile; otherwise it is released unplayed.
                final String url = mStationData[URL];
                // prepare() runs outside the lock, so stop() is never blocked by the network.
                // Example: start() launches worker A, then stop() sets mPlayerThread to null; when
                // A's prepare finishes, the check fails and A releases its player unplayed.
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        MediaPlayer player = new MediaPlayer();
                        try {
                            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            player.setDataSource(url);
                            player.prepare();
                            synchronized (MediaService.this) {
                                // Only the worker recorded by the latest start() may publish its
                                // player.
                                if (mPlayerThread == Thread.currentThread()) {
                                    player.start();
                                    mMediaPlayer = player;
                                    // Returning skips the release below, because mMediaPlayer now
                                    // owns the player.
                                    return;
                                }
                            }
                        } catch (Exception e)  {
                            // The stream cannot be opened: stopped, as for an unreachable host
                            // on the older player.
                            synchronized (MediaService.this) {
                                // A stale worker fails silently; only the current one reports the
                                // error.
                                if (mPlayerThread == Thread.currentThread()) {
                                    // Java monitors are reentrant, so stop() can run while this
                                    // block holds the service lock; it clears mPlayerThread and
                                    // marks playback stopped.
                                    stop();
                                    Message msg = mSynHandling.obtainMessage(MainActivityFrag.UPDATE_UI, R.drawable.btn_start, -1);
                                    if (msg != null) {
                                        mSynHandling.sendMessage(msg);
                                    }
                                    showDialog(R.string.host_error);
                                }
                            }
                        }
                        // Reached when the worker was superseded or its stream failed to open.
                        player.release();
                    }
                };
                // The field is set before the thread starts, so the worker's identity check can
                // match; any earlier worker becomes stale.
                mPlayerThread = new Thread(task);
                mPlayerThread.start();
            } else {
                mMultiPlayer = new MultiPlayer(new AacpCallback());
                mMultiPlayer.playAsync(mStationData[URL]);
            }
            // Set as soon as the player is launched, before any audio plays on either path.
            mIsPlaying = true;
            // Widget update
            notifyChange(PLAYSTATE_CHANGED, mStationData[NAME]);
        } catch (Exception e) {
            // Closes a wait dialog that onStartCommand may already have shown.
            dismissProgressDialog();
            Log.e(CN + ".start", e.toString());
        }
    }

    // Stop streaming player
    public synchronized void stop() {
        try {
            // Clearing this first turns any worker still preparing stale, so that worker releases
            // its own player.
            mPlayerThread = null;
            // Each API level uses only one player kind, so only that one is checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }
            else if (mMultiPlayer != null) {
                mMultiPlayer.stop();
                mMultiPlayer = null;
            }
            mIsPlaying = false;
            // Widget update
            notifyChange(PLAYSTATE_CHANGED, null);
        } catch (Exception e) {
            Log.e(CN + ".stop", e.toString());
        }
    }

    // Show message
    private void showProgressDialog() {
        try {
            // SHOW_PROGRESS, DISMISS_PROGRESS and FINISH carry no data; the activity's handler
            // acts on the message code alone.
            Message msg = mSynHandling.obtainMessage(MainActivityFrag.SHOW_PROGRESS);
            if (msg != null) {
                mSynHandling.sendMessage(msg);
            }
       } catch (Exception e)  {
            Log.e(CN, "showProgressDialog " + e.toString());
        }
    }

    private void dismissProgressDialog() {
        try {
            Message msg = mSynHandling.obtainMessage(MainActivityFrag.DISMISS_PROGRESS);
            if (msg != null) {
                mSynHandling.sendMessage(msg);
            }
        } catch (Exception e)  {
            Log.e(CN, "dismissProgressDialog" + e.toString());
        }
    }

    /**
     * Asks the activity to close; used on permanent focus loss.
     */
    private void finishActivity() {
        try {
            Message msg = mSynHandling.obtainMessage(MainActivityFrag.FINISH);
            if (msg != null) {
                mSynHandling.sendMessage(msg);
            }
        } catch (Exception e)  {
            Log.e(CN, "finishActivity " + e.toString());
        }
    }

	// Notify widget
    private void notifyChange(String what, String s) {
		// mWidgetProvider is null if onCreate failed early, and the resulting exception reaches
		// the catch in start() or stop().
		mWidgetProvider.notifyChange(this, what, s);
	}

    // Show notification on status bar
    @SuppressWarnings("deprecation")
    private void showNotification() {
        // The station row's TITLE is the notification text. A missing row throws and is only
        // logged, leaving mNotificationIsShown false.
        try {
            // Clone station data array
            String[] sd = new String[mStationData.length];
            // The bundle gets a copy of the row, not the service's array.
            System.arraycopy(mStationData, 0, sd, 0, mStationData.length);
            // Intent and pending intent
            Bundle bundle = new Bundle();
            bundle.putStringArray(RADIO_STATION_DATA, sd);
            bundle.putBoolean(RADIO_STATION_TYPE, false);

            // Tapping brings an existing MainActivityFrag to the top and closes the activities
            // above it.
            int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
            // Intent and pending intent
            Intent intent = new Intent(getApplicationContext(), MainActivityFrag.class);
            intent.setFlags(flags);
            intent.putExtras(bundle);
            // Each call uses request code 0 and FLAG_UPDATE_CURRENT, so the existing pending
            // intent is reused with its extras replaced by the current station.
            PendingIntent pintent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notifyManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
                // The channel's name is the current station title; creating the channel again with
                // the same id keeps a single channel.
                String name = sd[TITLE];
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
                // Configure the notification channel.
                channel.enableLights(true);
                channel.enableVibration(false);
                notifyManager.createNotificationChannel(channel);

                Notification notification = new Notification.Builder(this)
                        .setContentTitle("Stream player")
                        .setContentText(sd[TITLE])
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setChannelId(CHANNEL_ID)
                        .setContentIntent(pintent)
                        .build();
                // Only from API 26 is the service run in the foreground; below that, the
                // notification is posted as an ordinary one.
                startForeground(NOTIFICATION_ID, notification);
            }
            else {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setAutoCancel(false)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setTicker(sd[TITLE])
                        .setContentTitle("Stream player")
                        .setContentText(sd[TITLE])
                        .setContentIntent(pintent);
                NotificationManagerCompat nm = NotificationManagerCompat.from(this);
                // Reusing NOTIFICATION_ID replaces the previous station's notification instead of
                // adding another.
                nm.notify(NOTIFICATION_ID, builder.build());
            }
            mNotificationIsShown = true;
        } catch (Exception e) {
            Log.e(CN, "showNotification " + e.toString());
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context; the resource
     * id is resolved to its text first.
     */
    private void showDialog(int r) {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, EventMessage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EVENT_MESSAGE, context.getString(r));
        startActivity(intent);
    }

    private void showDialog(String s) {
        Context context = getApplicationContext();
        // Covers errors whose throwable has no message.
        if (s == null) {
            s = context.getString(R.string.undefined_error);
        }
        Intent intent = new Intent(context, EventMessage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EVENT_MESSAGE, s);
        startActivity(intent);
    }

}
