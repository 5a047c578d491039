/*
 * Talks to the app's server through a Retrofit service that init builds from the base URL. Gson
 * turns maps into JSON bodies and replies into APIResponse classes, and each call comes back as a
 * Guava future. The static state set by init (application context, base URL and service) is shared
 * by every method, so init must run before any call, including any load through sPodcastCache.
 * Blocking methods go through await, which turns any failure into null; callers then return null
 * or skip their work. updateRadios writes the catalogue into the local database in one
 * transaction, and favorite changes that fail to send are queued as pending operations for
 * syncAndImportFavorites.
 */
package com.garlano.mytuner.dataprovider.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garlano.mytuner.dataprovider.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppPlaybackEvent;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppPodcastEvent;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppSongEvent;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppUsageEvent;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenreDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOStreamDao;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.PendingOperation;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.Setting;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.adapter.guava.GuavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Client of the app's server. The base URL is the string resource "api_base_url"; the song
 * catalogue (AppleSongsAPI) is under its path "itunes/". Calls that
 * return a ListenableFuture run in the background; the others block the calling thread for up to
 * NETWORK_TIMEOUT_SECONDS and return null when the request fails.
 */
public class API {

    /**
     * Limit in seconds for every blocking wait. Both await and the podcast cache loader pass it to
     * Future.get, so a stuck request holds the calling thread at most this long before it counts
     * as failed.
     */
    private static final int NETWORK_TIMEOUT_SECONDS = 30;

    /**
     * Application context stored by init, so it outlives any activity. deviceToken, saveLocation
     * and the favorites and statistics calls read it, so all of them need init to have run.
     */
    private static Context sContext;
    /**
     * Replaced by the string resource in init; getBaseUrl returns this field, so before init it
     * reports only this default.
     */
    private static String sBaseUrl = "http://127.0.0.1:8642/";
    /**
     * Built once per init call. Every request goes through it, which is why init must come first.
     */
    private static Service sService;

    /**
     * Podcasts by id. A podcast the server does not know makes get() throw ExecutionException.
     */
    public static final LoadingCache<Long, Podcast> sPodcastCache = CacheBuilder.newBuilder().maximumSize(200)
            .build(new CacheLoader<Long, Podcast>() {
                @Override
                public Podcast load(Long id) throws Exception {
                    // Runs on the thread that calls get on the cache and blocks up to the timeout.
                    // A timeout or request failure escapes as an exception, which the cache wraps,
                    // so nothing is stored for the id.
                    APIResponse.PodcastInfo info = sService.getPodcast(id).get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    // A reply without a podcast also becomes an exception. No null is ever cached,
                    // so the next get for that id asks the server again.
                    if (info.mPodcast == null) {
                        throw new Exception("Podcast " + id + ": " + info.mErrorMessage);
                    }
                    return info.mPodcast;
                }
            });

    /**
     * Must run before any other member is used. The application context is taken first because the
     * base URL is read from its resources. The service is then built on that URL, and the podcast
     * cache is emptied so that podcasts loaded through an earlier service are fetched again.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
        sBaseUrl = sContext.getString(R.string.api_base_url);
        sService = new Retrofit.Builder()
                .baseUrl(sBaseUrl)
                .addCallAdapterFactory(GuavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(Service.class);
        sPodcastCache.invalidateAll();
    }

    public static String getBaseUrl() {
        return sBaseUrl;
    }

    // ------------------------------------------------------------------ device and user

    public static ListenableFuture<APIResponse.RegisterDevice> registerDevice(String codename, String versionName) {
        // The callback runs on whichever thread completes the future (direct executor) and saves
        // the location the server found. A failure is ignored here; the caller gets the same
        // future and sees the result or error itself.
        ListenableFuture<APIResponse.RegisterDevice> future = sService.registerDevice(body("codename", codename, "app_version", versionName));
        Futures.addCallback(future, new FutureCallback<APIResponse.RegisterDevice>() {
            @Override
            public void onSuccess(APIResponse.RegisterDevice result) {
                saveLocation(result);
            }

            @Override
            public void onFailure(Throwable t) {
            }
        }, MoreExecutors.directExecutor());
        return future;
    }

    /**
     * Each key below names a JSON field of the request body, and body pairs keys with the values
     * that follow them. Swapping two arguments in a call sends the values under the wrong keys.
     */
    public static ListenableFuture<APIResponse.Login> loginWithEmail(String email, String password, String codename, String deviceToken) {
        return sService.loginWithEmail(body("email", email, "password", password, "codename", codename, "device_token", deviceToken));
    }

