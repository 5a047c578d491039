/*
 * Exposes the app's radio and podcast catalogue to a media browser client and passes that client's
 * transport commands to the app's playback service. onLoadChildren hands each browse request to a
 * MenuAsyncTask, which builds the root menu, radio lists from the local database, or podcast and
 * episode lists from the API. A media ID is either a radio's object id or the episode prefix plus
 * the episode's index in the last loaded episode list. Playing an item rebuilds a session queue
 * from its parent list and opens the item through playFromMediaId, which looks episode indexes up
 * in the static episode cache. Player events broadcast by the app call updatePlaybackState, which
 * copies the current item, state and queue position of the MediaService singleton onto the
 * session.
 */
package com.garlano.ituner.auto;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.AutoHelpers;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("unused")
public class AutoMediaBrowserService extends MediaBrowserServiceCompat implements ServiceConnection {

    /**
     * Browse IDs of the fixed menu nodes; the root node lists the other five as browsable
     * children. They share one namespace with radio object IDs and prefixed podcast IDs, so none
     * may parse as a long or start with either prefix.
     */
    private static final String MEDIA_NEAR_ME_ID = "__NEAR_ME__";
    private static final String MEDIA_ROOT_ID = "__ROOT__";
    private static final String MEDIA_FAVORITES_ID = "__FAVORITES__";
    private static final String MEDIA_RECENTS_ID = "__RECENTS__";
    private static final String MEDIA_TOPS_ID = "__TOPS__";
    private static final String MEDIA_PODCASTS_ID = "__PODCASTS__";

    /**
     * A podcast ID is this prefix plus the podcast's object id; that whole string is the key in
     * sPodcastCache and the parent ID for its episode load. An episode ID is the episode prefix
     * plus the episode's index in the last loaded list, not an episode id; playFromMediaId parses
     * the text after the first colon as an int.
     */
    private static final String MEDIA_ITEM_PODCAST_PREFIX = "podcast:";
    private static final String MEDIA_ITEM_PODCAST_EPISODE_PREFIX = "podcast_episode:";
    /**
     * Extras keys put on each playable item; they carry its parent list and its index so
     * onPlayFromMediaId can rebuild the queue and set the current position.
     */
    private static final String MEDIA_ITEM_EXTRA_PARENT_ID = "AutoMediaBrowserService.MEDIA_ITEM_EXTRA_PARENT_ID";
    private static final String MEDIA_ITEM_EXTRA_QUEUE_POSITION = "AutoMediaBrowserService.MEDIA_ITEM_EXTRA_QUEUE_POSITION";

    private static final String TAG = "AutoMediaBrowserService";

    /**
     * Static caches shared by background load threads and the main thread, so each access locks
     * the collection itself. The episode cache holds only the episodes of the podcast fetched most
     * recently. The podcast cache maps podcast media IDs to podcasts from the last listing and is
     * cleared on each reload of that listing.
     */
    private static final List<PodcastEpisode> sPodcastEpisodesCache = new ArrayList<>();
    private static final HashMap<String, Podcast> sPodcastCache = new HashMap<>();

    /**
     * Only the latest browse load stays referenced; each new onLoadChildren cancels the one
     * before.
     */
    private MenuAsyncTask mMenuAsyncTask;

    private MediaSessionCompat mMediaSession;
    private PackageValidator mPackageValidator;

    /**
     * Queue built for the item last played from a browse list; queue item IDs run 0..size-1 and
     * equal positions. A position of -1 means none. mQueueReportPosition is true only when
     * playFromMediaId last opened a podcast episode, and only then does updatePlaybackState
     * publish the active queue item.
     */
    private List<MediaSessionCompat.QueueItem> mCurrentQueue;
    private long mCurrentQueuePosition = -1;
    private boolean mQueueReportPosition;

    /**
     * Token returned by Utils.bindToService; it is released in onDestroy.
     */
    private Utils.ServiceToken mServiceToken;

