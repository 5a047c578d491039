/*
 * Answers requests and commands that a paired watch sends over the Wearable message API, replying
 * through the Data Layer. onMessageReceived dispatches on the message path. List, image and play
 * requests each run on a new thread through one of the Runnable classes. Every sync Runnable
 * builds its own GoogleApiClient, connects with a timeout, puts a DataMap under a path beginning
 * "/mytunerwear/com.garlano.mytunerwear/", and disconnects in the put callback. Playback commands
 * go to MediaServiceCommandHelper or MediaService.sService. Error reports from the watch are
 * deserialized through a class filter and passed to Crashlytics.
 */
package com.garlano.ituner.wear;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.picasso.transformations.CircleImageTransformation;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.AppleSongsAPI;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.ResultCallbacks;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service entry point is onMessageReceived. Each static helper starts a fresh thread, so the
 * listener callback returns without waiting on a connection, the database or the network.
 */
public class WearListenerService extends WearableListenerService {
    private static final String TAG = WearListenerService.class.getSimpleName();

    /**
     * Passed to every blockingConnect call. If the client does not connect within this many
     * milliseconds, the Runnable returns and sends nothing.
     */
    private static final int CONNECTION_TIMEOUT_MS = 5000;
    /**
     * Pixel size passed to getImageURL for each list entry and to Picasso's resize in
     * SyncImageRunnable, so list URLs and synced images ask for the same size.
     */
    private static final int IMAGE_SIZE = 200;

    /**
     * Maps an item to the same type strings that the list DataMaps carry and that PlayItemRunnable
     * compares against. Any other subclass, or null, gives null.
     */
    private static String getItemType(final NavigationEntityItem item) {
        String itemType = null;
        if (item instanceof Radio) {
            itemType = "RADIO";
        } else if (item instanceof Podcast) {
            itemType = "PODCAST";
        } else if (item instanceof PodcastEpisode) {
            itemType = "PODCAST_EPISODE";
        } else if (item instanceof Music) {
            itemType = "SONG";
        }
        return itemType;
    }

    /**
     * The message is the raw JSON text from the watch. Parsing and playback both happen on the new
     * thread.
     */
    private static void playItem(final Context context, String message) {
        final PlayItemRunnable playItemRunnable = new PlayItemRunnable(context, message);
        Thread t = new Thread(playItemRunnable);
        t.start();
    }

    /**
     * The string passed here is the Base64-encoded URL exactly as received. SyncImageRunnable
     * decodes it.
     */
    private void syncImage(final Context context, final String imageURL) {
        SyncImageRunnable syncImageRunnable = new SyncImageRunnable(context, imageURL);
        Thread t = new Thread(syncImageRunnable);
        t.start();
    }

    private static void syncListType(final Context context, final String listType) {
        new Thread(new SyncListTypeRunnable(context, listType)).start();
    }

    /**
     * Public, so other code can push the now-playing state. The snapshot is taken from
     * MediaService.sService when the thread runs, not when this is called.
     */
    public static void syncMetadata(Context context) {
        new Thread(new SyncMetadataRunnable(context)).start();
    }

    @SuppressWarnings("WeakerAccess")
    public static class SyncListTypeRunnable implements Runnable {
        private final Context mContext;
        private final String mListType;


        public SyncListTypeRunnable(final Context context, final String listType) {
            mContext = context;
            mListType = listType;
        }

        public void run() {
            final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext)
                    .addApi(Wearable.API).build();
            // Blocks this worker thread for up to CONNECTION_TIMEOUT_MS. If the connection fails,
            // nothing is sent and no disconnect is needed.
            ConnectionResult connectionResult = googleApiClient.blockingConnect(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);

            if (!connectionResult.isSuccess()) {
                return;
            }

            DaoSession session = MyApplication.getInstance().getDaoSession();

            // Without a default country nothing is fetched or sent, and the else branch at the end
            // disconnects the client.
            Country c = Preferences.getDefaultCountry();
            final List<NavigationEntityItem> objectList = new ArrayList<>();

