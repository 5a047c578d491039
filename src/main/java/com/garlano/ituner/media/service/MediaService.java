/*
 * Runs the app's audio playback as an Android service. open() stops whatever was playing, takes
 * wake and Wi-Fi locks and builds a new MediaPlayer, then either hands it a local file descriptor
 * or queues the playable's StreamWrappers; playNext works through those streams one step per
 * CMD_PLAY_NEXT command, resolving playlist URLs with DetermineActionTask (answered in
 * onMusicRetrieverPrepared) and giving each URL a 30 second timeout. Player callbacks drive the
 * rest: onPrepared starts play(), onCompletion moves on, and ICY metadata from onInfo goes to
 * GetSongInfoTask, whose answer in onMetadataRetrieverPrepared sets mCurrentMusic. State changes
 * are broadcast as app events, and mEventReceiver listens for those same events to refresh the
 * notification, remote controls, widget and wear metadata. Separate handlers stop the service
 * after idling, react to audio focus with pauses and volume fades, and poll the free-tier play
 * limit.
 */
package com.garlano.ituner.media.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.activities.AlarmActivity;
import com.garlano.ituner.application.fragments.navigation.PreferencesFragment;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.media.MediaPlayer;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.AutoHelpers;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.ituner.utils.ReachabilityTestTask;
import com.garlano.ituner.utils.Utils;
import com.garlano.ituner.wear.WearListenerService;
import com.garlano.ituner.widget.MyTunerWidgetProvider;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.GetSongInfoTask;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.AppSongEvent;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Genre;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.StreamWrapper;
import com.garlano.mytuner.dataprovider.db.objects.URLWrapper;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.player.playlist.Playlist;
import com.garlano.player.playlist.PlaylistEntry;
import com.garlano.player.utils.DetermineActionTask;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EmptyStackException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import wseemann.media.FFmpegMediaPlayer;

/**
 * Receives three kinds of callbacks from its helpers: MediaPlayer playback events, song info from
 * GetSongInfoTask and parsed playlists from DetermineActionTask. It also serves as the local bound
 * service and as the target of its own command intents.
 */
