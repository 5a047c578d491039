/*
 * Wraps one GDAOAppPodcastEvent row behind app-level names: podcast id, episode id, success, start
 * and play dates, and time played. Static helpers save one event, load all events or delete them
 * all through the session's DAO. The public constructor starts an empty event, while getAll wraps
 * each row object the DAO returns through the private constructor.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppPodcastEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one greenDAO podcast-event row. Nothing reaches the database until save() runs.
 */
public class AppPodcastEvent {

    /**
     * Every getter and setter reads or writes this one object directly, so changes stay in memory
     * until save is called.
     */
    private final GDAOAppPodcastEvent mDbAppPodcastEvent;

    public AppPodcastEvent() {
        mDbAppPodcastEvent = new GDAOAppPodcastEvent();
    }

    private AppPodcastEvent(GDAOAppPodcastEvent dbAppPodcastEvent) {
        mDbAppPodcastEvent = dbAppPodcastEvent;
    }

    public static void save(DaoSession daoSession, AppPodcastEvent event) {
        // insertOrReplace writes the wrapped row and replaces any stored row it conflicts with
        // instead of adding a second one.
        daoSession.getGDAOAppPodcastEventDao().insertOrReplace(event.mDbAppPodcastEvent);
    }

    public static void deleteAll(DaoSession daoSession) {
        daoSession.getGDAOAppPodcastEventDao().deleteAll();
    }

    public static List<AppPodcastEvent> getAll(DaoSession daoSession) {
        List<AppPodcastEvent> events = new ArrayList<>();
        // Each loaded row gets its own wrapper. An empty table gives an empty list, never null.
        for (GDAOAppPodcastEvent dbEvent : daoSession.getGDAOAppPodcastEventDao().loadAll()) {
            events.add(new AppPodcastEvent(dbEvent));
        }
        return events;
    }

    public Long getPodcastId() {
        return mDbAppPodcastEvent.getPodcast();
    }

    public Long getEpisodeId() {
        return mDbAppPodcastEvent.getEpisode();
    }

    public Boolean getSuccess() {
        return mDbAppPodcastEvent.getSuccess();
    }

    public String getStartDate() {
        return mDbAppPodcastEvent.getStart_date();
    }

    public String getPlayDate() {
        return mDbAppPodcastEvent.getPlay_date();
    }

    public Long getTimePlayed() {
        return mDbAppPodcastEvent.getTime_played();
    }

    /**
     * setPodcastId, setSuccess and setTimePlayed take primitives, which are boxed, so they cannot
     * store null. setEpisodeId takes a Long and can store null.
     */
    public void setPodcastId(long podcastId) {
        mDbAppPodcastEvent.setPodcast(podcastId);
    }

    public void setEpisodeId(Long episodeId) {
        mDbAppPodcastEvent.setEpisode(episodeId);
    }

    public void setSuccess(boolean success) {
        mDbAppPodcastEvent.setSuccess(success);
    }

    public void setStartDate(String startDate) {
        mDbAppPodcastEvent.setStart_date(startDate);
    }

    public void setPlayDate(String playDate) {
        mDbAppPodcastEvent.setPlay_date(playDate);
    }

    public void setTimePlayed(long timePlayed) {
        mDbAppPodcastEvent.setTime_played(timePlayed);
    }
}