            if (c != null) {
                if (mListType != null) {
                    // Prefixes are checked in this order. "PODCASTS" and "PODCAST_EPISODES" differ
                    // at the eighth character, so neither branch catches the other's requests. An
                    // unknown type leaves the list empty, and a data item holding only the
                    // timestamp is still sent.
                    if (mListType.startsWith("FAVORITES")) {
                        // Only favorites of radio or podcast type are included. getObject resolves
                        // each selection to its entity, and the order follows what getAll returns.
                        List<UserSelectedEntity> sel = UserSelectedEntity.getAll(session, UserSelectedEntity.SUBTYPE_FAVORITE, new int[]{UserSelectedEntity.TYPE_RADIO, UserSelectedEntity.TYPE_PODCAST});

                        if (sel != null) {
                            for (UserSelectedEntity e : sel) {
                                objectList.add(e.getObject(session));
                            }
                        }
                    } else if (mListType.startsWith("TOP_STATIONS")) {
                        Double latitude = MytunerLocationManager.getLatitude();
                        Double longitude = MytunerLocationManager.getLongitude();
                        // Picks top radios for the default country's id near the position reported
                        // by MytunerLocationManager.
                        List<Radio> list = Radio.getTopForNearestState(session, c.getId(), latitude, longitude, 15);
                        if (list != null) {
                            objectList.addAll(list);
                        }
                    } else if (mListType.startsWith("PODCASTS")) {
                        List<Podcast> list = API.getPodcasts(c.getCode());
                        if (list != null) {
                            objectList.addAll(list);
                        }
                    } else if (mListType.startsWith("PODCAST_EPISODES")) {
                        try {
                            // The podcast id follows a colon. For example, "PODCAST_EPISODES:42"
                            // splits into ["PODCAST_EPISODES","42"], giving 42. Without a colon
                            // podcastId is null, Long.parseLong(null) throws
                            // NumberFormatException, and the catch below leaves the list empty.
                            String[] param = mListType.split(":");
                            String podcastId = param.length > 1 ? param[1] : null;
                            List<PodcastEpisode> list = API.getPodcastEpisodes(Podcast.get(session, Long.parseLong(podcastId)));
                            if (list != null) {
                                objectList.addAll(list);
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    } else if (mListType.startsWith("TOP_SONGS")) {
                        List<Music> list = AppleSongsAPI.getCharts(c.getCode(), 15L);
                        if (list != null) {
                            objectList.addAll(list);
                        }
                    }
                }

                // The whole list type string goes into the path. So "PODCAST_EPISODES:42" and
                // "PODCAST_EPISODES:43" are separate data items, and a repeated request overwrites
                // the item at its path.
                final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create(String.format(Locale.US, "/mytunerwear/com.garlano.mytunerwear/DATA/%s/", mListType));
                DataMap dataMap = putDataMapRequest.getDataMap();
                // The fresh timestamp makes each put differ from the stored item. The Data Layer
                // only reports changed items, so this lets the watch be notified even when the
                // list itself is identical.
                dataMap.putLong("com.garlano.mytunerwear.extra.list.timestamp", System.currentTimeMillis());

                // The index i is stored as "ord" so the watch can rebuild the list order, because
                // the entries are keyed by string and not by position.
                for (int i = 0; i < objectList.size(); i++) {
                    final NavigationEntityItem obj = objectList.get(i);
                    if (obj instanceof Radio) {
                        Radio o = (Radio) obj;
                        DataMap objectDataMap = new DataMap();
                        objectDataMap.putLong("com.garlano.mytunerwear.extra.object.id", o.getId());
                        objectDataMap.putInt("com.garlano.mytunerwear.extra.object.ord", i);
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.type", "RADIO");
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.title", o.getTitle(mContext).toString());
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.subtitle", o.getSubTitle(mContext).toString());
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.image_url", obj.getImageURL(true, IMAGE_SIZE));
                        // Radios and podcasts are keyed by their id, so two entries with the same
                        // id leave only the later one. Episodes and songs below are keyed by
                        // position instead.
                        dataMap.putDataMap(Long.toString(o.getId()), objectDataMap);
                    } else if (obj instanceof Podcast) {
                        Podcast o = (Podcast) obj;
                        DataMap objectDataMap = new DataMap();
                        objectDataMap.putLong("com.garlano.mytunerwear.extra.object.id", o.getId());
                        objectDataMap.putInt("com.garlano.mytunerwear.extra.object.ord", i);
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.type", "PODCAST");
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.title", o.getTitle(mContext).toString());
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.subtitle", o.getSubTitle(mContext).toString());
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.image_url", obj.getImageURL(true, IMAGE_SIZE));
                        dataMap.putDataMap(Long.toString(o.getId()), objectDataMap);
                    } else if (obj instanceof PodcastEpisode) {
                        PodcastEpisode o = (PodcastEpisode) obj;
                        DataMap objectDataMap = new DataMap();
                        objectDataMap.putLong("com.garlano.mytunerwear.extra.object.id", o.getId());
                        objectDataMap.putInt("com.garlano.mytunerwear.extra.object.ord", i);
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.type", "PODCAST_EPISODE");
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.title", o.getTitle(mContext).toString());
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.subtitle", o.getSubTitle(mContext).toString());
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.image_url", obj.getImageURL(true, IMAGE_SIZE));
                        // Carries the parent podcast id. PlayItemRunnable reads a podcast_id field
                        // to reload that podcast's episodes and find the chosen one.
                        objectDataMap.putLong("com.garlano.mytunerwear.extra.object.podcast_id", o.getPodcast().getId());
                        dataMap.putDataMap(Long.toString(i), objectDataMap);
                    } else if (obj instanceof Music) {
                        Music o = (Music) obj;
                        DataMap objectDataMap = new DataMap();
                        objectDataMap.putLong("com.garlano.mytunerwear.extra.object.id", o.getId());
                        objectDataMap.putInt("com.garlano.mytunerwear.extra.object.ord", i);
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.type", "SONG");
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.title", o.getTitle(mContext).toString());
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.subtitle", o.getSubTitle(mContext).toString());
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.image_url", obj.getImageURL(true, IMAGE_SIZE));
                        // The country code is needed later by AppleSongsAPI.getSongInfo when the
                        // watch asks to play this song.
                        objectDataMap.putString("com.garlano.mytunerwear.extra.object.country_code", o.getCountryCode());
                        dataMap.putDataMap(Long.toString(i), objectDataMap);
                    }
                }

                final PutDataRequest request = putDataMapRequest.asPutDataRequest();
                PendingResult<DataApi.DataItemResult> pendingResult
                        = Wearable.DataApi.putDataItem(googleApiClient, request);
                // Both outcomes disconnect, so the client stays connected until the put has
                // finished, whatever the result.
                pendingResult.setResultCallback(new ResultCallbacks<DataApi.DataItemResult>() {
                    @Override
                    public void onSuccess(DataApi.DataItemResult dataItemResult) {
                        Log.e(TAG, "Successfully sent list for type " + mListType);
                        googleApiClient.disconnect();
                    }

                    @Override
                    public void onFailure(Status status) {
                        Log.e(TAG, "Failed to send list for type " + mListType);
                        googleApiClient.disconnect();
                    }
                });
            } else {
                googleApiClient.disconnect();
            }
        }
    }