    @Override
    public void onCreate() {
        super.onCreate();

        // The session is created, given its callback and flags, and activated before its token is
        // published with setSessionToken below.
        mPackageValidator = new PackageValidator(this);
        mMediaSession = new MediaSessionCompat(this, TAG);
        mMediaSession.setCallback(mMediaSessionCallback);
        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mMediaSession.setActive(true);

        Bundle extras = new Bundle();
        // Session extras are filled by AutoHelpers with all three flags set to true, and they are
        // attached before the token is handed out.
        AutoHelpers.setSlotReservationFlags(extras, true, true, true);
        mMediaSession.setExtras(extras);

        setSessionToken(mMediaSession.getSessionToken());

        // Register Events Receiver
        EventsHelper.registerReceiver(this, mEventReceiver, "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
                "com.google.android.gms.car.media.STATUS");
        
        // Publishes a state at once; if MediaService.sService is not set yet, this is STATE_NONE
        // with only the welcome title.
        updatePlaybackState();

        // Bind MediaService
        if (mServiceToken != null) {
            Utils.unbindFromService(mServiceToken);
        }
        mServiceToken = Utils.bindToService(this, this);

    }

    @Override
    public void onDestroy() {
        // Releases the session, stops event delivery and unbinds from MediaService, undoing the
        // three setup steps of onCreate.
        super.onDestroy();

        mMediaSession.release();
        EventsHelper.unregisterReceiver(this, mEventReceiver);
        if (mServiceToken != null) {
            Utils.unbindFromService(mServiceToken);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed while started;
        // the intent's contents are ignored.
        return START_STICKY;
    }

    /**
     * Every accepted client gets the same root ID with no extras, so all browsing starts at
     * MEDIA_ROOT_ID.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        /*
        Verify the app that's trying to connect to the service.
         */
        if (!mPackageValidator.isCallerAllowed(this, clientPackageName, clientUid)) {
            /*
            If the caller is unknown, disallow access by returning 'null' in order to keep your data safe.
             */
            return null;
        }

        //noinspection ConstantConditions
        return new BrowserRoot(MEDIA_ROOT_ID, null);
    }

    /**
     * The previous task is cancelled, but it still answers its own request through onCancelled.
     * detach() has to be called before this method returns, because the result is sent later from
     * onPostExecute on the main thread.
     */
    @Override
    public void onLoadChildren(@NonNull final String parentId, @NonNull final Result<List<MediaBrowserCompat.MediaItem>> result) {
        if (mMenuAsyncTask != null) {
            mMenuAsyncTask.cancel(true);
            mMenuAsyncTask = null;
        }

        result.detach();

        mMenuAsyncTask = new MenuAsyncTask(AutoMediaBrowserService.this, result);
        mMenuAsyncTask.execute(parentId);
    }

    // ServiceConnection Begin =========

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    /**
     * Both callbacks are empty; commands reach the playback service through MediaService.sService
     * and MediaServiceCommandHelper, not through the binder passed here.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {

    }

    // ServiceConnection End =========


    // AsyncTask Begin =========

    private static class MenuAsyncTask extends AsyncTask<String, Void, List<MediaBrowserCompat.MediaItem>> {

        /**
         * The nested class is static and holds the context through a weak reference, so a pending
         * load does not keep the service reachable.
         */
        private final WeakReference<Context> mContext;
        private final Result<List<MediaBrowserCompat.MediaItem>> mResult;

        public MenuAsyncTask(Context context, Result<List<MediaBrowserCompat.MediaItem>> result) {
            mContext = new WeakReference<>(context);
            mResult = result;
        }