public class MediaService extends Service implements MediaPlayer.MediaPlayerListener,
        GetSongInfoTask.MetadataRetrieverPreparedListener,
        DetermineActionTask.MusicRetrieverPreparedListener {
    private final static String TAG = MediaService.class.getName();
    private static final String ENTRY_ACTIVITY = "com.garlano.ituner.ENTRY_ACTIVITY";

    /**
     * Each notification button gets its own request code because the command intents differ only
     * in extras, which PendingIntent matching ignores; with a shared code, a later button's intent
     * would replace an earlier one's.
     */
    private static final int REQUEST_CODE_NOTIFICATION_PLAY_STOP = 1;
    private static final int REQUEST_CODE_NOTIFICATION_CLOSE = 2;
    private static final int REQUEST_CODE_NOTIFICATION_OPEN_ACTIVITY = 3;
    private static final int REQUEST_CODE_NOTIFICATION_BIG_PLAY_STOP = 4;
    private static final int REQUEST_CODE_NOTIFICATION_BIG_CLOSE = 5;
    private static final int REQUEST_CODE_REMOTE = 0;

    /**
     * Thresholds in seconds, compared with the accumulated played time in
     * updatePlayTimePreference: 360000 for 100 hours, 36000 for 10 hours, 3600 for one hour.
     */
    private static final int _100_HOURS = 100 * 3600; // saved as seconds
    private static final int _10_HOURS = 10 * 3600; // saved as seconds
    private static final int _1_HOUR = 3600; // saved as seconds

    /**
     * Values held in mPlayerState; the widget broadcast also carries them as raw ints.
     */
    public static final int PLAYER_STATE_STOPED = 0;
    public static final int PLAYER_STATE_LOADING = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;

    /**
     * TRACK_ENDED is checked in onUnbind as a pending message code on mMediaplayerHandler.
     */
    public static final int TRACK_ENDED = 1;
    public static final int SERVER_DIED = 3;

    /**
     * CMD is both the action of a command intent and the extra key holding the command name;
     * CMD_EXTRA_FROM carries the source, which becomes the reason passed to stop, pause and open.
     */
    static final String CMD = "NOTIFICATION_COMMAND";
    static final String CMD_EXTRA_FROM = "EXTRA_FROM";
    static final String CMD_PLAY = "PLAY";
    static final String CMD_STOP = "STOP";
    static final String CMD_PLAY_STOP = "PLAY_STOP";
    static final String CMD_CLOSE = "CLOSE";
    static final String CMD_ALARM = "ALARM";
    static final String CMD_FAVORITE = "FAVORITE";
    static final String CMD_RADIO_FROM_INTENT = "INTENT_RADIO";
    static final String CMD_OPEN_LAST_RADIO = "OPEN_LAST_RADIO";
    static final String CMD_PLAY_NEXT = "PLAY_NEXT";

    /**
     * 30000 ms, so the service may stop itself 30 seconds after the last command or close, unless
     * DelayedStopHandler finds it playing, waiting for focus or bound.
     */
    private static final int IDLE_DELAY = 30000;

    /**
     * Changed only by open (LOADING), play (PLAYING), pause (PAUSED) and stop (STOPED); a change
     * made by play, pause or stop is followed by a PLAYER_PLAYSTATE_CHANGED broadcast.
     */
    private int mPlayerState = PLAYER_STATE_STOPED;

    /**
     * Set to the running instance in onCreate.
     */
    public static MediaService sService;

    /**
     * A new player is built by each open() and released by destroyPlayer(); while stopped it is
     * null, so callers check for null before using it.
     */
    private MediaPlayer mMediaPlayer;

    private MediaPlayerHandler mMediaplayerHandler;
    private DelayedStopHandler mDelayedStopHandler;
    private AudioManager mAudioManager;
    /**
     * Created once in onCreate and reused; stop, pause and play push their playback state to it.
     */
    private RemoteControlClientCompat mRemoteControlClientCompat;
    private Binder mBinder = new Binder();

    /**
     * At most one song-info lookup and one playlist resolution run at a time; starting a new one
     * cancels the previous one so a stale result cannot arrive.
     */
    private GetSongInfoTask mGetSongInfoTask;
    private DetermineActionTask mDetermineActionTask;

    private Playable mCurrentPlayable;
    /**
     * Song details matched from stream metadata, or from the playable itself; when set, its title,
     * subtitle and image take precedence over the playable's.
     */
    private Music mCurrentMusic = null;
    /**
     * A copy owned by the service, recycled when replaced or when a load fails.
     */
    private Bitmap mCurrentImage = null;

    /**
     * Stream wrappers still to try for the current playable, filled by open and consumed one at a
     * time by playNext; mProcessedUrls records playlist URLs already resolved since the last stop.
     */
    private Queue<StreamWrapper> mItemsToPlay = new LinkedList<>();
    private List<String> mProcessedUrls = new ArrayList<>();

    /**
     * mCurrentMetadataSetAt records when the current metadata string began, so AppSongEvent.report
     * can log how long the previous song ran.
     */
    private String mCurrentMetadataString;
    private Date mCurrentMetadataSetAt;
    private StreamWrapper mCurrentStream;
    /**
     * Filled from the player in onPrepared; 0 before any prepare.
     */
    private int mCurrentDuration = 0;
    /**
     * Last image URL requested, used to skip reloading the same artwork on every event.
     */
    private String mCurrentImageUrl;

    /**
     * Seconds from Utils.getCurrentTimeInSeconds; play() sets the start, stop() sets the end, and
     * updatePlayTimePreference adds the difference to the stored totals.
     */
    private long mStartedAt;
    private long mStopedAt;

    private static final String WAKELOCK_ID = "myTunerWakelock";
    private static final String WIFILOCK_ID = "myTunerWifilock";
    /**
     * Both locks are created lazily in open and are not reference counted, so one release undoes
     * any number of acquires from repeated opens.
     */
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;

    /**
     * Scheme prefixes that getValidUrls swaps between to build alternative URLs for one stream.
     */
    private static final String HTTP = "http://";
    private static final String MMS = "mms://";
    private static final String MMSH = "mmsh://";
    private static final String MMST = "mmst://";

    /**
     * 30000 ms a URL has to start playing before setTimeoutHandler asks for the next step.
     */
    private static final int TIMEOUT = 30000;
    private Handler mTimeoutHandler;
    /**
     * A network drop followed by reconnection within 60 seconds reopens a radio that was playing
     * at the drop.
     */
    private static final long RECONNECTION_TIMEOUT_SECONDS = 60;
    /**
     * Seconds timestamp of a drop that happened while playing, or 0 when nothing should resume.
     */
    private long mWasPlayingWhenConnectionDropAt;

    /**
     * Notification id passed to startForeground, so each updateNotification replaces the same
     * notification.
     */
    private final static int MEDIASERVICE_ID = 2;

    /**
     * LIMIT_MSG is re-sent every 100 ms while a playable is prepared, so the free-tier limit is
     * checked about ten times a second.
     */
    private final static int LIMIT_MSG = 1;
    private final static long LIMIT_MSG_DELAY = 100;
    /**
     * Created in a field initializer, so it runs on the looper of the thread that constructs the
     * service.
     */
    private final Handler mNonFreeMusicHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LIMIT_MSG:
                    // Acts only in the free tier, and only once the playable itself reports that
                    // the current position reaches its limit; then it offers the upgrade, tells
                    // the user and jumps to the next playable.
                    if (AppSettingsManager.getInstance().isFree()
                            && mCurrentPlayable != null
                            && mCurrentPlayable.testReachedLimit(getCurrentPosition())) {
                        BillingManager.getInstance().purchaseInapp("pro_upgrade");
                        Utils.showToast(MediaService.this, getString(R.string.TRANS_OFFLINE_SONGS_LIMIT_REACHED), Toast.LENGTH_LONG);
                        Playable nextPlayable = mCurrentPlayable.getNextPlayable(MyApplication.getInstance().getDaoSession());
                        open(nextPlayable, "NEXT_PLAYABLE");
                    }
                    break;
            }
            // Re-queued after every message, including right after open() has stopped the old
            // playable, so polling goes on until stop or onDestroy removes the pending message.
            queueNextLimitMessage();
        }
    };

    /**
     * Picasso target for the artwork, kept in a field so it stays reachable while a load is in
     * flight; both outcomes broadcast PLAYER_CURRENT_IMAGE_CHANGED so the views refresh.
     */
    private Target mCurrentImageTarget = new Target() {

        @Override
        public void onBitmapFailed(Drawable pErrorDrawable) {
            // On failure the old artwork is dropped too, so views fall back to the launcher icon
            // instead of showing the previous playable's image.
            if(mCurrentImage != null) {
                mCurrentImage.recycle();
            }
            mCurrentImage = null;
            EventsHelper.sendEvent(MediaService.this, "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED");
        }

        @Override
        public void onBitmapLoaded(Bitmap pBitmap, Picasso.LoadedFrom pFrom) {
            // Only a different bitmap object replaces the stored image; the old copy is recycled
            // first, and the new one is an immutable ARGB_8888 copy owned by the service.
            if(!pBitmap.equals(mCurrentImage)) {
                if(mCurrentImage != null) {
                    mCurrentImage.recycle();
                }
                mCurrentImage = pBitmap.copy( Bitmap.Config.ARGB_8888, false );
            }
            EventsHelper.sendEvent(MediaService.this, "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED");
        }

        @Override
        public void onPrepareLoad(Drawable pPlaceHolderDrawable) {

        }
    };

    /**
     * Set when focus is lost briefly while playing; it makes a later focus gain resume playback,
     * keeps stop from abandoning focus, and keeps onUnbind and DelayedStopHandler from shutting
     * the service down.
     */
    private boolean mPausedByTransientLossOfFocus = false;

    /**
     * True from onBind or onRebind until onUnbind; a bound service is not stopped by
     * DelayedStopHandler.
     */
    private boolean mServiceInUse = false;

    /**
     * Set when the user closes from the notification and cleared by the next open, so events in
     * between do not bring the notification back.
     */
    private boolean mRemoveNotification = false;

    /**
     * Listens for the service's own broadcast events and mirrors the new state onto every outside
     * view.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED":
                    // updateNotification calls startForeground, which would re-post the
                    // notification the user just closed, so the notification, remote controls and
                    // artwork are skipped while closed; the widget and wear are refreshed in
                    // either case.
                    if (!mRemoveNotification) {
                        updateNotification();
                        updateRemoteControls();
                        fetchCurrentImage();
                    }
                    WearListenerService.syncMetadata(MediaService.this);
                    updateWidget();
                    break;
                // The image event does not call fetchCurrentImage, so a finished load cannot start
                // another load.
                case "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED":
                    updateNotification();
                    updateRemoteControls();
                    WearListenerService.syncMetadata(MediaService.this);
                    updateWidget();
                    break;
                // Reopening the current playable rebuilds the player, so playback that is running
                // or loading continues on the newly selected route.
                case "com.garlano.mytuner.events.CHROMECAST_ROUTE_SELECTION_CHANGED":
                    if (isPlaying() || isLoading()) {
                        playCurrentPlayable("ROUTE_TO_CHROMECAST");
                    }
                    ChromecastManager.getInstance().sendMetadataTitle(mCurrentMetadataString);
                    break;
                case "com.garlano.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED":
                    if (mMediaPlayer != null) {
                        // The preset is stored as a string setting with "-1" as default and parsed
                        // to a short; a non-numeric value would throw NumberFormatException here.
                        short preset = Short.parseShort(Preferences.getStringSetting(R.string.pref_key_eq, "-1"));
                        mMediaPlayer.setEqualizerPreset(preset);
                    }
                    break;
            }
        }
    };

    /**
     * Fills the collapsed notification layout: artwork or launcher icon, title and subtitle, and
     * either the play/pause button or the loading spinner depending on the player state.
     */
    private RemoteViews setupContentView(RemoteViews remoteView) {
        if (mCurrentPlayable != null) {
            Bitmap image = getCurrentImage();
            if (image != null) {
                remoteView.setImageViewBitmap(R.id.coverart, image);
            } else {
                remoteView.setImageViewResource(R.id.coverart, R.mipmap.ic_launcher);
            }

            String title = getCurrentTitle();
            remoteView.setTextViewText(R.id.title, title);

            String subtitle = getCurrentSubtitle();
            remoteView.setTextViewText(R.id.subtitle, subtitle);

            // Playing shows a pause icon, loading hides the button behind a spinner, and paused or
            // stopped shows a play icon; all three send CMD_PLAY_STOP, which onStartCommand turns
            // into the matching action.
            if (isPlaying()) {
                remoteView.setImageViewResource(R.id.play_pause, R.drawable.ic_media_pause_dark);
                remoteView.setViewVisibility(R.id.play_pause, View.VISIBLE);
                remoteView.setViewVisibility(R.id.pb_loading, View.GONE);
            } else if (isLoading()) {
                remoteView.setViewVisibility(R.id.play_pause, View.GONE);
                remoteView.setViewVisibility(R.id.pb_loading, View.VISIBLE);
            } else {
                remoteView.setImageViewResource(R.id.play_pause, R.drawable.ic_media_play_dark);
                remoteView.setViewVisibility(R.id.play_pause, View.VISIBLE);
                remoteView.setViewVisibility(R.id.pb_loading, View.GONE);
            }
        } else {
            // With no playable there is nothing to toggle, so both play/pause and spinner are
            // hidden; the close button stays wired.
            remoteView.setImageViewResource(R.id.coverart, R.mipmap.ic_launcher);
            remoteView.setTextViewText(R.id.title, getString(R.string.app_name));
            remoteView.setTextViewText(R.id.subtitle, "Nothing to play right now");
            remoteView.setViewVisibility(R.id.pb_loading, View.GONE);
            remoteView.setViewVisibility(R.id.play_pause, View.GONE);
        }

        // Uses request codes 1 and 2, distinct from the expanded layout's 4 and 5, so the two
        // layouts' buttons keep separate pending intents.
        remoteView.setOnClickPendingIntent(R.id.play_pause, createPendingIntent(REQUEST_CODE_NOTIFICATION_PLAY_STOP, CMD_PLAY_STOP));
        remoteView.setOnClickPendingIntent(R.id.close, createPendingIntent(REQUEST_CODE_NOTIFICATION_CLOSE, CMD_CLOSE));

        return remoteView;
    }

    /**
     * Same content as setupContentView for the expanded layout, with its own request codes for the
     * two buttons.
     */
    private RemoteViews setupExpandedContentView(RemoteViews remoteView) {
        if (mCurrentPlayable != null) {
            Bitmap image = getCurrentImage();
            if (image != null) {
                remoteView.setImageViewBitmap(R.id.coverart, image);
            } else {
                remoteView.setImageViewResource(R.id.coverart, R.mipmap.ic_launcher);
            }

            String title = getCurrentTitle();
            remoteView.setTextViewText(R.id.title, title);

            String subtitle = getCurrentSubtitle();
            remoteView.setTextViewText(R.id.subtitle, subtitle);

            if (isPlaying()) {
                remoteView.setImageViewResource(R.id.play_pause, R.drawable.ic_media_pause_dark);
                remoteView.setViewVisibility(R.id.play_pause, View.VISIBLE);
                remoteView.setViewVisibility(R.id.pb_loading, View.GONE);
            } else if (isLoading()) {
                remoteView.setViewVisibility(R.id.play_pause, View.GONE);
                remoteView.setViewVisibility(R.id.pb_loading, View.VISIBLE);
            } else {
                remoteView.setImageViewResource(R.id.play_pause, R.drawable.ic_media_play_dark);
                remoteView.setViewVisibility(R.id.play_pause, View.VISIBLE);
                remoteView.setViewVisibility(R.id.pb_loading, View.GONE);
            }
        } else {
            remoteView.setImageViewResource(R.id.coverart, R.mipmap.ic_launcher);
            remoteView.setTextViewText(R.id.title, getString(R.string.app_name));
            remoteView.setTextViewText(R.id.subtitle, "Nothing to play right now");
            remoteView.setViewVisibility(R.id.pb_loading, View.GONE);
            remoteView.setViewVisibility(R.id.play_pause, View.GONE);
        }

        remoteView.setOnClickPendingIntent(R.id.play_pause, createPendingIntent(REQUEST_CODE_NOTIFICATION_BIG_PLAY_STOP, CMD_PLAY_STOP));
        remoteView.setOnClickPendingIntent(R.id.close, createPendingIntent(REQUEST_CODE_NOTIFICATION_BIG_CLOSE, CMD_CLOSE));

        return remoteView;
    }

    /**
     * Builds a service intent with action CMD, the command as the CMD extra and "NOTIFICATION" as
     * its source; FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
     * code.
     */
    private PendingIntent createPendingIntent(int requestCode, String commandName) {
        Intent intent = new Intent(this, MediaService.class);
        intent.setAction(CMD);
        intent.putExtra(CMD, commandName);
        intent.putExtra(CMD_EXTRA_FROM, "NOTIFICATION");

        return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * The collapsed view is always set; bigContentView exists only from API 16, so the expanded
     * layout is attached only there.
     */
    private Notification buildExpandedView(Notification notification) {
        notification.contentView = setupContentView(new RemoteViews(getPackageName(), R.layout.notification_small));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.bigContentView = setupExpandedContentView(new RemoteViews(getPackageName(), R.layout.notification_expanded));
        }
        return notification;
    }

    /**
     * Releases the player and then detaches the listener; synchronized with stop and open so the
     * player is not torn down while another thread swaps it.
     */
    private synchronized void destroyPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer.setListener(null);
            mMediaPlayer = null;
        }
    }

    /**
     * Song artwork is preferred over the playable's, at size 400; with no URL the launcher icon is
     * loaded instead.
     */
    private void fetchCurrentImage() {
        String imageUrl = "";
        if (mCurrentMusic != null) {
            imageUrl = mCurrentMusic.getImageURL(true, 400);
        } else if (mCurrentPlayable != null) {
            imageUrl = mCurrentPlayable.getImageURL(true, 400);
        }

        if(imageUrl != null && !imageUrl.isEmpty()) {
            // fetchCurrentImage runs on each play-state, metadata and playable event, so an
            // unchanged URL starts no new load.
            if(!imageUrl.equals(mCurrentImageUrl)) {
                mCurrentImageUrl = imageUrl;
                // getIdentifier with a null type resolves a full "package:type/name" string to a
                // bundled resource; 0 means the string is not a resource name and is loaded as a
                // web URL, which is also sent to ChromecastManager.
                int drawableResourceId = this.getResources().getIdentifier(mCurrentImageUrl, null, this.getPackageName());
                if(drawableResourceId != 0) {
                    Picasso.with(this).load(drawableResourceId).into(mCurrentImageTarget);
                } else {
                    Picasso.with(this).load(imageUrl).into(mCurrentImageTarget);
                    ChromecastManager.getInstance().sendMetadataImageUrl(imageUrl);
                }
            }
        } else {
            Picasso.with(this).load(R.mipmap.ic_launcher).into(mCurrentImageTarget);
        }
    }

    /**
     * Used on a manual close: restarts the 30 second idle countdown and leaves the foreground with
     * the notification removed.
     */
    private void gotoIdleState() {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        stopForeground(true);
    }

    /**
     * Message codes for MediaPlayerHandler; FOCUSCHANGE carries the focus change in arg1.
     */
    private static final int FOCUSCHANGE = 4;
    private static final int FADEDOWN = 5;
    private static final int FADEUP = 6;
    /**
     * Forwards focus changes to mMediaplayerHandler, so they are handled on that handler's looper
     * together with the fades they trigger.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            mMediaplayerHandler.obtainMessage(FOCUSCHANGE, focusChange, 0).sendToTarget();
        }
    };

    /**
     * On a drop, records the time only if something was playing. On reconnection, a drop less than
     * 60 seconds old reopens a radio; for example, a drop at 1000 s and reconnection at 1040 s
     * gives 40 < 60 and reopens, while a stored 0 gives a gap far above 60 and does nothing.
     */
    private BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if(activeNetwork != null && activeNetwork.isConnected()) {
                if(Utils.getCurrentTimeInSeconds() - mWasPlayingWhenConnectionDropAt < RECONNECTION_TIMEOUT_SECONDS) {
                    if (mCurrentPlayable instanceof Radio) {
                        MediaService.this.open(mCurrentPlayable, "NETWORK_RECONNECTION");
                    }
                    mWasPlayingWhenConnectionDropAt = 0;
                }
            } else {
                mWasPlayingWhenConnectionDropAt = isPlaying() ? Utils.getCurrentTimeInSeconds() : 0;
            }
        }
    };

    /**
     * True while wrappers remain in the queue or while the current stream has not been marked
     * failed.
     */
    private boolean hasNextStream() {
        return (!mItemsToPlay.isEmpty()) || (mCurrentStream != null && !mCurrentStream.didFail());
    }

    /**
     * Performs one step of stream selection: it either starts a URL on the player with a timeout,
     * starts resolving a playlist URL, or asks for another step through MediaServiceCommandHelper.
     * The steps repeat until the player prepares or nothing is left, in which case playback stops
     * with a user-visible error.
     */
    private void playNext() {
        // Cancels the timeout armed for the previous URL so it cannot request an extra step.
        stopTimeoutHandler();
        synchronized (this) {
            // Without a player (stop has already destroyed it) there is nothing to feed, so the
            // step ends in a stop.
            if (mItemsToPlay == null || mMediaPlayer == null) {
                stop(false, "NOTHING_ELSE_TO_PLAY");
                return;
            }

            if (hasNextStream()) {
                // A new wrapper is taken only when there is none or the current one failed. poll()
                // returns null on an empty queue, and calling setStartDateToNow on null throws,
                // which the catch turns into a null current stream.
                if (mCurrentStream == null || mCurrentStream.didFail()) {
                    try {
                        mCurrentStream = mItemsToPlay.poll();
                        mCurrentStream.setStartDateToNow();
                    } catch (Exception e) {
                        mCurrentStream = null;
                    }
                }

                // A resolved wrapper holds alternative URLs for one stream, for example the http,
                // mmsh and mmst forms from getValidUrls.
                if (mCurrentStream != null && mCurrentStream.hasResolved()) {
                    Log.e(TAG, "currentStream.hasResolved()");
                    URLWrapper urlWrapper = mCurrentStream.getNextResolved();
                    // A wrapper that already played or has no alternative left is dropped and
                    // another step requested; otherwise its next URL goes to the player and the 30
                    // second timeout is armed.
                    if (urlWrapper.didPlay() || !urlWrapper.hasNext()) {
                        mCurrentStream.removeNextResolved();
                        MediaServiceCommandHelper.issuePlayNextCommand(this);
                    } else {
                        String nextUrl = urlWrapper.getNextURL();
                        Log.e(TAG, "nextUrl: " + nextUrl);
                        mMediaPlayer.setDataSource(nextUrl, mCurrentPlayable);
                        setTimeoutHandler();
                    }
                } else if (mCurrentStream != null && mCurrentStream.hasUnresolved()) {
                    Log.e(TAG, "currentStream.hasUnresolved()");
                    try {
                        // The entry is removed before it is resolved, so each unresolved entry is
                        // attempted once; the task's result arrives in onMusicRetrieverPrepared.
                        URLWrapper urlWrapper = mCurrentStream.getNextUnresolved();
                        mCurrentStream.removeNextUnresolved();
                        String url = urlWrapper.getNextURL();

                        // Each URL is resolved at most once per open(), so playlists that point at
                        // each other cannot loop. An already processed URL starts no task; the
                        // next step is requested instead.
                        if (url != null && !mProcessedUrls.contains(url)) {
                            mProcessedUrls.add(url);
                            Log.e(getClass().getName(), "processed url: " + url);

                            if (mDetermineActionTask != null) {
                                mDetermineActionTask.cancel(true);
                                mDetermineActionTask = null;
                            }
                            mDetermineActionTask = new DetermineActionTask(this);
                            mDetermineActionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                        } else {
                            MediaServiceCommandHelper.issuePlayNextCommand(this);
                        }
                    } catch (EmptyStackException e) {
                        reportError(mCurrentStream, "The stream could not play", true, false, false);
                        MediaServiceCommandHelper.issuePlayNextCommand(this);
                    }
                } else {
                    reportError(mCurrentStream, "The stream could not play", true, false, false);
                    MediaServiceCommandHelper.issuePlayNextCommand(this);
                }
            } else {
                // Reached when no wrapper is queued and the current stream has failed; this error
                // is shown to the user and saved to analytics as well as reported.
                stop(false, "NOTHING_ELSE_TO_PLAY");
                reportError(mCurrentStream, "The radio could not play", true, true, true);
                // the player could not play - good time to open the Rater
                Preferences.setBooleanSetting(R.string.pref_key_other_rater_errors, true);
            }
        }
    }

    /**
     * The pending LIMIT_MSG is removed before the new one is sent, so at most one check is queued
     * at a time.
     */
    private void queueNextLimitMessage() {
        Message msg = mNonFreeMusicHandler.obtainMessage(LIMIT_MSG);
        mNonFreeMusicHandler.removeMessages(LIMIT_MSG);
        mNonFreeMusicHandler.sendMessageDelayed(msg, LIMIT_MSG_DELAY);
    }

    /**
     * A radio counts as a success only when its stream wrapper reached didPlay; a podcast episode
     * reports with the given duration, which callers pass as the current player position.
     */
    private void reportSuccess(Playable playable, StreamWrapper streamWrapper, int duration) {
        DaoSession session = MyApplication.getInstance().getDaoSession();
        if (playable instanceof Radio) {
            String playableName = playable.toString();

            if (streamWrapper != null && streamWrapper.didPlay()) {
                streamWrapper.reportSuccess(session);
                AnalyticsManager.getInstance().reportEvent("SUCCESS", "radio did play", playableName, 0);
            }
        } else if (playable instanceof PodcastEpisode) {
            ((PodcastEpisode)playable).reportSuccess(session, duration);
        }
    }

    /**
     * The three flags choose independent outputs: report records a failed stream's error, save
     * sends an analytics event, showUserFeedback broadcasts the error message. Records and
     * analytics go out only while the network is available; user feedback does not depend on it.
     */
    private void reportError(StreamWrapper streamWrapper, String message, boolean report, boolean save, boolean showUserFeedback) {
        if (showUserFeedback) {
            reportErrorToUser();

            if (Utils.isAffectedSamsungDevice()) {
                String formattedMessage = String.format(Locale.US, "%s - %s", TAG, message);
                Crashlytics.log(Log.ERROR, TAG, Utils.getLogcatDump());
                Crashlytics.logException(new Exception(formattedMessage));
            }
        }

        if (MyApplication.getInstance().isNetworkAvailable()) {
            DaoSession session = MyApplication.getInstance().getDaoSession();

            if (mCurrentPlayable instanceof Radio) {
                if (streamWrapper != null && streamWrapper.didFail() && report) {
                    // The instanceof check above guarantees mCurrentPlayable is non-null here.
                    streamWrapper.reportError(session, message, mCurrentPlayable.getTitle(this).toString());
                }

                if (streamWrapper != null && save) {
                    String playableName = mCurrentPlayable != null ? mCurrentPlayable.toString() : "NO_PLAYABLE";
                    AnalyticsManager.getInstance().reportEvent("ERROR", message, playableName, 0);
                }
            } else if (mCurrentPlayable instanceof PodcastEpisode) {
                ((PodcastEpisode)mCurrentPlayable).reportError(session);
            }
        }
    }

    /**
     * Broadcasts PLAYER_ERROR_OCCURRENCE with the localized general error text as its message
     * extra.
     */
    private void reportErrorToUser() {
        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE", "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE.MESSAGE", getString(R.string.TRANS_PLAYER_ERROR));
    }

    /**
     * Same event as reportErrorToUser but with the location error text, used when a playable is
     * refused for the user's region.
     */
    private void reportGeolocationErrorToUser() {
        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE", "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE.MESSAGE", getString(R.string.TRANS_PLAYER_LOCATION_ERROR));
    }

    /**
     * The handler is created lazily on the calling thread's looper. Any earlier timeout is cleared
     * first, so only the latest URL is timed; if the player is still not playing 30 seconds later,
     * the next step is requested.
     */
    private void setTimeoutHandler() {
        if (mTimeoutHandler == null) {
            mTimeoutHandler = new Handler();
        }

        stopTimeoutHandler();
        mTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    if (!mMediaPlayer.isPlaying()) {
                        MediaServiceCommandHelper.issuePlayNextCommand(MediaService.this);
                    }
                }
            }
        }, TIMEOUT);
    }

    /**
     * Removes every pending timeout callback; the handler object itself is kept for reuse.
     */
    private void stopTimeoutHandler() {
        if (mTimeoutHandler != null) {
            mTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Cancels the sleep timer notification (PreferencesFragment.SLEEP_TIMER_NOTIFICATION_ID, 3),
     * which is separate from the player notification (MEDIASERVICE_ID, 2).
     */
    private void stopTimer() {
        NotificationManager notManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notManager.cancel(PreferencesFragment.SLEEP_TIMER_NOTIFICATION_ID);
    }

    /**
     * Clears the matched song and cancels any running lookup, so a lookup for older metadata
     * cannot overwrite the new one. An empty or null string starts no lookup, and the broadcast
     * lets views show the playable's own title until song details arrive.
     */
    private void updateMetadata(String string) {
        mCurrentMusic = null;
        if (mGetSongInfoTask != null) {
            mGetSongInfoTask.cancel(true);
            mGetSongInfoTask = null;
        }

        if (string != null && !string.isEmpty()) {
            mGetSongInfoTask = new GetSongInfoTask(Preferences.getDefaultCountryCode(), this);
            mGetSongInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, string);
        }

        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED");
    }

    /**
     * Rebuilds the whole notification and calls startForeground with it each time, which keeps the
     * service in the foreground; setWhen(0) avoids showing a timestamp.
     */
    private void updateNotification() {
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_status)
                .setContentTitle(getCurrentTitle())
                .setContentText(getCurrentSubtitle())
                .setWhen(0);

        // Tapping the notification opens whichever activity in this package handles this action.
        Intent notificationIntent = new Intent("com.garlano.ituner.NOTIFICATION_LAUNCH_ACTIVITY");
        notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notificationIntent.setPackage(getPackageName());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent openIntent = PendingIntent.getActivity(this, REQUEST_CODE_NOTIFICATION_OPEN_ACTIVITY, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(openIntent);
        startForeground(MEDIASERVICE_ID, buildExpandedView(notificationBuilder.build()));
    }

    /**
     * Adds the seconds from the last play to the lifetime and session totals. Goals fire only when
     * the total crosses a threshold; for example 35900 s stored plus a 200 s play gives 36100,
     * which crosses 36000 and reports the 10 hour goal once, while the next play starts above it
     * and does not.
     */
    private void updatePlayTimePreference() {
        // Nothing is added unless both timestamps are set and the end is after the start, for
        // example after a stop with no play since the last stop.
        if(mStopedAt != 0 && mStartedAt != 0 && mStopedAt > mStartedAt) {
            long secs = Preferences.getLongSetting(R.string.pref_key_other_played_time, 0);
            long newSecs = secs + (mStopedAt - mStartedAt);
            // The one hour badge is set on every update once the total reaches 3600 seconds.
            if(newSecs >= _1_HOUR) {
                BadgesHelpers.setTaskCompleted(R.string.badge_one_hour);
            }

            if(secs < _10_HOURS && newSecs >= _10_HOURS) {
                AnalyticsManager.getInstance().reportGoalReached("LISTENED_TO_10H", 5, R.string.pref_key_goal_listened_10_h);
                AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "LISTENED_TO_10H", "", "", 0);
                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                logger.logEvent("LISTENED_TO_10H", null);
            }
            if(secs < _100_HOURS && newSecs >= _100_HOURS) {
                AnalyticsManager.getInstance().reportGoalReached("LISTENED_TO_100H", 6, R.string.pref_key_goal_listened_100_h);
                AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "LISTENED_TO_100H", "", "", 0);
                AppEventsLogger logger = AppEventsLogger.newLogger(this);
                logger.logEvent("LISTENED_TO_100H", null);
            }

            Preferences.setLongSetting(R.string.pref_key_other_played_time, newSecs);

            // update the session played time
            long sessionSecs = Preferences.getLongSetting(R.string.pref_key_other_session_played_time, 0);
            long newSessionSecs = sessionSecs + (mStopedAt - mStartedAt);
            Preferences.setLongSetting(R.string.pref_key_other_session_played_time, newSessionSecs);

            // always restart the counters
            mStartedAt = 0;
            mStopedAt = 0;
        }
    }

    /**
     * Replaces all remote-control metadata, since editMetadata(true) starts from empty; without
     * artwork the launcher icon is decoded again on each call.
     */
    private void updateRemoteControls() {
        RemoteControlClientCompat.MetadataEditorCompat metadataEditor = mRemoteControlClientCompat.editMetadata(true);
        Bitmap image = getCurrentImage();
        if (image != null) {
            metadataEditor.putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK, image);
        } else {
            metadataEditor.putBitmap(RemoteControlClientCompat.MetadataEditorCompat.METADATA_KEY_ARTWORK,
                BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        }

        metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, getCurrentTitle());
        metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, getCurrentSubtitle());
        metadataEditor.apply();
    }

    /**
     * Sends the widget its full state in one update broadcast. The artwork travels as PNG bytes,
     * or as an empty array when there is none; the extra keys are the ones the widget provider
     * reads.
     */
    private void updateWidget() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        ComponentName thisWidget = new ComponentName(getApplicationContext(), MyTunerWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds != null) {
            Bitmap b = getCurrentImage();
            byte[] bArray = new byte[]{};
            if (b != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                b.compress(Bitmap.CompressFormat.PNG, 100, baos);
                bArray = baos.toByteArray();
            }

            Intent intent = new Intent(getApplicationContext(), MyTunerWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);

            intent.putExtra("MyTunerWidgetProvider.mTitle", getCurrentTitle());
            intent.putExtra("MyTunerWidgetProvider.mSubitle", getCurrentSubtitle());
            intent.putExtra("MyTunerWidgetProvider.hasPlayable", mCurrentPlayable != null);
            intent.putExtra("MyTunerWidgetProvider.mImage", bArray);
            intent.putExtra("MyTunerWidgetProvider.mPlayerState", mPlayerState);

            getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Collects keywords for ads: the playable's title and subtitle, then the matched song's, then
     * each genre of a radio.
     */
    public List<String> getAdKeywords() {
        List<String> result = new ArrayList<>();

        if (mCurrentPlayable != null) {
            result.add(mCurrentPlayable.getTitle(this).toString());
            result.add(mCurrentPlayable.getSubTitle(this).toString());
        }

        if (mCurrentMusic != null) {
            result.add(mCurrentMusic.getTitle(this).toString());
            result.add(mCurrentMusic.getSubTitle(this).toString());
        }

        if (mCurrentPlayable instanceof Radio) {
            List<Genre> genres = Genre.getAllForRadio(MyApplication.getInstance().getDaoSession(), mCurrentPlayable.getObjectId());
            if (genres != null) {
                for (Genre genre : genres) {
                    result.add(genre.getName());
                }
            }
        }

        return result;
    }

    /**
     * Null until an artwork load succeeds and again after a failed load; views then fall back to
     * the launcher icon.
     */
    public Bitmap getCurrentImage() {
        if (mCurrentImage != null) {
            return mCurrentImage;
        }

        return null;
    }

    public String getCurrentMetadataString() {
        return mCurrentMetadataString;
    }

    public Music getCurrentMusic() {
        return mCurrentMusic;
    }

    public Playable getCurrentPlayable() {
        return mCurrentPlayable;
    }

    /**
     * -1 while there is no player.
     */
    public int getCurrentPosition() {
        return mMediaPlayer != null ? mMediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * Song details win over the playable; "" when there is neither.
     */
    public String getCurrentSubtitle() {
        String result = "";
        if (mCurrentMusic != null) {
            result = mCurrentMusic.getSubTitle(this).toString();
        } else if (mCurrentPlayable != null) {
            result = mCurrentPlayable.getSubTitle(this).toString();
        }

        return result;
    }

    /**
     * Same precedence as getCurrentSubtitle: song title first, then the playable's title, else "".
     */
    public String getCurrentTitle() {
        String result = "";
        if (mCurrentMusic != null) {
            result = mCurrentMusic.getTitle(this).toString();
        } else if (mCurrentPlayable != null) {
            result = mCurrentPlayable.getTitle(this).toString();
        }

        return result;
    }

    /**
     * Duration read in onPrepared; 0 before the first prepare and -1 if the player was already
     * gone then.
     */
    public int getDuration() {
        return mCurrentDuration;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public URLWrapper getValidUrls(String originalUrl) {
        List<String> urls = new ArrayList<>();

        String httpPrefix = String.format("(?i)%s", HTTP);
        String mmsPrefix = String.format("(?i)%s", MMS);

        if (originalUrl.toLowerCase(Locale.US).startsWith(HTTP)) {
            urls.add(originalUrl.replaceFirst(httpPrefix, HTTP));
            urls.add(originalUrl.replaceFirst(httpPrefix, MMSH));
            urls.add(originalUrl.replaceFirst(httpPrefix, MMST));
        } else if (originalUrl.toLowerCase(Locale.US).startsWith(MMS)) {
            urls.add(originalUrl.replaceFirst(mmsPrefix, MMSH));
            urls.add(originalUrl.replaceFirst(mmsPrefix, MMST));
            urls.add(originalUrl.replaceFirst(mmsPrefix, HTTP));
        } else {
            urls.add(originalUrl);
        }

        Log.e(TAG, "getValidUrls original: " + originalUrl);
        for (String url : urls) {
            Log.e(TAG, "getValidUrls(): " + url);
        }

        return new URLWrapper(urls);
    }

    /**
     * Checks the matched song when there is one; otherwise it checks the playable only when the
     * playable is itself a Music.
     */
    public boolean isCurrentMusicFavorite() {
        if (mCurrentMusic != null) {
            return UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(), mCurrentMusic);
        }

        if (mCurrentPlayable instanceof Music) {
            return isCurrentPlayableFavorite();
        }

        return false;
    }

    public boolean isCurrentPlayableFavorite() {
        return UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(), mCurrentPlayable);
    }

    public boolean isLoading() {
        return mPlayerState == PLAYER_STATE_LOADING;
    }

    public boolean isPaused() {
        return mPlayerState == PLAYER_STATE_PAUSED;
    }

    public boolean isPlaying() {
        return mPlayerState == PLAYER_STATE_PLAYING;
    }

    public boolean isStoped() {
        return mPlayerState == PLAYER_STATE_STOPED;
    }

    /**
     * Cancels the idle stop and broadcasts the play state, so a newly bound client and the outside
     * views pick up the current state.
     */
    @Override
    public IBinder onBind(Intent intent) {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;
        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
        return mBinder;
    }

    /**
     * Forwards the buffering percentage as a PLAYER_BUFFER_CHANGED event.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED", "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED.BUFFERING", percent);
    }

    /**
     * For a radio, completion with no stream left counts as a success and moves to the next
     * playable; with streams left it is treated as a dropped stream and another step is requested.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        DaoSession session = MyApplication.getInstance().getDaoSession();
        if (mCurrentPlayable instanceof Radio) {
            if (!hasNextStream()) {
                if (mCurrentStream != null) {
                    mCurrentStream.setDidPlay(true);
                }

                reportSuccess(mCurrentPlayable, mCurrentStream, getCurrentPosition());
                open(mCurrentPlayable.getNextPlayable(session), "NEXT_PLAYABLE");
            } else {
                if (mCurrentStream != null) {
                    mCurrentStream.setDidPlay(false);
                }

                MediaServiceCommandHelper.issuePlayNextCommand(MediaService.this);
            }
        } else { // non-radio playables
            if (mCurrentStream != null) {
                mCurrentStream.setDidPlay(true);
            }

            stop("NEXT_PLAYABLE");
            if (mCurrentPlayable != null) {
                open(mCurrentPlayable.getNextPlayable(session), "NEXT_PLAYABLE");
            }
        }
    }

    /**
     * The handlers are created before the receivers are registered, because the focus listener and
     * the event receiver post to them.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        sService = this;

        AnalyticsManager.getInstance().onServiceCreate(this);

        mMediaplayerHandler = new MediaPlayerHandler(this);
        mDelayedStopHandler = new DelayedStopHandler(this);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ComponentName eventReceiver = new ComponentName(this, MediaButtonIntentReceiver.class);
        // Media button intents go to MediaButtonIntentReceiver, which also backs the remote
        // control client's pending intent below.
        mAudioManager.registerMediaButtonEventReceiver(eventReceiver);

        if (mRemoteControlClientCompat == null) {
            // build the PendingIntent for the remote control client
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(eventReceiver);
            PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this,
                    REQUEST_CODE_REMOTE, mediaButtonIntent, 0);

            // create and register the remote control client
            mRemoteControlClientCompat = new RemoteControlClientCompat(mediaPendingIntent);
            RemoteControlHelper.registerRemoteControlClient(mAudioManager,
                    mRemoteControlClientCompat);
        }

        // Only play and pause are offered to remote controls.
        mRemoteControlClientCompat.setTransportControlFlags(
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                        RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);

        // Registers for the service's own play-state, metadata, playable and image events plus
        // route and equalizer changes; connectivity changes are watched separately.
        EventsHelper.registerReceiver(this, mEventReceiver,
                "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED",
                "com.garlano.mytuner.events.CHROMECAST_ROUTE_SELECTION_CHANGED",
                "com.garlano.mytuner.events.PREF_EQUALIZER_PRESET_CHANGED");
        EventsHelper.registerNetworkConnectivityListener(this, mNetworkStateReceiver);
    }

    /**
     * Unregisters the receivers first so no event handling runs during teardown, then releases the
     * player, focus, remote control client, every handler's pending work and both locks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        EventsHelper.unregisterReceiver(this, mEventReceiver);
        EventsHelper.unregisterNetworkConnectivityListener(this, mNetworkStateReceiver);

        destroyPlayer();

        mPausedByTransientLossOfFocus = false;
        mAudioManager.abandonAudioFocus(mAudioFocusListener);
        RemoteControlHelper.unregisterRemoteControlClient(mAudioManager, mRemoteControlClientCompat);

        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mMediaplayerHandler.removeCallbacksAndMessages(null);
        mNonFreeMusicHandler.removeCallbacksAndMessages(null);
        stopTimeoutHandler();

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        AnalyticsManager.getInstance().onServiceDestroy(this);
    }

    /**
     * Only logs the error and, for non-radio playables, tells the user; it does not advance
     * streams, so a URL that never plays is moved past by the 30 second timeout.
     */
    @Override
    public void onError(MediaPlayer mediaPlayer, int what, int extra) {
        String message = String.format(Locale.US, "%s - error: %d - type: %d", TAG, what, extra);
        Log.e(TAG, message);

        if (Utils.isAffectedSamsungDevice()) {
            Crashlytics.log(Log.ERROR, TAG, Utils.getLogcatDump());
            Crashlytics.logException(new Exception(message));
        }

        if (!(mCurrentPlayable instanceof Radio)) {
            reportErrorToUser();
        }
    }

    /**
     * Only metadata updates are handled. Every update, even an empty or repeated one, is sent to
     * ChromecastManager; a changed string is stored and looked up, unless the radio is flagged to
     * ignore metadata.
     */
    @Override
    public void onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer != null) {
            FFmpegMediaPlayer player = null;
            String metadata = "";
            switch (what) {
                case FFmpegMediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                    player = mediaPlayer.getPlayer();
                    if (player != null) {
                        metadata = player.getIcyMetadata();
                    }
                    ChromecastManager.getInstance().sendMetadataTitle(metadata);

                    // Marks the stream as carrying metadata whenever a non-empty string arrives.
                    if (mCurrentStream != null && metadata != null && !metadata.isEmpty()) {
                        mCurrentStream.setHasMetadata(true);
                    }

                    if (metadata != null && !metadata.equals(mCurrentMetadataString)) {
                        boolean ignoreMetadata = false;
                        if (mCurrentPlayable instanceof Radio) {
                            DaoSession session = MyApplication.getInstance().getDaoSession();
                            // The previous string and its start time are logged for the radio
                            // before being replaced; stop logs the last one with the final flag
                            // set. This happens even when the radio ignores metadata.
                            AppSongEvent.report(session,
                                    mCurrentPlayable.getObjectId(),
                                    mCurrentMusic != null ? mCurrentMusic.getId() : 0,
                                    mCurrentMetadataString,
                                    false,
                                    mCurrentMetadataSetAt);
                            ignoreMetadata = ((Radio) mCurrentPlayable).getIgnoreMetadata();
                        }

                        if (!ignoreMetadata) {
                            mCurrentMetadataString = metadata;
                            mCurrentMetadataSetAt = Utils.getCurrentDate();
                            updateMetadata(mCurrentMetadataString);
                        }
                    }

                    break;
            }
        }
    }

    /**
     * A null result is allowed and leaves the playable's own title in use; a found song is also
     * added to the recent list.
     */
    @Override
    public void onMetadataRetrieverPrepared(Music music) {
        mCurrentMusic = music;
        if (mCurrentMusic != null) {
            DaoSession session = MyApplication.getInstance().getDaoSession();
            UserSelectedEntity.createRecent(this, session, music);
        }

        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED");
    }

    /**
     * Turns a resolved playlist into stream entries: directly playable URIs become resolved
     * wrappers with their alternatives, the others become unresolved wrappers to be resolved in
     * later steps, and one more step is requested.
     */
    @Override
    public void onMusicRetrieverPrepared(Playlist playlist) {
        // A failed resolution just requests the next step.
        if (playlist == null || mItemsToPlay == null) {
            MediaServiceCommandHelper.issuePlayNextCommand(this);
            return;
        }

        // Returns without requesting another step when the stream was cleared while the task ran,
        // for example by a stop.
        if (mCurrentStream == null) {
            return;
        }

        List<PlaylistEntry> entries = playlist.getPlaylistEntries();
        List<String> unresolved = new ArrayList<>();

        // Entries are walked in reverse, so resolved wrappers are added last-to-first and the
        // metadata title ends as the earliest non-empty one. For example A (playable), B (not), C
        // (playable): C then A are added as resolved, and B is queued as unresolved.
        Collections.reverse(entries);
        for (PlaylistEntry entry : entries) {
            boolean isPlayable = entry.get("playable") != null;
            String uri = entry.get("uri");
            String title = entry.get("title");

            if (title != null && !title.isEmpty()) {
                mCurrentMetadataString = title;
            }

            if (isPlayable) {
                URLWrapper wrapper = getValidUrls(uri);
                mCurrentStream.addResolved(wrapper);
            } else {
                // entries that are not directly playable are resolved later
                unresolved.add(uri);
            }
        }

        // Reversing again restores the playlist order for the unresolved entries before they are
        // added.
        Collections.reverse(unresolved);
        for (String str : unresolved) {
            URLWrapper wrapper = new URLWrapper(str);
            mCurrentStream.addUnresolved(wrapper);
        }

        MediaServiceCommandHelper.issuePlayNextCommand(this);
    }

    /**
     * Drops the resolved wrapper that just prepared, so a later step for this stream moves past
     * it, then records durations and dates, starts playback and starts free-tier limit polling.
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (mCurrentStream != null) {
            mCurrentStream.setDidPlay(true);
            mCurrentStream.setPlayDateToNow();
            mCurrentStream.removeNextResolved();
        }

        if (mCurrentPlayable != null) {
            mCurrentPlayable.setPlayDateToNow();
        }

        mCurrentDuration = mMediaPlayer != null ? mMediaPlayer.getDuration() : -1;

        play();

        queueNextLimitMessage();
    }

    /**
     * onUnbind returns true, so a later bind arrives here; it does the same work as onBind apart
     * from returning the binder.
     */
    @Override
    public void onRebind(Intent intent) {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mServiceInUse = true;

        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {

    }

    /**
     * Every command cancels the idle stop first and re-arms it at the end. An intent with the CMD
     * action must carry a command extra, since switching on a null String throws
     * NullPointerException.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mDelayedStopHandler.removeCallbacksAndMessages(null);

        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(CMD)) {
                String command = intent.getStringExtra(CMD);
                String from = intent.getStringExtra(CMD_EXTRA_FROM);

                switch (command) {
                    case CMD_PLAY:
                        // Resumes a paused player; otherwise reopens the current playable, or the
                        // last radio when there is none.
                        if (mPlayerState == PLAYER_STATE_PAUSED) {
                            play();
                        } else {
                            if(mCurrentPlayable != null) {
                                playCurrentPlayable(from);
                            } else {
                                openLastRadio();
                            }
                        }
                        break;
                    case CMD_PLAY_STOP:
                        // Toggles: paused resumes, stopped reopens the current playable; loading
                        // or playing pauses a pausable playable and stops any other.
                        if (mPlayerState == PLAYER_STATE_STOPED || mPlayerState == PLAYER_STATE_PAUSED) {
                            if(mPlayerState == PLAYER_STATE_PAUSED) {
                                play();
                            } else {
                                playCurrentPlayable(from);
                            }
                        } else {
                            if (mCurrentPlayable != null && mCurrentPlayable.isPausable()) {
                                pause(from);
                            } else {
                                stop(from);
                            }
                        }
                        break;
                    case CMD_OPEN_LAST_RADIO:
                        // Opens the last radio only from the stopped state, so it never interrupts
                        // playback.
                        if (isStoped()) {
                            openLastRadio();
                        }
                        break;
                    case CMD_STOP:
                        // Acts only while loading or playing; a loading pausable playable is
                        // stopped rather than paused, since pausing needs it to be playing.
                        if (mPlayerState != PLAYER_STATE_STOPED && mPlayerState != PLAYER_STATE_PAUSED) {
                            if (mCurrentPlayable != null && mCurrentPlayable.isPausable() && isPlaying()) {
                                pause(from);
                            } else {
                                stop(from);
                            }
                        }
                        break;
                    // A close stops with the notification removed and the idle countdown started.
                    case CMD_CLOSE:
                        stop(true, from);
                        break;
                    case CMD_FAVORITE:
                        toggleCurrentPlayableAsFavorite();
                        break;
                    case CMD_ALARM:
                        // Starts the alarm radio only when nothing is playing and the device is
                        // not in car mode; "0" means no radio chosen and falls back to the last
                        // radio. A non-numeric stored id would make parseLong throw.
                        if (!isPlaying()) {
                            if (!AutoHelpers.isCarUiMode(this)) {
                                String radioId = Preferences.getStringSetting(R.string.pref_key_alarm_radio, "0");

                                if (radioId.equals("0")) {
                                    openLastRadio();
                                } else {
                                    long id = Long.parseLong(radioId);
                                    DaoSession session = MyApplication.getInstance().getDaoSession();
                                    Playable radio = Radio.get(session, id);
                                    open(radio, CMD_ALARM);
                                }
                            }
                        }

                        // finally start the activity
                        Intent alarmIntent = new Intent(this, AlarmActivity.class);
                        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(alarmIntent);
                        break;
                    case CMD_RADIO_FROM_INTENT:
                        // -1 is the default for a missing extra, so only a supplied id opens a
                        // radio.
                        long id = intent.getLongExtra("intent_radio_id", -1);
                        if (id != -1) {
                            DaoSession session = MyApplication.getInstance().getDaoSession();
                            Playable radio = Radio.get(session, id);
                            open(radio, "DEEP_LINK");
                        }
                        break;
                    case CMD_PLAY_NEXT:
                        playNext();
                        break;
                }
            }
        }

        // Make sure the service will shut down on its own if it was
        // just started but not bound to and nothing is playing
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        // START_STICKY lets the system recreate the service after it is killed, redelivering a
        // null intent, which the null check above handles.
        return START_STICKY;
    }

    /**
     * Returning true makes later binds call onRebind. The service keeps running while playing,
     * while waiting to resume after a transient focus loss, while streams are queued or while a
     * TRACK_ENDED message is pending; otherwise it stops as if closed, which starts the idle
     * countdown.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        mServiceInUse = false;
        Log.e(getClass().getName(), "service unbound!");
        if (!isPlaying() && (!mPausedByTransientLossOfFocus)) {
            if ((mItemsToPlay != null && !mItemsToPlay.isEmpty()) ||
                    mMediaplayerHandler.hasMessages(TRACK_ENDED)) {
                Log.e(getClass().getName(), "not stoping self! (mItemsToPlay != null && !mItemsToPlay.isEmpty()) " +
                        "|| mMediaplayerHandler.hasMessages(TRACK_ENDED)");
                return true;
            }

            Log.e(getClass().getName(), "stoping self!");
            stop(true, "SERVICE_UNBOUND");
        } else {
            Log.e(getClass().getName(), "not stoping self! isPlaying() || mPausedByTransientLossOfFocus");
        }

        return true;
    }

    /**
     * Synchronized so two opens cannot build players at the same time. stop runs first so the
     * previous player, queue and locks are released; a playable refused for the user's location
     * then leaves the service stopped with an error shown, and a null playable just stops.
     */
    public void open(Playable playable, String from) {
        synchronized (this) {
            AnalyticsManager.getInstance().reportEvent("MEDIA", "OPENING", from != null ? from : "", 0);

            stop("NEXT_PLAYABLE");

            if (!AppSettingsManager.getInstance().isGeolocationPermited(playable)) {
                reportGeolocationErrorToUser();
                return;
            }

            if (playable != null) {
                DaoSession session = MyApplication.getInstance().getDaoSession();

                if (playable instanceof PodcastEpisode) {
                    BadgesHelpers.setTaskCompleted(R.string.badge_podcast);
                    AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "LISTENED_TO_PODCAST", "", "", 0);
                } else if (playable instanceof Music) {
                    BadgesHelpers.setTaskCompleted(R.string.badge_song);
                } else {
                    // createRecent runs further down, so the first open of a radio only records
                    // it; a later open of a recent but not favorite radio sends the engagement
                    // prompt event.
                    if(UserSelectedEntity.isRecent(session, playable) && !UserSelectedEntity.isFavorite(session, playable)) {
                        Bundle playableBundle = new Bundle();
                        playableBundle.putSerializable("com.garlano.mytuner.events.SHOW_ENGAGEMENT_MULTIPLE_PLAY_EXTRA_PLAYABLE", playable);
                        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.SHOW_ENGAGEMENT_MULTIPLE_PLAY", playableBundle);
                    }
                }

                // The locks stay held until stop or onDestroy releases them.
                if (mWakeLock == null) {
                    mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_ID);
                    mWakeLock.setReferenceCounted(false);
                }
                mWakeLock.acquire();

                if (mWifiLock == null) {
                    mWifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WIFILOCK_ID);
                    mWifiLock.setReferenceCounted(false);
                }
                mWifiLock.acquire();

                // Crash reports carry the playable's type, name and id.
                Crashlytics.setString("PLAYABLE_TYPE", playable.getClass().getSimpleName());
                Crashlytics.setString("PLAYABLE_NAME", playable.getTitle(this).toString());
                Crashlytics.setLong("PLAYABLE_ID", playable.getObjectId());

                // The service listens to the new player, so its prepare, completion, error and
                // info callbacks come back to this class.
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setListener(this);
                // Opening again re-enables notification updates after a close.
                mRemoveNotification = false;

                mCurrentPlayable = playable;
                mWasPlayingWhenConnectionDropAt = 0;
                mCurrentStream = null;

                UserSelectedEntity.createRecent(this, session, mCurrentPlayable);
                mCurrentMusic = mCurrentPlayable.getMusic();
                if (mCurrentMusic != null) {
                    UserSelectedEntity.createRecent(this, session, mCurrentMusic);
                }

                mCurrentPlayable.setStartDateToNow();

                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_BUFFERING);
                // LOADING is published before any source is set, so views show the spinner while
                // streams are resolved.
                mPlayerState = PLAYER_STATE_LOADING;
                EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
                EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED");

                FileDescriptor fileDescriptor = mCurrentPlayable.getFileDescriptor(this, AppSettingsManager.getInstance().getExpansionVersion());
                long offset = mCurrentPlayable.getFileDescriptorOffset();
                long length = mCurrentPlayable.getFileDescriptorLength();

                // An offset or length of -1 means the playable has no local file, so its URLs are
                // used instead.
                if (fileDescriptor != null && offset != -1 && length != -1) {
                    mItemsToPlay.clear();
                    playFileDescriptor(fileDescriptor, offset, length, mCurrentPlayable.isSeekable());
                } else {
                    List<StreamWrapper> urls = mCurrentPlayable.getUrls();
                    if (urls != null && !urls.isEmpty()) {
                        mItemsToPlay.clear();
                        mItemsToPlay.addAll(urls);

                        // The reachability check only shows a toast on failure; stream selection
                        // starts without waiting for it.
                        new ReachabilityTestTask(new ReachabilityTestTask.ReachabilityListener() {
                            @Override
                            public void onFalse() {
                                Utils.showToast(MediaService.this, getString(R.string.TRANS_NETWORK_ERROR));
                            }

                            @Override
                            public void onTrue() {

                            }
                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        MediaServiceCommandHelper.issuePlayNextCommand(MediaService.this);
                    } else {
                        stop("NOTHING_ELSE_TO_PLAY");
                    }
                }
            }
        }
    }

    /**
     * Prefers the radio id stored by play(); with none, takes the top radio of the default
     * country, then the overall top radio, and does nothing when no radio is found.
     */
    public void openLastRadio() {
        Playable playable = null;
        Country country = Preferences.getDefaultCountry();
        long id = Preferences.getLongSetting(R.string.pref_key_other_previous_radio_id, -1);

        DaoSession session = MyApplication.getInstance().getDaoSession();
        if (id != -1) {
            playable = Radio.get(session, id);
        } else if (country != null) {
            List<Radio> radios = Radio.getTopForCountry(session, country.getId(), 1);
            if (radios == null || radios.isEmpty()) {
                radios = Radio.getTop(session, 1);
            }

            if (radios != null && !radios.isEmpty()) {
                playable = radios.get(0);
            }
        }
        if (playable != null) {
            open(playable, "LAST_RADIO");
        }
    }

    /**
     * The player is paused on every call, but the remote state and broadcast change only on a real
     * change of state.
     */
    public void pause(String from) {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            if (mPlayerState != PLAYER_STATE_PAUSED) {
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                mPlayerState = PLAYER_STATE_PAUSED;
                EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
            }
        }
    }

    /**
     * Requests audio focus, starts the player and marks the state PLAYING; for a radio it stores
     * the id that openLastRadio later reopens. The start time, rater counter and rater event are
     * updated on every call, resumes included.
     */
    public void play() {
        if (mMediaPlayer != null) {
            stopTimeoutHandler();
            mAudioManager.requestAudioFocus(mAudioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            if (mCurrentPlayable instanceof Radio) {
                Preferences.setLongSetting(R.string.pref_key_other_previous_radio_id, mCurrentPlayable.getObjectId());
            }

            mMediaPlayer.start();

            if (mPlayerState != PLAYER_STATE_PLAYING) {
                mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                mPlayerState = PLAYER_STATE_PLAYING;
                EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
            }

            mStartedAt = Utils.getCurrentTimeInSeconds();

            if (mCurrentMetadataString != null && !mCurrentMetadataString.isEmpty()) {
                ChromecastManager.getInstance().sendMetadataTitle(mCurrentMetadataString);
            }

            // increase the number of successful plays
            int plays = Preferences.getIntSetting(R.string.pref_key_other_rater_successfull_plays, 0) + 1;
            Preferences.setIntSetting(R.string.pref_key_other_rater_successfull_plays, plays);

            // try to show the rater
            EventsHelper.sendEvent(this, "com.garlano.mytuner.events.SHOW_RATER");
            AnalyticsManager.getInstance().reportEvent("MEDIA", "STARTED", mCurrentPlayable != null ? mCurrentPlayable.getClass().getSimpleName() : "Unknown", 0);
        }
    }

    /**
     * Reopens from scratch: a new player is built and the playable's streams are resolved again.
     */
    public void playCurrentPlayable(String from) {
        open(mCurrentPlayable, from);
    }

    /**
     * Needs the player created by open; it is called only from there, right after creation.
     */
    public void playFileDescriptor(FileDescriptor fileDescriptor, long offset, long length, boolean seekable) {
        mMediaPlayer.setDataSource(fileDescriptor, offset, length, seekable);
    }

    /**
     * Returns the player's result, or -1 when there is no player.
     */
    public int seekTo(int position) {
        if (mMediaPlayer != null) {
            return mMediaPlayer.seekTo(position);
        }
        return -1;
    }

    /**
     * A stop that is not a close, so the notification stays and the idle countdown is not started.
     */
    public synchronized void stop(String from) {
        stop(false, from);
    }

    /**
     * Synchronized with open and destroyPlayer. mCurrentPlayable is kept, so PLAY and PLAY_STOP
     * can reopen it after a stop.
     */
    public synchronized void stop(boolean manuallyClosedFromNotification, String from) {
        // Focus is kept during a transient-loss pause so that the later gain still reaches the
        // listener and resumes playback.
        if (!mPausedByTransientLossOfFocus && mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusListener);
        }

        if (mCurrentPlayable instanceof Radio) {
            long musicId = 0;
            if (mCurrentMusic != null) {
                musicId = mCurrentMusic.getId();
            }
            DaoSession session = MyApplication.getInstance().getDaoSession();
            AppSongEvent.report(session,
                    mCurrentPlayable.getObjectId(),
                    musicId,
                    mCurrentMetadataString,
                    true,
                    mCurrentMetadataSetAt);
        }

        // Success is reported only when the player was actually playing, using its position before
        // the player is destroyed below.
        if (isPlaying()) {
            reportSuccess(mCurrentPlayable, mCurrentStream, getCurrentPosition());
        }

        // The sleep-timer notice goes only with a close; the timer stays armed across other stops.
        if (manuallyClosedFromNotification) {
            stopTimer();
        }
        stopTimeoutHandler();
        // Queues, processed URLs and metadata are cleared before the player goes, so a later step
        // or task result finds nothing left to act on.
        mItemsToPlay.clear();
        mProcessedUrls.clear();
        mCurrentMetadataString = null;
        mCurrentMusic = null;
        destroyPlayer();

        if (mPlayerState != PLAYER_STATE_STOPED && mRemoteControlClientCompat != null) {
            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
            mPlayerState = PLAYER_STATE_STOPED;
            EventsHelper.sendEvent(this, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
        }

        // A close removes the notification and arms the idle stop; any other stop only leaves the
        // foreground, keeping the notification visible.
        if (manuallyClosedFromNotification) {
            gotoIdleState();
            mRemoveNotification = true;
        } else {
            stopForeground(false);
        }

        // For example a play started at 1000 s and stopped at 1600 s adds 600 s to both totals.
        mStopedAt = Utils.getCurrentTimeInSeconds();
        updatePlayTimePreference();

        mNonFreeMusicHandler.removeCallbacksAndMessages(null);

        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }

        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
        }

        AnalyticsManager.getInstance().reportEvent("MEDIA", "STOPPED", from, 0);
    }

    /**
     * The matched song takes precedence; without one, the playable is toggled only when it is
     * itself a Music.
     */
    public void toggleCurrentMusicAsFavorite() {
        if (mCurrentMusic != null) {
            UserSelectedEntity.toggleAsFavoriteAndSync(this, MyApplication.getInstance().getDaoSession(), AppSettingsManager.getInstance().getAppCodename(), mCurrentMusic);
            AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "ADDED_FAVORITE", "", "", 0);
        } else if (mCurrentPlayable instanceof Music) {
            toggleCurrentPlayableAsFavorite();
        }
    }

    /**
     * Toggles the playable, logs the event and pushes the new state to wear.
     */
    public void toggleCurrentPlayableAsFavorite() {
        UserSelectedEntity.toggleAsFavoriteAndSync(this, MyApplication.getInstance().getDaoSession(), AppSettingsManager.getInstance().getAppCodename(), mCurrentPlayable);
        AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "ADDED_FAVORITE", "", "", 0);
        WearListenerService.syncMetadata(this);
    }

    /**
     * Local binder: clients in the same process get the service object and call its public methods
     * directly.
     */
    public class Binder extends android.os.Binder {

        public MediaService getService() {
            return MediaService.this;
        }
    }

    /**
     * Runs 30 seconds after a command or close; it stops the service only if it is not playing,
     * not waiting for focus to come back and not bound.
     */
    private static class DelayedStopHandler extends Handler {
        private final MediaService mMediaService;

        public DelayedStopHandler(MediaService mediaService) {
            mMediaService = mediaService;
        }

        @Override
        public void handleMessage(Message msg) {
            if (mMediaService.isPlaying() || mMediaService.mPausedByTransientLossOfFocus || mMediaService.mServiceInUse) {
                return;
            }

            Log.e(getClass().getName(), "DelayedStopHandler stoping self!");
            mMediaService.stopSelf();
        }
    }

    /**
     * Handles audio focus and volume fades. Both kinds of focus loss pause a pausable playable (or
     * else stop it); a transient one sets mPausedByTransientLossOfFocus, so a later gain resumes it.
     */
    private static class MediaPlayerHandler extends Handler {
        private final MediaService mService;
        /**
         * Current fade level shared by both fades, kept between 0.1 and 1.0.
         */
        private float mCurrentVolume = 1.0f;

        public MediaPlayerHandler(MediaService service) {
            mService = service;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FOCUSCHANGE:
                    switch (msg.arg1) {
                        // Ducking lowers the volume instead of pausing; any fade up in progress is
                        // cancelled first.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            removeMessages(FADEUP);
                            sendEmptyMessage(FADEDOWN);
                            break;

                        // The resume flag is set only when something was playing; from any other
                        // state the playable is just stopped, and nothing resumes on a later gain.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            if (mService.isPlaying()) {
                                mService.mPausedByTransientLossOfFocus = true;
                                if (mService.mCurrentPlayable != null && mService.mCurrentPlayable.isPausable()) {
                                    mService.pause("LOST_FOCUS");
                                } else {
                                    mService.stop("LOST_FOCUS");
                                }
                            } else {
                                mService.stop("LOST_FOCUS");
                            }
                            break;

                        case AudioManager.AUDIOFOCUS_LOSS:
                            // No gain follows a permanent loss, so nothing waits to resume.
                            mService.mPausedByTransientLossOfFocus = false;
                            if (mService.isPlaying()) {
                                if (mService.mCurrentPlayable != null && mService.mCurrentPlayable.isPausable()) {
                                    mService.pause("LOST_FOCUS");
                                } else {
                                    mService.stop("LOST_FOCUS");
                                }
                            } else {
                                mService.stop("LOST_FOCUS");
                            }
                            break;

                        // Resumes only after a transient loss: a paused player continues, while a
                        // stopped one (not pausable) is reopened. The volume fades back up in
                        // either case.
                        case AudioManager.AUDIOFOCUS_GAIN:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
                            if (mService.mPausedByTransientLossOfFocus) {
                                if (mService.isPaused()) {
                                    mService.play();
                                } else {
                                    mService.playCurrentPlayable("RECOVER_FOCUS");
                                }
                            }

                            removeMessages(FADEDOWN);
                            sendEmptyMessage(FADEUP);

                            mService.mPausedByTransientLossOfFocus = false;
                            break;
                    }

                    break;

                // Lowers the volume by 0.05 every 10 ms and clamps at 0.1; from 1.0 that takes
                // about 18 steps, roughly 180 ms. With no player the fade simply ends.
                case FADEDOWN:
                    if (mService.mMediaPlayer != null) {
                        mCurrentVolume -= .05f;
                        if (mCurrentVolume > .1f) {
                            sendEmptyMessageDelayed(FADEDOWN, 10);
                        } else {
                            mCurrentVolume = .1f;
                        }

                        mService.mMediaPlayer.setVolume(mCurrentVolume);
                    }

                    break;
                // Raises the volume by 0.01 every 10 ms and clamps at 1.0; from 0.1 that takes
                // about 90 steps, roughly 900 ms.
                case FADEUP:
                    if (mService.mMediaPlayer != null) {
                        mCurrentVolume += .01f;
                        if (mCurrentVolume < 1.0f) {
                            sendEmptyMessageDelayed(FADEUP, 10);
                        } else {
                            mCurrentVolume = 1.0f;
                        }

                        mService.mMediaPlayer.setVolume(mCurrentVolume);
                    }

                    break;
            }
        }
    }
}