    /**
     * Plays one item chosen on the watch. The message is JSON with "id" and "type", plus
     * "country_code" for songs and "podcast_id" for episodes. A missing id or type makes getLong
     * or getString throw JSONException, which is caught and only printed. A missing optional field
     * becomes "" or 0.
     */
    private static class PlayItemRunnable implements Runnable {
        private final Context mContext;
        private final String mMessage;

        public PlayItemRunnable(Context context, String message) {
            mContext = context;
            mMessage = message;
        }

        public void run() {
            try {
                JSONObject jsonObject = new JSONObject(mMessage);
                long id = jsonObject.getLong("id");
                String type = jsonObject.getString("type");
                String countryCode = jsonObject.optString("country_code");
                long podcastId = jsonObject.optLong("podcast_id");

                // Radios are started through an intent command using only the id. Episodes and
                // songs first start the service and then open the item directly on
                // MediaService.sService.
                if ("RADIO".equals(type)) {
                    MediaServiceCommandHelper.issueStartRadioFromIntentCommand(mContext, id);
                } else if ("PODCAST_EPISODE".equals(type)) {
                    // The item is opened only if MediaService.sService is non-null when it is
                    // checked below. Otherwise this branch has no effect beyond starting the
                    // service.
                    MediaServiceCommandHelper.startService(mContext);
                    Podcast p = Podcast.get(MyApplication.getInstance().getDaoSession(), podcastId);
                    List<PodcastEpisode> list = null;
                    if (p != null) {
                        // Episodes are fetched again from the API, and the first one whose id
                        // equals the requested id is opened. For example, with id 7, the loop
                        // stops at the first episode with id 7. No match opens nothing.
                        list = API.getPodcastEpisodes(p);
                    }

                    if (list != null) {
                        if (MediaService.sService != null) {
                            for (PodcastEpisode pod : list) {
                                if (pod.getId() == id) {
                                    MediaService.sService.open(pod, "ANDROID_WEAR");
                                    break;
                                }
                            }
                        }
                    }
                } else if ("SONG".equals(type)) {
                    MediaServiceCommandHelper.startService(mContext);
                    // Looks the song up by id and the country code sent in the message. A missing
                    // country_code is passed as "".
                    Music m = AppleSongsAPI.getSongInfo(id, countryCode);
                    if (m != null) {
                        if (MediaService.sService != null) {
                            //noinspection unchecked
                            MediaService.sService.open(m, "ANDROID_WEAR");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one image for the watch, draws it as a 200 by 200 circle, and sends it as an Asset.
     * The message is a Base64-encoded URL. The encoded form is kept as the path key, so the watch
     * can match the reply to its request.
     */
    private static class SyncImageRunnable implements Runnable {
        private final Context mContext;
        private final String mUrlBase64;

        public SyncImageRunnable(Context context, String message) {
            mContext = context;
            mUrlBase64 = message;
        }

        public void run() {
            final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext).addApi(Wearable.API).build();
            ConnectionResult connectionResult = googleApiClient.blockingConnect(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);

            if (!connectionResult.isSuccess()) {
                return;
            }

            try {
                // Flag 0 is Base64.DEFAULT. The decoded bytes are read as UTF-8 to get the URL.
                byte[] b = Base64.decode(mUrlBase64, 0);
                String url = new String(b, "UTF-8");
                // Picasso's get() loads on this thread and throws IOException on failure, which
                // lands in the catch below. The image is scaled to fit inside 200 by 200 and then
                // passed through CircleImageTransformation.
                Bitmap bitmap = Picasso.with(mContext).load(url).resize(IMAGE_SIZE, IMAGE_SIZE).centerInside().transform(new CircleImageTransformation()).get();
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

                // The quality argument is ignored for PNG. The bitmap is recycled once its bytes
                // are in the stream, because only the byte array is sent.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                bitmap.recycle();

                // Create an Asset from the bitmap byte array
                final Asset asset = Asset.createFromBytes(byteStream.toByteArray());

                final PutDataMapRequest putDataMapRequest = PutDataMapRequest
                        .create(String.format(Locale.US, "/mytunerwear/com.garlano.mytunerwear/IMAGES/%s/", mUrlBase64));
                DataMap dataMap = putDataMapRequest.getDataMap();
                dataMap.putAsset("com.garlano.mytunerwear.extra.image.asset", asset);
                // Same timestamp key as the list items, so a repeated request still changes the
                // data item and reaches the watch.
                dataMap.putLong("com.garlano.mytunerwear.extra.list.timestamp", System.currentTimeMillis());

                PutDataRequest request = putDataMapRequest.asPutDataRequest();

                PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(googleApiClient, request);
                pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                    @Override
                    public void onResult(DataApi.DataItemResult putDataItemResult) {
                        if (putDataItemResult.getStatus().isSuccess()) {
                            Log.e(TAG, "syncMetadata() success - " + putDataItemResult.getStatus().getStatusCode() + " - " + putDataItemResult.getStatus().getStatusMessage());
                        } else {
                            Log.e(TAG, "syncMetadata() error - " + putDataItemResult.getStatus().getStatusCode() + " - " + putDataItemResult.getStatus().getStatusMessage());
                        }
                        // The client is disconnected only after the put result arrives, for both
                        // success and failure.
                        googleApiClient.disconnect();
                    }
                });

            } catch (IOException e) {
                // Covers a failed image load and the UTF-8 decoding. No callback was registered on
                // this path, so the client must be disconnected here.
                e.printStackTrace();
                googleApiClient.disconnect();
            }
        }
    }

    /**
     * Sends the current playback state (image, player state, favorite flag, title and subtitle) to
     * one fixed path that the watch reads.
     */
    private static class SyncMetadataRunnable implements Runnable {
        private final Context mContext;

        SyncMetadataRunnable(Context context) {
            mContext = context;
        }

        public void run() {
            final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext).addApi(Wearable.API).build();
            ConnectionResult connectionResult = googleApiClient.blockingConnect(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);

            if (!connectionResult.isSuccess()) {
                return;
            }

            // sService is read once into a local, so every later check and call uses the same
            // instance.
            final MediaService mediaService = MediaService.sService;
            final Playable currentPlayable = (mediaService != null) ? mediaService.getCurrentPlayable() : null;
            final Music currentMusic = (mediaService != null) ? mediaService.getCurrentMusic() : null;
            MyApplication application = MyApplication.getInstance();
            boolean isFavorite = UserSelectedEntity.isFavorite(application.getDaoSession(), currentPlayable);

            if (mediaService != null) {
                final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                final Bitmap bitmap = mediaService.getCurrentImage();
                // Metadata is only sent when there is a current bitmap that has not been recycled.
                // Otherwise control falls through to the disconnect at the end and nothing is
                // sent.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                    // Create an Asset from the bitmap byte array
                    final Asset asset = Asset.createFromBytes(byteStream.toByteArray());

                    // The path is fixed, so each send replaces the previous metadata item instead
                    // of adding a new one.
                    final PutDataMapRequest putDataMapRequest = PutDataMapRequest.create("/mytunerwear/com.garlano.mytunerwear/CURRENT_METADATA/");
                    DataMap dataMap = putDataMapRequest.getDataMap();
                    dataMap.putAsset("com.garlano.mytunerwear.extra.metadata.image", asset);
                    // The raw int state from MediaService is passed on unchanged. The watch has to
                    // read it with the same codes.
                    dataMap.putInt("com.garlano.mytunerwear.extra.metadata.playing", mediaService.getPlayerState());
                    dataMap.putBoolean("com.garlano.mytunerwear.extra.metadata.isfavorite", isFavorite);
                    if (currentPlayable != null) {
                        if (currentMusic != null) {
                            dataMap.putString("com.garlano.mytunerwear.extra.metadata.title", currentPlayable.getTitle(mContext).toString());
                            // When a song is known alongside the playable, the subtitle becomes
                            // artist and song title. For example, artist "A" with title "B" gives
                            // "A - B", and the title stays the playable's own title.
                            dataMap.putString("com.garlano.mytunerwear.extra.metadata.subtitle", currentMusic.getArtist() + " - " + currentMusic.getTitle(mContext));
                        } else {
                            dataMap.putString("com.garlano.mytunerwear.extra.metadata.title", currentPlayable.getTitle(mContext).toString());
                            dataMap.putString("com.garlano.mytunerwear.extra.metadata.subtitle", currentPlayable.getSubTitle(mContext).toString());
                        }
                    } else {
                        // Empty strings are written when nothing is playing, so the watch still
                        // finds both keys in the map.
                        dataMap.putString("com.garlano.mytunerwear.extra.metadata.title", "");
                        dataMap.putString("com.garlano.mytunerwear.extra.metadata.subtitle", "");
                    }

                    PutDataRequest request = putDataMapRequest.asPutDataRequest();

                    PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi.putDataItem(googleApiClient, request);
                    pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                        @Override
                        public void onResult(DataApi.DataItemResult putDataItemResult) {
                            if (putDataItemResult.getStatus().isSuccess()) {
                                Log.e(TAG, "syncMetadata() success - " + putDataItemResult.getStatus().getStatusCode() + " - " + putDataItemResult.getStatus().getStatusMessage());
                            } else {
                                Log.e(TAG, "syncMetadata() error - " + putDataItemResult.getStatus().getStatusCode() + " - " + putDataItemResult.getStatus().getStatusMessage());
                            }
                            googleApiClient.disconnect();
                        }
                    });
                    // Returns so the disconnect below is skipped; the put callback disconnects
                    // once the result arrives.
                    return;
                }
            }