        /**
         * A null or unknown parent ID gives an empty list. Each playable gets its index i as its
         * queue position, in the same order that getQueue later uses, so browse positions and
         * queue IDs match.
         */
        @Override
        protected List<MediaBrowserCompat.MediaItem> doInBackground(String... params) {
            DaoSession daoSession = MyApplication.getInstance().getDaoSession();
            List<MediaBrowserCompat.MediaItem> results = new ArrayList<>();

            String parentId = null;
            if (params != null && params.length > 0) {
                parentId = params[0];
            }

            if (parentId != null) {
                if (MEDIA_ROOT_ID.equals(parentId)) {
                    results.add(createRootMenuItem(mContext.get(), MEDIA_FAVORITES_ID, R.string.TRANS_HOME_HEADER_FAVORITES));
                    results.add(createRootMenuItem(mContext.get(), MEDIA_RECENTS_ID, R.string.TRANS_HOME_HEADER_RECENTS));
                    results.add(createRootMenuItem(mContext.get(), MEDIA_TOPS_ID, R.string.TRANS_HOME_HEADER_TOP));
                    results.add(createRootMenuItem(mContext.get(), MEDIA_NEAR_ME_ID, R.string.TRANS_HOME_HEADER_NEAR_ME));
                    results.add(createRootMenuItem(mContext.get(), MEDIA_PODCASTS_ID, R.string.TRANS_DRAWER_ROW_PODCASTS));
                }

                else if (MEDIA_FAVORITES_ID.equals(parentId)) {
                    // Favorites and recents come from stored user selections limited to the radio
                    // type; entries that do not resolve to a Playable are dropped before indexing.
                    List<Playable> list = getFavorites(daoSession);
                    if (list != null) {
                        int i = 0;
                        for (Playable item : list) {
                            results.add(createPlayableMediaItem(mContext.get(), item, parentId, i));
                            i++;
                        }
                    }
                }

                else if (MEDIA_RECENTS_ID.equals(parentId)) {
                    List<Playable> list = getRecent(daoSession);
                    if (list != null) {
                        int i = 0;
                        for (Playable item : list) {
                            results.add(createPlayableMediaItem(mContext.get(), item, parentId, i));
                            i++;
                        }
                    }
                }

                else if (MEDIA_NEAR_ME_ID.equals(parentId)) {
                    // The near-me branch lists up to 20 closest radios; it is empty while the
                    // location is unknown.
                    List<Radio> list = getNearMe(daoSession);
                    if (list != null) {
                        int i = 0;
                        for (Radio item : list) {
                            results.add(createPlayableMediaItem(mContext.get(), item, parentId, i));
                            i++;
                        }
                    }
                }

                else if (MEDIA_TOPS_ID.equals(parentId)) {
                    // The tops branch lists up to 20 top radios for the default country's nearest
                    // state; it is empty when no default country is set.
                    List<Radio> list = getTops(daoSession);
                    if (list != null) {
                        int i = 0;
                        for (Radio item : list) {
                            results.add(createPlayableMediaItem(mContext.get(), item, parentId, i));
                            i++;
                        }
                    }
                }

                else if (MEDIA_PODCASTS_ID.equals(parentId)) {
                    List<Podcast> list = getPodcasts();
                    if (list != null) {
                        // The cache is cleared and refilled under its lock, keyed by each item's
                        // media ID, so a later episode load or queue rebuild can find the podcast
                        // from its parent ID. A failed fetch (null) leaves the previous cache as
                        // it was.
                        synchronized (sPodcastCache) {
                            sPodcastCache.clear();

                            MediaBrowserCompat.MediaItem item;
                            for (Podcast podcast : list) {
                                item = createPodcastMenuItem(mContext.get(), podcast);
                                results.add(item);
                                sPodcastCache.put(item.getDescription().getMediaId(), podcast);
                            }
                        }
                    }
                }

                else if (parentId.startsWith(MEDIA_ITEM_PODCAST_PREFIX)) {
                    // The parent ID is the podcast prefix plus an id. getPodcastEpisodes fetches
                    // the episodes and replaces the episode cache, so the indexes given here point
                    // into that cache; the third episode gets index 2 and media ID
                    // "podcast_episode:2".
                    List<PodcastEpisode> list = getPodcastEpisodes(parentId);
                    if (list != null) {
                        int i = 0;
                        for (PodcastEpisode item : list) {
                            results.add(createPlayableMediaItem(mContext.get(), item, parentId, i));
                            i++;
                        }
                    }
                }

            }

            return results;
        }