    public static ListenableFuture<APIResponse.Login> registerUserWithEmail(String email, String password, String codename, String deviceToken) {
        return sService.registerUserWithEmail(body("email", email, "password", password, "codename", codename, "device_token", deviceToken));
    }

    public static ListenableFuture<APIResponse.Login> registerUserWithFacebook(String facebookId, String facebookToken, String codename, String deviceToken) {
        return sService.registerUserWithFacebook(body("facebook_id", facebookId, "facebook_token", facebookToken,
                "codename", codename, "device_token", deviceToken));
    }

    public static ListenableFuture<APIResponse.Login> registerUserWithGoogle(String googleToken, String codename, String deviceToken) {
        return sService.registerUserWithGoogle(body("google_token", googleToken, "codename", codename, "device_token", deviceToken));
    }

    public static ListenableFuture<APIResponse.BaseResponse> requestPasswordRecovery(String email, String codename) {
        return sService.requestPasswordRecovery(body("email", email, "codename", codename));
    }

    public static ListenableFuture<APIResponse.BaseResponse> recoverPassword(String email, String code, String password, String codename) {
        return sService.recoverPassword(body("email", email, "code", code, "password", password, "codename", codename));
    }

    public static ListenableFuture<APIResponse.BaseResponse> registerPushToken(String codename, String deviceToken, String pushToken) {
        return sService.registerPushToken(body("codename", codename, "device_token", deviceToken, "push_token", pushToken));
    }

    public static ListenableFuture<APIResponse.BaseResponse> suggestRadio(String deviceToken, String userToken, String codename,
                                                                          String name, String website, String streamUrl) {
        return sService.suggestRadio(body("device_token", deviceToken, "user_token", userToken, "codename", codename,
                "name", name, "website", website, "stream_url", streamUrl));
    }

    /**
     * The id list goes into the body as a JSON array.
     */
    public static ListenableFuture<APIResponse.BaseResponse> registerInvites(String codename, String deviceToken, List<String> invitationIds) {
        return sService.registerInvites(body("codename", codename, "device_token", deviceToken, "invitation_ids", invitationIds));
    }

    // ------------------------------------------------------------------ settings

    public static ListenableFuture<APIResponse.AdSettings> getAdSettings(String codename) {
        // Returns the future as it is, so unlike the blocking calls, failures reach the caller
        // through the future rather than as null.
        return sService.getAdSettings(codename);
    }

    /**
     * The home tabs for the country, or null when the request fails.
     */
    public static List<APIResponse.HomeTab> getHomeTabs(String codename, String countryCode) {
        // Null both when the request fails and when the reply has no tabs field.
        APIResponse.HomeTabs tabs = await(sService.getHomeTabs(codename, countryCode));
        return tabs != null ? tabs.mTabs : null;
    }

    // ------------------------------------------------------------------ catalogue

    /**
     * Radios (from the local database) and podcasts whose names match the query, the country's
     * first.
     */
    public static List<NavigationEntityItem> search(DaoSession session, String query, String codename, String countryCode, String locale) {
        // Blocks for the reply. A failed request or a reply without results gives null, whereas an
        // empty result list gives an empty list.
        APIResponse.SearchResults answer = await(sService.search(query, codename, countryCode, locale));
        if (answer == null || answer.mResults == null) {
            return null;
        }
        List<NavigationEntityItem> items = new ArrayList<>();
        // Keeps the server's order. An item with a radio id is looked up in the local database and
        // dropped when that radio is not stored there. An item carrying both a radio id and a
        // podcast counts as a radio, since the id is checked first, and items with neither are
        // skipped.
        for (APIResponse.HomeTabItem result : answer.mResults) {
            if (result.mRadioId != null) {
                Radio radio = Radio.get(session, result.mRadioId);
                if (radio != null) {
                    items.add(radio);
                }
            } else if (result.mPodcast != null) {
                // Caching the podcast here lets a later sPodcastCache.get for this id return
                // without a request.
                sPodcastCache.put(result.mPodcast.getId(), result.mPodcast);
                items.add(result.mPodcast);
            }
        }
        return items;
    }