            googleApiClient.disconnect();
        }
    }

    /**
     * Dispatches on the message path, compared without regard to case. Some paths end with a slash
     * and others do not, and each must match the watch's path exactly.
     */
    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        super.onMessageReceived(messageEvent);
        // Play and control commands use the application context from MyApplication. List and image
        // syncs pass this service's getApplicationContext.
        Context context = MyApplication.getInstance().getApplicationContext();

        if ("/mytunerwear/MESSAGE/REQUEST".equalsIgnoreCase(messageEvent.getPath())) {
            // The payload bytes are decoded with the platform default charset to get the list type
            // string.
            String listType = new String(messageEvent.getData());
            syncListType(getApplicationContext(), listType);
        } else if ("/mytunerwear/MESSAGE/IMAGE".equalsIgnoreCase(messageEvent.getPath())) {
            String imageId = new String(messageEvent.getData());
            syncImage(getApplicationContext(), imageId);
        } else if ("/mytunerwear/MESSAGE/OPENAPP/".equalsIgnoreCase(messageEvent.getPath())) {
            PackageManager pm = this.getPackageManager();
            // The launch intent for this app's own package opens the app on the phone. It is
            // started only if some activity resolves it.
            Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());

            if (launchIntent.resolveActivity(pm) != null) {
                this.startActivity(launchIntent);
            }
        } else if ("/mytunerwear/MESSAGE/PLAYITEM/".equalsIgnoreCase(messageEvent.getPath())) {
            String message = new String(messageEvent.getData());
            playItem(context, message);
        } else if ("/mytunerwear/MESSAGE/STARTPLAYING/".equalsIgnoreCase(messageEvent.getPath())) {
            MediaServiceCommandHelper.issuePlayCommand(context, "ANDROID_WEAR");
        } else if ("/mytunerwear/MESSAGE/STOPPLAYING/".equalsIgnoreCase(messageEvent.getPath())) {
            MediaServiceCommandHelper.issueStopCommand(context, "ANDROID_WEAR");
        } else if ("/mytunerwear/MESSAGE/TOGGLEFAVORITE/".equalsIgnoreCase(messageEvent.getPath())) {
            MediaServiceCommandHelper.issueToggleFavoriteCommand(context);
        } else if ("/mytunerwear/MESSAGE/ERROR/".equalsIgnoreCase(messageEvent.getPath())) {
            // The payload is a DataMap whose "exception" entry holds a Java-serialized Throwable,
            // alongside device build fields used as Crashlytics keys.
            DataMap dataMap = DataMap.fromByteArray(messageEvent.getData());
            ByteArrayInputStream stream = new ByteArrayInputStream(dataMap.getByteArray("exception"));
            ObjectInputStream oIn;
            try {
                oIn = new ObjectInputStream(stream) {
                    // Only an exception and the parts it is made of are read from the watch.
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        // The class is loaded first and then checked against the allowed kinds.
                        // Anything else, such as a serialized HashMap in the stream, throws
                        // InvalidClassException. That is an IOException, so the catch below drops
                        // the whole report.
                        Class<?> type = super.resolveClass(desc);
                        if (Throwable.class.isAssignableFrom(type) || type == StackTraceElement.class
                                || type == StackTraceElement[].class || type == ArrayList.class
                                || type == Collections.emptyList().getClass()) {
                            return type;
                        }
                        throw new InvalidClassException(desc.getName(), "not part of an exception");
                    }
                };
                Throwable ex = (Throwable) oIn.readObject();
                // The keys are set before logException so they are attached to this report.
                Crashlytics.setBool("wear_exception", true);
                Crashlytics.setString("board", dataMap.getString("board"));
                Crashlytics.setString("fingerprint", dataMap.getString("fingerprint"));
                Crashlytics.setString("model", dataMap.getString("model"));
                Crashlytics.setString("manufacturer", dataMap.getString("manufacturer"));
                Crashlytics.setString("product", dataMap.getString("product"));
                Crashlytics.logException(ex);
            } catch (IOException | ClassNotFoundException e) {
                // A malformed stream or a rejected or unknown class is only printed, and nothing
                // is sent to Crashlytics.
                e.printStackTrace();
            }
        }
    }
}
