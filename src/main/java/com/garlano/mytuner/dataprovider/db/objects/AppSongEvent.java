/*
 * Records which song was heard on which radio, storing the start and end dates as server-formatted
 * strings in a greenDAO GDAOAppSongEvent table. Rows are written only by report, which measures
 * how long the song played up to the moment of the call and decides whether the listen still
 * counts as zapping. Both constructors are private, so outside code gets instances only from
 * getAll, and deleteAll clears the table. The getters and setters forward to the wrapped row, and
 * no method in this class writes setter changes back to the database.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppSongEvent;
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AppSongEvent {

    /**
     * Backing row that every getter and setter forwards to.
     */
    private GDAOAppSongEvent mDbAppSongEvent;

    private AppSongEvent() {
        mDbAppSongEvent = new GDAOAppSongEvent();
    }

    private AppSongEvent(GDAOAppSongEvent dbAppSongEvent) {
        mDbAppSongEvent = dbAppSongEvent;
    }

    /**
     * Returns null for a null input, otherwise one wrapper per non-null row in DAO order; null
     * entries are skipped.
     */
    private static List<AppSongEvent> convertList(List<GDAOAppSongEvent> dbAppSongEvents) {
        List<AppSongEvent> appSongEvents;
        if (dbAppSongEvents == null) {
            appSongEvents = null;
        } else {
            appSongEvents = new ArrayList<>();
            for (GDAOAppSongEvent dbAppSongEvent : dbAppSongEvents) {
                if (dbAppSongEvent != null) {
                    appSongEvents.add(new AppSongEvent(dbAppSongEvent));
                }
            }
        }
        return appSongEvents;
    }

    public static void deleteAll(DaoSession daoSession) {
        daoSession.getGDAOAppSongEventDao().deleteAll();
    }

    public static List<AppSongEvent> getAll(DaoSession daoSession) {
        List<GDAOAppSongEvent> dbAppSongEvents = daoSession.getGDAOAppSongEventDao().loadAll();
        return convertList(dbAppSongEvents);
    }

    public static void report(DaoSession daoSession, long radioID, long songID, String metadata,
                              boolean wasZapping, Date playStartDate) {

        // Nothing is stored when the metadata is null or empty or the start date is missing, so
        // such calls return without any effect.
        if (metadata != null && !metadata.isEmpty() && playStartDate != null) {
            // The end date is the moment report runs, so the stored span always ends at the call.
            final Date playEndDate = DateTimeHelpers.getCurrentDate();
            long durationMillis = playEndDate.getTime() - playStartDate.getTime();
            // toSeconds truncates, e.g. 15,900 ms becomes 15 s and still passes the zapping test;
            // a start date later than now yields a negative duration, which passes as well.
            long durationSeconds = TimeUnit.MILLISECONDS.toSeconds(durationMillis);

            // The caller's zapping flag survives only for plays of at most 15 seconds: true with
            // 12 s stays true, true with 40 s becomes false, and false never turns true.
            wasZapping = wasZapping && durationSeconds <= 15;

            GDAOAppSongEvent dbAppSongEvent = new GDAOAppSongEvent();
            dbAppSongEvent.setRadio(radioID);
            dbAppSongEvent.setSong(songID);
            dbAppSongEvent.setMetadata(metadata);
            dbAppSongEvent.setWas_zapping(wasZapping);
            dbAppSongEvent.setStart_date(DateTimeHelpers.formatDateToServer(playStartDate));
            dbAppSongEvent.setEnd_date(DateTimeHelpers.formatDateToServer(playEndDate));
            // insert rather than insertOrReplace, so each report adds a new row.
            daoSession.getGDAOAppSongEventDao().insert(dbAppSongEvent);
        }
    }

    public String getEndDate() {
        return mDbAppSongEvent.getEnd_date();
    }

    public long getId() {
        return mDbAppSongEvent.getId();
    }

    public String getMetadata() {
        return mDbAppSongEvent.getMetadata();
    }

    public long getRadio() {
        return mDbAppSongEvent.getRadio();
    }

    public long getSong() {
        return mDbAppSongEvent.getSong();
    }

    public String getStartDate() {
        return mDbAppSongEvent.getStart_date();
    }

    public boolean getWasZapping() {
        return mDbAppSongEvent.getWas_zapping();
    }

    public void setEndDate(String endDate) {
        mDbAppSongEvent.setEnd_date(endDate);
    }

    public void setId(long id) {
        mDbAppSongEvent.setId(id);
    }

    public void setMetadata(String metadata) {
        mDbAppSongEvent.setMetadata(metadata);
    }

    public void setRadio(long radio) {
        mDbAppSongEvent.setRadio(radio);
    }

    public void setSong(long song) {
        mDbAppSongEvent.setSong(song);
    }

    public void setStartDate(String startDate) {
        mDbAppSongEvent.setStart_date(startDate);
    }

    public void setWasZapping(Boolean wasZapping) {
        mDbAppSongEvent.setWas_zapping(wasZapping);
    }
}