    public static List<Podcast> getPodcasts(String countryCode) {
        // Null on failure; otherwise the reply's list, whose podcasts are also put in the cache by
        // id.
        return cached(await(sService.getPodcasts(countryCode)));
    }

    public static List<Podcast> getRelatedPodcasts(Long podcastId) {
        return cached(await(sService.getRelatedPodcasts(podcastId)));
    }

    public static List<Podcast> getRadioPodcasts(long radioId, String codename) {
        return cached(await(sService.getRadioPodcasts(radioId, codename)));
    }

    public static List<PodcastEpisode> getPodcastEpisodes(Podcast podcast) {
        // A null podcast gives null without any request. Each episode is then set to refer to the
        // podcast object the caller passed in.
        APIResponse.Episodes answer = podcast != null ? await(sService.getPodcastEpisodes(podcast.getId())) : null;
        if (answer == null || answer.mEpisodes == null) {
            return null;
        }
        for (PodcastEpisode episode : answer.mEpisodes) {
            episode.setPodcast(podcast);
        }
        return answer.mEpisodes;
    }

    /**
     * A song chart of the country; kind is "last-year-top", "most-played-on-radio", "new-songs" or
     * "local-artists-top".
     */
    public static List<Music> getCharts(String countryCode, String kind) {
        APIResponse.Charts answer = await(sService.getCharts(countryCode, kind));
        if (answer == null || answer.mSongs == null) {
            return null;
        }
        List<Music> songs = new ArrayList<>();
        // Each chart song becomes an unsaved Music carrying the catalogue track id. The preview
        // link is stored as the stream URL, so playing a chart song plays its preview.
        for (APIResponse.Song song : answer.mSongs) {
            Music music = new Music();
            music.setId(song.mId);
            music.setName(song.mName);
            music.setArtist(song.mArtist);
            music.setImageUrl(song.mImageUrl);
            music.setStreamUrl(song.mPreviewUrl);
            music.setCountryCode(song.mCountryCode);
            songs.add(music);
        }
        return songs;
    }

