/*
 * Wraps one greenDAO GDAOAppPlaybackEvent row so callers can read and write a playback record
 * through camel-case getters and setters that forward to the row. A new instance starts with an
 * empty row, and nothing reaches the database until save is called with a DaoSession. The static
 * methods load every stored row as wrappers, delete a single row, or clear the whole table. The
 * wrapper keeps no state of its own, so a setter change exists only in the wrapped row until save
 * writes it.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppPlaybackEvent;

import java.util.ArrayList;
import java.util.List;

public class AppPlaybackEvent {

    /**
     * The only state of the wrapper; every accessor and save act on this one row object.
     */
    private final GDAOAppPlaybackEvent mDbAppPlaybackEvent;

    public AppPlaybackEvent() {
        mDbAppPlaybackEvent = new GDAOAppPlaybackEvent();
    }

    /**
     * Used by convertList to wrap rows already loaded from the database, so the wrapper carries
     * the stored id and values.
     */
    private AppPlaybackEvent(GDAOAppPlaybackEvent dbAppPlaybackEvent) {
        mDbAppPlaybackEvent = dbAppPlaybackEvent;
    }

    /**
     * Returns null for a null input, otherwise a new list with one wrapper per non-null row in the
     * order the DAO returned them; null entries are dropped, e.g. three rows with one null give
     * two wrappers.
     */
    private static List<AppPlaybackEvent> convertList(List<GDAOAppPlaybackEvent> dbAppPlaybackEvents) {
        List<AppPlaybackEvent> appPlaybackEvents;
        if (dbAppPlaybackEvents == null) {
            appPlaybackEvents = null;
        } else {
            appPlaybackEvents = new ArrayList<>();
            for (GDAOAppPlaybackEvent dbAppPlaybackEvent : dbAppPlaybackEvents) {
                if (dbAppPlaybackEvent != null) {
                    appPlaybackEvents.add(new AppPlaybackEvent(dbAppPlaybackEvent));
                }
            }
        }
        return appPlaybackEvents;
    }

    /**
     * Takes the greenDAO row itself rather than a wrapper; the session's generic delete chooses
     * the DAO from the entity's class.
     */
    public static void delete(DaoSession daoSession, GDAOAppPlaybackEvent source) {
        daoSession.delete(source);
    }

    public static void deleteAll(DaoSession daoSession) {
        daoSession.getGDAOAppPlaybackEventDao().deleteAll();
    }

    /**
     * loadAll applies no filter or ordering, so the whole table is read and wrapped in one list.
     */
    public static List<AppPlaybackEvent> getAll(DaoSession daoSession) {
        List<GDAOAppPlaybackEvent> dbAppPlaybackEvents = daoSession.getGDAOAppPlaybackEventDao().loadAll();
        return convertList(dbAppPlaybackEvents);
    }

    public String getEndDate() {
        return mDbAppPlaybackEvent.getEnd_date();
    }

    public String getErrorCode() {
        return mDbAppPlaybackEvent.getError_code();
    }

    public String getErrorDescription() {
        return mDbAppPlaybackEvent.getError_description();
    }

    public String getErrorDomain() {
        return mDbAppPlaybackEvent.getError_domain();
    }

    public long getId() {
        return mDbAppPlaybackEvent.getId();
    }

    public boolean getMetadata() {
        return mDbAppPlaybackEvent.getMetadata();
    }

    public String getPlayDate() {
        return mDbAppPlaybackEvent.getPlay_date();
    }

    public long getRadio() {
        return mDbAppPlaybackEvent.getRadio();
    }

    public String getStartDate() {
        return mDbAppPlaybackEvent.getStart_date();
    }

    public long getStream() {
        return mDbAppPlaybackEvent.getStream();
    }

    public String getStreamUrl() {
        return mDbAppPlaybackEvent.getStream_url();
    }

    public boolean getSuccess() {
        return mDbAppPlaybackEvent.getSuccess();
    }

    /**
     * insertOrReplace writes by primary key, so a row whose id already exists is overwritten
     * instead of duplicated; saving the same instance again after changing setters updates that
     * row.
     */
    public void save(DaoSession daoSession) {
        daoSession.getGDAOAppPlaybackEventDao().insertOrReplace(mDbAppPlaybackEvent);
    }

    public void setEndDate(String endDate) {
        mDbAppPlaybackEvent.setEnd_date(endDate);
    }

    public void setErrorCode(String errorCode) {
        mDbAppPlaybackEvent.setError_code(errorCode);
    }

    public void setErrorDescription(String errorDescription) {
        mDbAppPlaybackEvent.setError_description(errorDescription);
    }

    public void setErrorDomain(String errorDomain) {
        mDbAppPlaybackEvent.setError_domain(errorDomain);
    }

    /**
     * Setting an id by hand makes the next save replace whatever row already holds that id.
     */
    public void setId(long id) {
        mDbAppPlaybackEvent.setId(id);
    }

    public void setMetadata(boolean metadata) {
        mDbAppPlaybackEvent.setMetadata(metadata);
    }

    public void setPlayDate(String playDate) {
        mDbAppPlaybackEvent.setPlay_date(playDate);
    }

    public void setRadio(long radio) {
        mDbAppPlaybackEvent.setRadio(radio);
    }

    public void setStartDate(String startDate) {
        mDbAppPlaybackEvent.setStart_date(startDate);
    }

    public void setStream(long stream) {
        mDbAppPlaybackEvent.setStream(stream);
    }

    public void setStreamUrl(String streamURL) {
        mDbAppPlaybackEvent.setStream_url(streamURL);
    }

    public void setSuccess(boolean success) {
        mDbAppPlaybackEvent.setSuccess(success);
    }
}