        @Override
        protected void onPostExecute(List<MediaBrowserCompat.MediaItem> result) {
            // Runs on the main thread and sends the built list to the request detached in
            // onLoadChildren.
            if (mResult != null) {
                mResult.sendResult(result);
            }
        }

        @Override
        protected void onCancelled(List<MediaBrowserCompat.MediaItem> result) {
            if (mResult != null) {
                // A cancelled load still answers the request it detached.
                mResult.sendResult(result);
            }
        }
    }

    // AsyncTask End =========


    // MediaItem Begin =========

    private static MediaBrowserCompat.MediaItem createRootMenuItem(Context context, String id, int titleRes) {
        // Builds a browsable folder with a localized title; the context must be non-null for
        // getString.
        String title = context.getString(titleRes);

        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(title)
                .build();

        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * Marked browsable, so the client asks for its children with the podcast-prefixed ID, and that
     * request goes to the episode branch of doInBackground.
     */
    private static MediaBrowserCompat.MediaItem createPodcastMenuItem(Context context, Podcast podcast) {

        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(MEDIA_ITEM_PODCAST_PREFIX + podcast.getObjectId())
                .setTitle(podcast.getTitle(context))
                .setSubtitle(podcast.getSubTitle(context))
                .setIconUri(Uri.parse(podcast.getImageURL(false)))
                .build();

        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * For example, a radio with object id 1234 at index 3 under favorites gets media ID "1234" and
     * extras holding the favorites ID and 3, while an episode at index 3 gets "podcast_episode:3".
     */
    private static MediaBrowserCompat.MediaItem createPlayableMediaItem(Context context, Playable playable, String parentId, long position) {
        Bundle extras = new Bundle();
        extras.putString(MEDIA_ITEM_EXTRA_PARENT_ID, parentId);
        extras.putLong(MEDIA_ITEM_EXTRA_QUEUE_POSITION, position);

        String id;
        if (playable instanceof PodcastEpisode) {
            id = MEDIA_ITEM_PODCAST_EPISODE_PREFIX + position;
        } else {
            id = String.valueOf(playable.getObjectId());
        }

        MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(playable.getTitle(context))
                .setSubtitle(playable.getSubTitle(context))
                // A radio without a picture has no image URL (null), which Uri.parse refuses.
                .setIconUri(playable.getImageURL(false) != null ? Uri.parse(playable.getImageURL(false)) : null)
                .setExtras(extras)
                .build();

        return new MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    // MediaItem End =========


    // Convert Helpers Begin =========

    private static List<Playable> convertUserSelectedListToPlayable(DaoSession daoSession, List<UserSelectedEntity> list) {
        // A null list gives an empty list. Entries whose resolved object is not a Playable,
        // including null, are skipped, so result indexes count only the entries kept.
        List<Playable> results = new ArrayList<>();
        if (list != null) {
            for (UserSelectedEntity entity : list) {
                UserSelectable userSelectable = entity.getObject(daoSession);
                if (userSelectable instanceof Playable) {
                    results.add((Playable) userSelectable);
                }
            }
        }
        return results;
    }

    // Convert Helpers End =========


    // Custom Action Begin =========

    private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

        @Override
        public void onPlay() {
            // Delegated to the playback service through MediaServiceCommandHelper, with the same
            // source tag used by the other commands here.
            MediaServiceCommandHelper.issuePlayCommand(AutoMediaBrowserService.this, "ANDROID_AUTO");
        }

        @Override
        public void onPlayFromSearch(@NonNull String query, @Nullable Bundle extras) {
            // An empty query reopens the last radio. Otherwise radios of the default country are
            // searched on the calling thread and the first hit is opened; nothing happens when
            // there is no default country, no match, or no running service.
            if (TextUtils.isEmpty(query)) {
                MediaServiceCommandHelper.issueOpenLastRadioCommand(AutoMediaBrowserService.this);
            } else {
                Country country = Preferences.getDefaultCountry();
                if (country != null) {
                    DaoSession daoSession = MyApplication.getInstance().getDaoSession();
                    List<Radio> list = Radio.searchForString(daoSession, query, country.getId());

                    Radio radio = null;
                    if (list != null && !list.isEmpty()) {
                        radio = list.get(0);
                    }

                    if (MediaService.sService != null && radio != null) {
                        MediaService.sService.open(radio, "ANDROID_AUTO");
                    }
                }
            }
        }

        @Override
        public void onPlayFromMediaId(final String mediaId, Bundle extras) {

            // Without extras the parent ID stays null, and getQueue then returns null. With extras
            // but no position key, Bundle.getLong returns 0.
            String parentId = null;
            if (extras != null) {
                parentId = extras.getString(MEDIA_ITEM_EXTRA_PARENT_ID, null);
            }

            mCurrentQueuePosition = -1;
            if (extras != null) {
                mCurrentQueuePosition = extras.getLong(MEDIA_ITEM_EXTRA_QUEUE_POSITION);
            }

            // The queue is rebuilt from the chosen item's parent, in the same order as the browse
            // list. Queue IDs therefore equal the positions stored in the item extras. A podcast's
            // episodes are fetched again, so the queue is built off the main thread.
            final String queueParentId = parentId;
            new AsyncTask<Void, Void, List<MediaSessionCompat.QueueItem>>() {
                @Override
                protected List<MediaSessionCompat.QueueItem> doInBackground(Void... params) {
                    return getQueue(AutoMediaBrowserService.this, queueParentId);
                }

                @Override
                protected void onPostExecute(List<MediaSessionCompat.QueueItem> queue) {
                    // The queue and position are both in place before playback starts, so later
                    // state updates compute the skip actions against the new queue.
                    mCurrentQueue = queue;

                    mMediaSession.setQueue(mCurrentQueue);
                    mMediaSession.setQueueTitle("Current Queue");

                    playFromMediaId(mediaId);
                }
            }.execute();
        }

        @Override
        public void onSkipToQueueItem(long id) {
            if (mCurrentQueue != null) {
                // Queue IDs equal positions, so the ID indexes mCurrentQueue directly; an ID at or
                // above the size is ignored.
                if (id < mCurrentQueue.size()) {
                    mCurrentQueuePosition = (int) id;
                    String mediaId = mCurrentQueue.get((int) mCurrentQueuePosition).getDescription().getMediaId();
                    playFromMediaId(mediaId);
                }
            }
        }

        @Override
        public void onSkipToNext() {
            // Advances only from a valid position that has a successor: with 5 items, positions 0
            // to 3 move forward, while 4 or -1 does nothing. These are the same bounds
            // updatePlaybackState uses for ACTION_SKIP_TO_NEXT, so the advertised action and the
            // handler agree.
            if (mCurrentQueue != null && !mCurrentQueue.isEmpty()
                    && mCurrentQueuePosition >= 0 && mCurrentQueuePosition < mCurrentQueue.size() - 1) {
                mCurrentQueuePosition++;
                String mediaId = mCurrentQueue.get((int) mCurrentQueuePosition).getDescription().getMediaId();
                playFromMediaId(mediaId);
            }
        }

        @Override
        public void onSkipToPrevious() {
            // Goes back only from position 1 or higher, matching the bounds for
            // ACTION_SKIP_TO_PREVIOUS.
            if (mCurrentQueue != null && !mCurrentQueue.isEmpty()
                    && mCurrentQueuePosition > 0 && mCurrentQueuePosition < mCurrentQueue.size()) {
                mCurrentQueuePosition--;
                String mediaId = mCurrentQueue.get((int) mCurrentQueuePosition).getDescription().getMediaId();
                playFromMediaId(mediaId);
            }
        }

        @Override
        public void onStop() {
            MediaServiceCommandHelper.issueStopCommand(AutoMediaBrowserService.this, "ANDROID_AUTO");
        }

        @Override
        public void onCustomAction(@NonNull String action, Bundle extras) {
            // Only the favorite action is handled; its string must match the custom action ID
            // built in updatePlaybackState.
            if (action != null) {
                switch (action) {

                    case "com.garlano.ituner.CUSTOM_ACTION_FAVORITE":
                        if (MediaService.sService != null) {
                            MediaService.sService.toggleCurrentPlayableAsFavorite();
                        }
                        break;

                }
            }
        }

    };

    // Custom Action End =========


    // METADATA Begin =========
    private List<MediaSessionCompat.QueueItem> getQueue(Context context, String id) {
        // Rebuilds the same list the browse branch builds for this ID, so index i is the browse
        // position and becomes the QueueItem ID. Returns null for the root, the podcast listing,
        // or an unknown or null ID. For a podcast it fetches the episodes again, which also
        // replaces the episode cache.
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        List<MediaSessionCompat.QueueItem> result = null;

        List<? extends Playable> list = null;
        if (MEDIA_FAVORITES_ID.equals(id)) {
            list = getFavorites(daoSession);
        } else if (MEDIA_RECENTS_ID.equals(id)) {
            list = getRecent(daoSession);
        } else if (MEDIA_TOPS_ID.equals(id)) {
            list = getTops(daoSession);
        } else if (MEDIA_NEAR_ME_ID.equals(id)) {
            list = getNearMe(daoSession);
        } else if (id != null && id.startsWith(MEDIA_ITEM_PODCAST_PREFIX)) {
            list = getPodcastEpisodes(id);
        }

        if (list != null) {
            result = new ArrayList<>();

            int i = 0;
            String idString;
            for (Playable item : list) {
                if (item instanceof PodcastEpisode) {
                    idString = MEDIA_ITEM_PODCAST_EPISODE_PREFIX + i;
                } else {
                    idString = String.valueOf(item.getObjectId());
                }

                MediaMetadataCompat metadata = new MediaMetadataCompat.Builder()
                        .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, idString)
                        .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, item.getImageURL(false))
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, item.getTitle(context).toString())
                        .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, item.getSubTitle(context).toString())
                        .build();

                result.add(new MediaSessionCompat.QueueItem(metadata.getDescription(), i));
                i++;
            }

        }

        return result;
    }

    private static List<Playable> getFavorites(DaoSession daoSession) {
        // Only favorites of the radio type are read, then resolved to Playable objects.
        List<UserSelectedEntity> list = UserSelectedEntity.getAll(daoSession, UserSelectedEntity.SUBTYPE_FAVORITE, new int[]{UserSelectedEntity.TYPE_RADIO});
        return convertUserSelectedListToPlayable(daoSession, list);
    }

    private static List<Playable> getRecent(DaoSession daoSession) {
        List<UserSelectedEntity> list = UserSelectedEntity.getAll(daoSession, UserSelectedEntity.SUBTYPE_RECENT, new int[]{UserSelectedEntity.TYPE_RADIO});
        return convertUserSelectedListToPlayable(daoSession, list);
    }

    private static List<Radio> getTops(DaoSession daoSession) {
        // The coordinates are passed on as read, null or not; a default country is required and at
        // most 20 radios are asked for.
        Double latitude = MytunerLocationManager.getLatitude();
        Double longitude = MytunerLocationManager.getLongitude();
        Country country = Preferences.getDefaultCountry();

        List<Radio> list = null;
        if (country != null) {
            list = Radio.getTopForNearestState(daoSession, country.getId(), latitude, longitude, 20);
        }

        return list;
    }

    private static List<Radio> getNearMe(DaoSession daoSession) {
        Double latitude = MytunerLocationManager.getLatitude();
        Double longitude = MytunerLocationManager.getLongitude();

        List<Radio> list = null;
        if (latitude != null && longitude != null) {
            list = Radio.getClosest(daoSession, latitude, longitude, 20);
        }

        return list;
    }

    private static List<Podcast> getPodcasts() {
        // Both API helpers are reached only from background task bodies in this class, since they
        // fetch on the calling thread.
        String countryCode = Preferences.getDefaultCountryCode();
        return API.getPodcasts(countryCode);
    }

    private static List<PodcastEpisode> getPodcastEpisodes(String id) {
        Podcast podcast;
        // The podcast lock is held only for the lookup, not during the fetch. An ID missing from
        // the cache, for example after the podcast listing was reloaded, gives null and leaves the
        // episode cache unchanged.
        synchronized (sPodcastCache) {
            podcast = sPodcastCache.get(id);
        }

        List<PodcastEpisode> list = null;
        if (podcast != null) {
            list = API.getPodcastEpisodes(podcast);
            if (list != null) {
                synchronized (sPodcastEpisodesCache) {
                    sPodcastEpisodesCache.clear();
                    sPodcastEpisodesCache.addAll(list);
                }
            }
        }

        return list;
    }

    // METADATA End =========


    // Helpers Begin ========

    private void playFromMediaId(String mediaId) {
        // Does nothing while the playback service is not running. For an episode, the text after
        // the first colon is parsed, so "podcast_episode:7" gives 7, and an index outside the
        // cache opens nothing. Any other ID is parsed as a long radio id; non-numeric text throws
        // NumberFormatException. The reporting flag is set before open is called.
        if (MediaService.sService != null) {
            if (mediaId.startsWith(MEDIA_ITEM_PODCAST_EPISODE_PREFIX)) {
                mQueueReportPosition = true;
                int startIndex = mediaId.indexOf(":") + 1;

                int index = Integer.parseInt(mediaId.substring(startIndex));
                synchronized (sPodcastEpisodesCache) {
                    if (index >= 0 && index < sPodcastEpisodesCache.size()) {
                        PodcastEpisode podcastEpisode = sPodcastEpisodesCache.get(index);
                        MediaService.sService.open(podcastEpisode, "ANDROID_AUTO");
                    }
                }
            } else {
                mQueueReportPosition = false;
                DaoSession daoSession = MyApplication.getInstance().getDaoSession();
                Radio radio = Radio.get(daoSession, Long.parseLong(mediaId));
                MediaService.sService.open(radio, "ANDROID_AUTO");
            }
        }
    }

    /**
     * Draws the bitmap through an SRC_ATOP colour filter, which keeps each pixel's alpha and
     * replaces its colour with the given one. Returns a new ARGB_8888 bitmap and recycles the
     * input, so the caller must not use the input afterwards.
     */
    public static Bitmap tintImage(Bitmap bitmap, int color) {
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        Bitmap bitmapResult = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapResult);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();
        return bitmapResult;
    }

    /**
     * Builds the metadata in one of three ways. When music and non-empty now-playing text exist,
     * the media ID is the music id, the title is the playable's title and the subtitle is that
     * text. With a playable alone, its own subtitle and the duration are used. With neither, only
     * the welcome title is set.
     */
    private void updatePlaybackState() {
        MediaService mediaService = MediaService.sService;

        Playable playable = null;
        Music music = null;
        String metadata = null;
        int duration = 0;

        if (mediaService != null) {
            playable = mediaService.getCurrentPlayable();
            music = mediaService.getCurrentMusic();
            metadata = mediaService.getCurrentMetadataString();
            duration = mediaService.getDuration();
        }

        MediaMetadataCompat mediaMetadata;
        if (music != null && playable != null && metadata != null && !metadata.isEmpty()) {
            mediaMetadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(music.getId()))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, music.getImageURL(false))
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, playable.getTitle(this).toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, metadata)
                    .build();

        } else if (playable != null) {
            mediaMetadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(playable.getObjectId()))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, playable.getImageURL(false))
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, playable.getTitle(this).toString())
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, playable.getSubTitle(this).toString())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                    .build();

        } else {
            mediaMetadata = new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, getString(R.string.TRANS_WELCOME))
                    .build();
        }

        mMediaSession.setMetadata(mediaMetadata);

        // The checks are made in order (stopped, paused, loading, playing) and the first true one
        // wins; with no service, or none true, the state is STATE_NONE.
        int state = PlaybackStateCompat.STATE_NONE;
        if (mediaService != null) {
            if (mediaService.isStoped()) {
                state = PlaybackStateCompat.STATE_STOPPED;
            } else if (mediaService.isPaused()) {
                state = PlaybackStateCompat.STATE_PAUSED;
            } else if (mediaService.isLoading()) {
                state = PlaybackStateCompat.STATE_BUFFERING;
            } else if (mediaService.isPlaying()) {
                state = PlaybackStateCompat.STATE_PLAYING;
            }
        }

        // The base actions are always advertised. The skip flags are added only when the position
        // has a neighbour: with 3 items, position 0 gives next only, 2 gives previous only, and -1
        // gives neither.
        long actions = PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_PLAY
                | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                | PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM;

        if (mCurrentQueue != null && !mCurrentQueue.isEmpty()
                && mCurrentQueuePosition > 0 && mCurrentQueuePosition < mCurrentQueue.size()) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }

        if (mCurrentQueue != null && !mCurrentQueue.isEmpty()
                && mCurrentQueuePosition >= 0 && mCurrentQueuePosition < mCurrentQueue.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }

        int favoritesIcon;
        // A filled star is shown when the current playable is stored as a favorite, otherwise an
        // outline star.
        if (UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(), playable)) {
            favoritesIcon = R.drawable.mytuner_vec_star_filled;
        } else {
            favoritesIcon = R.drawable.mytuner_vec_star;
        }

        // The position is -1 without a service. With speed 1.0 and the elapsedRealtime timestamp,
        // a client can extrapolate the position while playing.
        long position = -1;
        if (mediaService != null) {
            position = mediaService.getCurrentPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setState(state, position, 1.0f, SystemClock.elapsedRealtime())
                .setActions(actions);

        PlaybackStateCompat.CustomAction customAction = new PlaybackStateCompat.CustomAction.Builder(
                "com.garlano.ituner.CUSTOM_ACTION_FAVORITE",
                getString(R.string.TRANS_HOME_HEADER_FAVORITES),
                favoritesIcon).build();
        stateBuilder.addCustomAction(customAction);

        // The active queue item is published only after an episode was opened, because only then
        // is mCurrentQueuePosition set from the episode's queue ID.
        if (mQueueReportPosition) {
            stateBuilder.setActiveQueueItemId(mCurrentQueuePosition);
        }

        mMediaSession.setPlaybackState(stateBuilder.build());
    }

    // Helpers End ========


    // Broadcast Receiver Begin ============

    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action is ignored.
            final String action = intent != null ? intent.getAction() : null;

            if (action != null) {
                switch (action) {
                    // The car connection status is only logged; it changes no state.
                    case "com.google.android.gms.car.media.STATUS":
                        String status = intent.getStringExtra("media_connection_status");
                        boolean isConnectedToCar = "media_connected".equals(status);
                        Log.e(TAG, "isConnectedToCar: " + isConnectedToCar);
                        break;

                    // Every player event and user-selection update republishes the full metadata
                    // and playback state.
                    case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED":
                    case "com.garlano.mytuner.events.USER_SELECTED_UPDATE":
                        updatePlaybackState();
                        break;

                }
            }
        }

    };

    // Broadcast Receiver End ============
}