    /**
     * Stores the catalogue rows changed since serverTimestamp and the sync settings APISyncService
     * reads.
     */
    public static void updateRadios(DaoSession session, long serverTimestamp, String codename, String versionName, String locale) {
        // Seconds since the epoch. The request time is stored before the request, so it changes
        // even when the request fails; the received time below is written only with a successful
        // answer.
        long now = System.currentTimeMillis() / 1000;
        Setting.setSetting(session, Setting.SETTING_NETWORK_REQUESTS_LAST_REQUESTED, String.valueOf(now));
        APIResponse.UpdateRadios answer = await(sService.updateRadios(body("server_timestamp", serverTimestamp, "codename", codename,
                "app_version", versionName, "locale", locale, "device_token", deviceToken())));
        // On a failure or a non-zero error code, nothing is written beyond the request time, and
        // the stored server timestamp is left unchanged.
        if (answer == null || answer.mErrorCode != 0) {
            return;
        }
        SQLiteDatabase db = session.getDatabase();
        // One transaction covers every table and the settings. If any write throws, endTransaction
        // runs without setTransactionSuccessful and all of it is rolled back, so the rows and the
        // stored timestamp stay in step.
        db.beginTransaction();
        try {
            session.getGDAOCountryDao().insertOrReplaceInTx(answer.mCountries);
            session.getGDAOStateDao().insertOrReplaceInTx(answer.mStates);
            session.getGDAOCityDao().insertOrReplaceInTx(answer.mCities);
            session.getGDAOGenreDao().insertOrReplaceInTx(answer.mGenres);
            // The links of each changed radio are deleted first because insertOrReplace only adds
            // or overwrites rows, so without the delete a link the server dropped would stay.
            // Example: radio 7 had cities 1 and 2 and now lists only 1; both rows go, and the
            // insert below puts back only 1.
            for (GDAORadio radio : answer.mRadios) {
                // A changed radio comes with all its cities, genres and streams.
                session.getGDAORadioCityDao().queryBuilder().where(GDAORadioCityDao.Properties.Radio.eq(radio.getId()))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
                session.getGDAORadioGenreDao().queryBuilder().where(GDAORadioGenreDao.Properties.Radio.eq(radio.getId()))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
                session.getGDAOStreamDao().queryBuilder().where(GDAOStreamDao.Properties.Radio.eq(radio.getId()))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
            }
            // Radios are written before their cities, genres and streams, and all of these after
            // the deletes above, so the fresh links are not removed.
            session.getGDAORadioDao().insertOrReplaceInTx(answer.mRadios);
            session.getGDAORadioCityDao().insertOrReplaceInTx(answer.mRadioCities);
            session.getGDAORadioGenreDao().insertOrReplaceInTx(answer.mRadioGenres);
            session.getGDAOStreamDao().insertOrReplaceInTx(answer.mStreams);
            // The server's timestamp, not the device clock, marks how far the stored catalogue
            // reaches.
            Setting.setSetting(session, Setting.SETTING_SERVER_TIMESTAMP, String.valueOf(answer.mServerTimestamp));
            Setting.setSetting(session, Setting.SETTING_NETWORK_REQUESTS_LAST_RECEIVED, String.valueOf(now));
            // When the reply has no interval, the stored one stays.
            if (answer.mUpdateInterval != null) {
                Setting.setSetting(session, Setting.SETTING_NETWORK_REQUESTS_UPDATE_INTERVAL, String.valueOf(answer.mUpdateInterval));
            }
            // Records the locale sent with this request, committed together with the rows it
            // produced.
            Setting.setSetting(session, Setting.SETTING_CURRENT_LOCALE, locale);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Runs after the commit; it writes preferences, not the database.
        saveLocation(answer);
    }

    // ------------------------------------------------------------------ favorites and statistics

    public static void addFavorite(DaoSession session, String codename, UserSelectable item, long timestamp) {
        sendFavorite(session, PendingOperation.OPERATION_FAVS_ADD, codename, item, timestamp);
    }

    public static void removeFavorite(DaoSession session, String codename, UserSelectable item) {
        // Adds carry the caller's timestamp, while removes send none.
        sendFavorite(session, PendingOperation.OPERATION_FAVS_REMOVE, codename, item, null);
    }

    /**
     * Sends the change in the background; when it does not go through, it waits as a pending
     * operation for the next syncAndImportFavorites.
     */
    private static void sendFavorite(final DaoSession session, final int operation, String codename, UserSelectable item, Long timestamp) {
        // The element is built once and held in a final copy. That same map is sent now and is
        // queued by the callback if sending fails. A country code is included only for Music
        // items.
        final HashMap<String, Object> element = new HashMap<>(APIUtils.createElementJSON(item.getSelectedEntityType(), item.getObjectId(),
                item instanceof Music ? ((Music) item).getCountryCode() : null));
        Map<String, Object> body = body("device_token", deviceToken(), "codename", codename, "element", element, "timestamp", timestamp);
        // Any operation other than OPERATION_FAVS_ADD is sent as a removal.
        Futures.addCallback(operation == PendingOperation.OPERATION_FAVS_ADD ? sService.addFavorite(body) : sService.removeFavorite(body),
                new FutureCallback<APIResponse.BaseResponse>() {
                    @Override
                    public void onSuccess(APIResponse.BaseResponse result) {
                        // A reply with a non-zero error code is handled like a network failure, so
                        // the change is queued as well.
                        if (result.mErrorCode != 0) {
                            onFailure(null);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // Runs on the thread that completes the future and stores the operation
                        // with its element for syncAndImportFavorites.
                        PendingOperation.registerOperation(session, operation, element);
                    }
                }, MoreExecutors.directExecutor());
    }

    /**
     * Sends the pending favorite changes and adds the favorites and achievements the server holds
     * for this device or its user.
     */
    public static void syncAndImportFavorites(DaoSession session, String codename) {
        // Each pending change becomes one action and element pair, and all of them go to the
        // server in a single request with the device token.
        List<PendingOperation> pending = PendingOperation.getAll(session);
        List<Map<String, Object>> operations = new ArrayList<>();
        for (PendingOperation operation : pending) {
            operations.add(body("action", operation.getAction(), "element", operation.getElement()));
        }
        APIResponse.Favorites answer = await(sService.syncFavorites(body("device_token", deviceToken(), "codename", codename,
                "operations", operations)));
        // On a failure, the operations read above are handed back to saveAll so they stay for the
        // next call, and nothing is imported.
        if (answer == null || answer.mErrorCode != 0) {
            PendingOperation.saveAll(session, pending);
            return;
        }
        // The server's favorites and achievements are added locally only after a successful reply.
        APIUtils.addAllToFavorites(sContext, session, answer.mFavorites);
    }

    /**
     * Sends the recorded playback, podcast, song and usage events and the reached achievements;
     * the events are deleted once the server has them. Those recorded while the request waits are
     * kept for the next one.
     */
    public static void sendStatistics(DaoSession session, String codename, String versionName, String deviceToken, String userToken) {
        // The event rows are loaded before the request so that only these rows are deleted after
        // it. Rows added while the request waits are not in these lists and survive until the next
        // send.
        List<GDAOAppPlaybackEvent> playback = session.getGDAOAppPlaybackEventDao().loadAll();
        List<GDAOAppPodcastEvent> podcast = session.getGDAOAppPodcastEventDao().loadAll();
        List<GDAOAppSongEvent> song = session.getGDAOAppSongEventDao().loadAll();
        List<GDAOAppUsageEvent> usage = session.getGDAOAppUsageEventDao().loadAll();
        APIResponse.BaseResponse answer = await(sService.sendStatistics(body("codename", codename, "app_version", versionName,
                "device_token", deviceToken, "user_token", userToken,
                "playback", APIUtils.getAllPlaybackEvents(session), "podcast", APIUtils.getAllPodcastEvents(session),
                "song", APIUtils.getAllSongEvents(session), "usage", APIUtils.getAllUsageEvents(session),
                "achievements", APIUtils.getCompletedTasks(sContext))));
        // Any failure or error code leaves all events in place to be sent again.
        if (answer != null && answer.mErrorCode == 0) {
            session.getGDAOAppPlaybackEventDao().deleteInTx(playback);
            session.getGDAOAppPodcastEventDao().deleteInTx(podcast);
            session.getGDAOAppSongEventDao().deleteInTx(song);
            session.getGDAOAppUsageEventDao().deleteInTx(usage);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static <T> T await(ListenableFuture<T> future) {
        // Blocks the calling thread for at most the timeout. A timeout, an interruption, or an
        // HTTP or parsing error each ends as a printed stack trace and null, so callers can tell a
        // failure only by the null.
        try {
            return future.get(NETWORK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each podcast replaces any cached one with the same id, and the list returned is the reply's
     * own.
     */
    private static List<Podcast> cached(APIResponse.Podcasts answer) {
        if (answer == null || answer.mPodcasts == null) {
            return null;
        }
        for (Podcast podcast : answer.mPodcasts) {
            sPodcastCache.put(podcast.getId(), podcast);
        }
        return answer.mPodcasts;
    }

    /**
     * Takes alternating keys and values: body("a", 1, "b", null) gives {a=1, b=null}. Keys must be
     * strings at even positions, and a repeated key keeps its last value.
     */
    private static Map<String, Object> body(Object... keysAndValues) {
        Map<String, Object> body = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            body.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return body;
    }

    /**
     * Null when the preference holds no device token yet.
     */
    private static String deviceToken() {
        return PreferencesHelpers.getStringSetting(sContext, R.string.pref_key_other_device_token, null);
    }

    /**
     * The location from the caller's address, used where the device gives none.
     */
    private static void saveLocation(APIResponse.Located answer) {
        // Both coordinates must be present; otherwise the stored ones are left as they were. They
        // are kept in preferences as strings.
        if (answer != null && answer.mLatitude != null && answer.mLongitude != null) {
            PreferencesHelpers.setStringSetting(sContext, R.string.pref_key_location_ip_latitude, String.valueOf(answer.mLatitude));
            PreferencesHelpers.setStringSetting(sContext, R.string.pref_key_location_ip_longitude, String.valueOf(answer.mLongitude));
        }
    }

    /**
     * Retrofit builds the implementation of this interface in init. Paths are relative to the base
     * URL: GET calls send query parameters, POST calls send the map as a JSON body through Gson,
     * and each reply comes back as a Guava future.
     */
    private interface Service {
        @POST("api/register_device")
        ListenableFuture<APIResponse.RegisterDevice> registerDevice(@Body Map<String, Object> body);

        @POST("api/login_email")
        ListenableFuture<APIResponse.Login> loginWithEmail(@Body Map<String, Object> body);

        @POST("api/register_email")
        ListenableFuture<APIResponse.Login> registerUserWithEmail(@Body Map<String, Object> body);

        @POST("api/register_facebook")
        ListenableFuture<APIResponse.Login> registerUserWithFacebook(@Body Map<String, Object> body);

        @POST("api/register_google")
        ListenableFuture<APIResponse.Login> registerUserWithGoogle(@Body Map<String, Object> body);

        @POST("api/request_password_recovery")
        ListenableFuture<APIResponse.BaseResponse> requestPasswordRecovery(@Body Map<String, Object> body);

        @POST("api/recover_password")
        ListenableFuture<APIResponse.BaseResponse> recoverPassword(@Body Map<String, Object> body);

        @POST("api/register_push_token")
        ListenableFuture<APIResponse.BaseResponse> registerPushToken(@Body Map<String, Object> body);

        @POST("api/suggest_radio")
        ListenableFuture<APIResponse.BaseResponse> suggestRadio(@Body Map<String, Object> body);

        @POST("api/register_invites")
        ListenableFuture<APIResponse.BaseResponse> registerInvites(@Body Map<String, Object> body);

        @GET("api/ad_settings")
        ListenableFuture<APIResponse.AdSettings> getAdSettings(@Query("codename") String codename);

        @GET("api/home_tabs")
        ListenableFuture<APIResponse.HomeTabs> getHomeTabs(@Query("codename") String codename, @Query("country_code") String countryCode);

        @GET("api/search")
        ListenableFuture<APIResponse.SearchResults> search(@Query("query") String query, @Query("codename") String codename,
                                                           @Query("country_code") String countryCode, @Query("locale") String locale);

        @GET("api/podcasts")
        ListenableFuture<APIResponse.Podcasts> getPodcasts(@Query("country_code") String countryCode);

        @GET("api/podcast")
        ListenableFuture<APIResponse.PodcastInfo> getPodcast(@Query("podcast_id") Long podcastId);

        @GET("api/podcast_episodes")
        ListenableFuture<APIResponse.Episodes> getPodcastEpisodes(@Query("podcast_id") Long podcastId);

        @GET("api/related_podcasts")
        ListenableFuture<APIResponse.Podcasts> getRelatedPodcasts(@Query("podcast_id") Long podcastId);

        @GET("api/radio_podcasts")
        ListenableFuture<APIResponse.Podcasts> getRadioPodcasts(@Query("radio_id") long radioId, @Query("codename") String codename);

        @GET("api/charts")
        ListenableFuture<APIResponse.Charts> getCharts(@Query("country_code") String countryCode, @Query("kind") String kind);

        @POST("api/update_radios")
        ListenableFuture<APIResponse.UpdateRadios> updateRadios(@Body Map<String, Object> body);

        @POST("api/add_favorite")
        ListenableFuture<APIResponse.BaseResponse> addFavorite(@Body Map<String, Object> body);

        @POST("api/remove_favorite")
        ListenableFuture<APIResponse.BaseResponse> removeFavorite(@Body Map<String, Object> body);

        @POST("api/sync_favorites")
        ListenableFuture<APIResponse.Favorites> syncFavorites(@Body Map<String, Object> body);

        @POST("api/statistics")
        ListenableFuture<APIResponse.BaseResponse> sendStatistics(@Body Map<String, Object> body);
    }
}
