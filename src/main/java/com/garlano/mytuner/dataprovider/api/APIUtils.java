/*
 * Bridges server data and the local database in both directions. addAllToFavorites replays a
 * downloaded favorites list into local favorites and badge settings, fetching songs and podcasts
 * in background tasks first. The getAll*Events methods read stored events from a DaoSession and
 * flatten them into key/value maps for upload. createElementJSON builds the map that identifies
 * one selected item, and getCompletedTasks reports which badge settings are on.
 */
package com.garlano.mytuner.dataprovider.api;

import android.content.Context;
import android.os.AsyncTask;

import com.garlano.mytuner.dataprovider.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.AppPlaybackEvent;
import com.garlano.mytuner.dataprovider.db.objects.AppPodcastEvent;
import com.garlano.mytuner.dataprovider.db.objects.AppSongEvent;
import com.garlano.mytuner.dataprovider.db.objects.AppUsageEvent;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class APIUtils {

    /**
     * String resource ids for every badge. Each id is passed as the boolean setting key, and its
     * resolved text is the badge name that is matched on restore and reported back, so a badge
     * added here becomes both restorable and reportable.
     */
    private static final Integer[] BADGES = new Integer[]{
            R.string.badge_alarm,
            R.string.badge_favs,
            R.string.badge_location,
            R.string.badge_login,
            R.string.badge_one_hour,
            R.string.badge_podcast,
            R.string.badge_search,
            R.string.badge_share,
            R.string.badge_song
    };

    /**
     * Dispatches each element by the first nonzero id in the order music, podcast, radio, bundled
     * music, then falls back to an achievement name, so an element carrying several ids is stored
     * once, under the earliest kind. Music and podcast favorites are saved later on the main
     * thread after their background lookups, so this returns before they exist. A null collection
     * does nothing.
     */
    public static void addAllToFavorites(final Context context, final DaoSession session, Collection<APIResponse.FavoritesElement> favorites) {

        if (favorites != null) {
            for (final APIResponse.FavoritesElement element : favorites) {
                // Exceptions are swallowed per element, so one malformed favorite doesn't stop the
                // rest; this covers only the synchronous work, not the later task callbacks.
                try {
                    if (element.mMusicId != 0) {
                        addMusicsToFavorites(context, session, element);

                    } else if (element.mPodcastId != 0) {
                        addPodcastsToFavorites(context, session, element);

                    } else if (element.mRadioId != 0) {
                        addRadiosToFavorites(context, session, element);


                    } else if (element.mBundledMusicId != 0) {
                        addBundledMusicsToFavorites(context, session, element);

                    } else if (element.mAchievement != null) {
                        // Compares the achievement text with each badge's localized string; a
                        // match turns that badge's setting on, and unknown names are ignored.
                        for (int key : BADGES) {
                            if (element.mAchievement.equals(context.getString(key))) {
                                PreferencesHelpers.setBooleanSetting(context, key, true);
                            }
                        }
                    }

                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void addBundledMusicsToFavorites(Context context, DaoSession session, APIResponse.FavoritesElement element) {
        // Stored straight from the id with no lookup, as a bundled-music favorite keeping the
        // server timestamp.
        UserSelectedEntity.create(context, session, element.mBundledMusicId, UserSelectedEntity.TYPE_BUNDLED_MUSIC, UserSelectedEntity.SUBTYPE_FAVORITE, element.mTimestamp);
    }

    /**
     * Looks the song up by its numeric id in the element's country store, using "us" when the
     * element has none. It then saves the returned Music and marks it favorite with the original
     * timestamp, while a null lookup result is dropped.
     */
    private static void addMusicsToFavorites(final Context context, final DaoSession session, final APIResponse.FavoritesElement element) {
        String countryCode;
        if (element.mCountryCode != null) {
            countryCode = element.mCountryCode;
        } else {
            countryCode = "us";
        }

        //noinspection unchecked
        new GetSongInfoTask(true, countryCode, new GetSongInfoTask.MetadataRetrieverPreparedListener() {
            @Override
            public void onMetadataRetrieverPrepared(Music music) {
                if(music != null) {
                    Music.insertOrReplace(session, music);
                    UserSelectedEntity.createFavorite(context, session, music, element.mTimestamp);
                }
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, element.mMusicId + "");
    }

    /**
     * Fetches the podcast by id on the thread pool and, back on the main thread, saves it and
     * records it as a favorite with the element's timestamp.
     */
    private static void addPodcastsToFavorites(final Context context, final DaoSession session, final APIResponse.FavoritesElement element) {
        //noinspection unchecked
        new GetPodcastInfoTask(session, new GetPodcastInfoTask.PodcastRetrieverPreparedListener() {
            @Override
            public void onPodcastRetrieverPrepared(Podcast podcast) {
                Podcast.insertOrReplace(session, podcast);
                UserSelectedEntity.createFavorite(context, session, podcast, element.mTimestamp);
            }

        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, element.mPodcastId);
    }

    /**
     * Radios are resolved synchronously through the session by id rather than fetched, so the
     * radio is expected to be in the local database already.
     */
    private static void addRadiosToFavorites(Context context, DaoSession session, APIResponse.FavoritesElement element) {
        Radio radio = Radio.get(session, element.mRadioId);
        UserSelectedEntity.createFavorite(context, session, radio, element.mTimestamp);
    }

    /**
     * Builds a map from the type name to the id and adds country_code only when it is non-empty.
     * For example "pt" yields two entries, while null or "" yields just the type entry.
     */
    public static Map<String, Object> createElementJSON(int type, long id, String countryCode) {
        String typeString = UserSelectedEntity.translateTypeIntToString(type);

        Map<String, Object> elementJSON = new HashMap<>();
        elementJSON.put(typeString, id);

        if (countryCode != null && !countryCode.isEmpty()) {
            elementJSON.put("country_code", countryCode);
        }
        return elementJSON;
    }

    /**
     * Maps each stored playback event to the upload field names, sending the play date as
     * connecting_date. It returns null rather than an empty list when nothing is stored, so
     * callers must null-check.
     */
    public static List<HashMap<String, Object>> getAllPlaybackEvents(DaoSession daoSession) {
        List<AppPlaybackEvent> appPlaybackEvents = AppPlaybackEvent.getAll(daoSession);

        if(appPlaybackEvents == null || appPlaybackEvents.isEmpty()) {
            return null;

        } else {

            ArrayList<HashMap<String, Object>> events = new ArrayList<>();
            for (AppPlaybackEvent elem : appPlaybackEvents) {

                HashMap<String, Object> map = new HashMap<>();
                map.put("radio_id", elem.getRadio());
                map.put("stream_id", elem.getStream());

                map.put("success", elem.getSuccess());
                map.put("start_date", elem.getStartDate());
                map.put("end_date", elem.getEndDate());
                map.put("connecting_date", elem.getPlayDate());

                map.put("error_description", elem.getErrorDescription());
                map.put("has_metadata", elem.getMetadata());

                events.add(map);
            }

            return events;
        }
    }

    /**
     * Same flattening for podcast events, but only a null list gives null; an empty table gives an
     * empty list, unlike the playback and song variants.
     */
    public static List<HashMap<String, Object>> getAllPodcastEvents(DaoSession daoSession) {
        List<AppPodcastEvent> appPodcastEvents = AppPodcastEvent.getAll(daoSession);

        if (appPodcastEvents == null) {
            return null;

        } else {

            ArrayList<HashMap<String, Object>> events = new ArrayList<>();
            for (AppPodcastEvent elem : appPodcastEvents) {

                HashMap<String, Object> map = new HashMap<>();
                map.put("podcast_id", elem.getPodcastId());
                map.put("episode_id", elem.getEpisodeId());
                map.put("start_date", elem.getStartDate());

                map.put("connecting_date", elem.getPlayDate());
                map.put("time_played", elem.getTimePlayed());
                map.put("success", elem.getSuccess());

                events.add(map);
            }

            return events;
        }
    }

    /**
     * Flattens stored song events to upload field names; null when none exist.
     */
    public static List<HashMap<String, Object>> getAllSongEvents(DaoSession daoSession) {
        List<AppSongEvent> appSongEvents = AppSongEvent.getAll(daoSession);

        if (appSongEvents == null || appSongEvents.isEmpty()) {
            return null;

        } else {

            ArrayList<HashMap<String, Object>> events = new ArrayList<>();
            for (AppSongEvent elem : appSongEvents) {

                HashMap<String, Object> map = new HashMap<>();
                map.put("radio_id", elem.getRadio());
                map.put("song_id", elem.getSong());

                map.put("start_date", elem.getStartDate());
                map.put("end_date", elem.getEndDate());
                map.put("was_zapping", elem.getWasZapping());

                map.put("metadata", elem.getMetadata());

                events.add(map);
            }

            return events;
        }
    }

    /**
     * Merges startup and shutdown usage records sharing a session id into one map with start_date
     * and end_date. For example, records (s1, startup, "100") and (s1, not startup, "0") give
     * {start_date: "100", end_date: null}, since a date of "0" stands for no end. When a session
     * has several records of one kind, the last one read wins.
     */
    public static List<HashMap<String, Object>> getAllUsageEvents(DaoSession daoSession) {
        List<AppUsageEvent> generic_events = AppUsageEvent.getAll(daoSession);
        Map<String, HashMap<String, Object>> events_map = new HashMap<>();
        ArrayList<HashMap<String, Object>> events = new ArrayList<>();

        if (generic_events == null || generic_events.isEmpty()) {
            return null;

        } else {

            for (AppUsageEvent elem : generic_events) {

                String sessionId = elem.getSessionId();

                HashMap<String, Object> map;
                // Reusing the map already collected for the session lets a later record fill in
                // the other half of the pair.
                if (events_map.containsKey(sessionId)) {
                    map = events_map.get(sessionId);
                } else {
                    map = new HashMap<>();
                }

                if (elem.getStartup()) {
                    map.put("start_date", elem.getDate());
                } else {
                    if(elem.getDate().equals("0")) {
                        map.put("end_date", null);
                    } else {
                        map.put("end_date", elem.getDate());
                    }
                }
                events_map.put(sessionId, map);
            }

            // Sessions with only an end record are dropped, and the output order follows HashMap
            // iteration, not the stored order.
            for (HashMap<String, Object> elem : events_map.values()) {
                if (elem.containsKey("start_date")) {
                    events.add(elem);
                }
            }

            return events;
        }
    }


    /**
     * Returns the localized names of badges whose setting is true, in BADGES order, or an empty
     * list when none are set.
     */
    public static List<String> getCompletedTasks(Context context) {
        List<String> achievements = new ArrayList<>();

        for (int achievementKey : BADGES) {
            if (PreferencesHelpers.getBooleanSetting(context, achievementKey, false)) {
                achievements.add(context.getString(achievementKey));
            }
        }

        return achievements;
    }
}
