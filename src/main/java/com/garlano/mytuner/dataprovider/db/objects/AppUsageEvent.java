/*
 * Stores app session start and end markers as greenDAO GDAOAppUsageEvent rows, each holding a
 * session id, a server-formatted date string and a startup flag that tells a start from an end.
 * The two static create methods build and insert a row directly, without going through a wrapper.
 * getAll wraps every stored row for reading and deleteAll clears the table. Instances forward
 * their getters and setters to the wrapped row, but no method here saves a wrapper's changes.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOAppUsageEvent;
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppUsageEvent {

    /**
     * Backing row for this wrapper; all getters and setters read or write it.
     */
    private final GDAOAppUsageEvent mDbAppUsageEvent;

    public AppUsageEvent() {
        mDbAppUsageEvent = new GDAOAppUsageEvent();
    }

    private AppUsageEvent(GDAOAppUsageEvent dbAppUsageEvent) {
        mDbAppUsageEvent = dbAppUsageEvent;
    }

    /**
     * Returns null for a null input, otherwise one wrapper per non-null row in DAO order; null
     * rows are left out.
     */
    private static List<AppUsageEvent> convertList(List<GDAOAppUsageEvent> dbAppUsageEvents) {
        List<AppUsageEvent> appUsageEvents;
        if (dbAppUsageEvents == null) {
            appUsageEvents = null;
        } else {
            appUsageEvents = new ArrayList<>();
            for (GDAOAppUsageEvent dbAppUsageEvent : dbAppUsageEvents) {
                if (dbAppUsageEvent != null) {
                    appUsageEvents.add(new AppUsageEvent(dbAppUsageEvent));
                }
            }
        }
        return appUsageEvents;
    }

    /**
     * Inserts a row with startup false for the given session id; the shared id is the only field
     * tying it to that session's startup row.
     */
    public static void createSessionEndEvent(DaoSession session, String sessionID, Date date) {
        GDAOAppUsageEvent dbAppUsageEvent = new GDAOAppUsageEvent();
        dbAppUsageEvent.setSession_id(sessionID);
        // The date is stored as the text produced by formatDateToServer, not as a Date, so getDate
        // returns that string.
        dbAppUsageEvent.setDate(DateTimeHelpers.formatDateToServer(date));
        dbAppUsageEvent.setStartup(false);
        session.getGDAOAppUsageEventDao().insert(dbAppUsageEvent);
    }

    /**
     * Same as createSessionEndEvent except that the startup flag is true; each call inserts a new
     * row, so two calls for one session leave two startup rows.
     */
    public static void createSessionStartupEvent(DaoSession session, String sessionID, Date date) {
        GDAOAppUsageEvent dbAppUsageEvent = new GDAOAppUsageEvent();
        dbAppUsageEvent.setSession_id(sessionID);
        dbAppUsageEvent.setDate(DateTimeHelpers.formatDateToServer(date));
        dbAppUsageEvent.setStartup(true);
        session.getGDAOAppUsageEventDao().insert(dbAppUsageEvent);
    }

    public static void deleteAll(DaoSession daoSession) {
        daoSession.getGDAOAppUsageEventDao().deleteAll();
    }

    public static List<AppUsageEvent> getAll(DaoSession daoSession) {
        List<GDAOAppUsageEvent> dbAppUsageEvents = daoSession.getGDAOAppUsageEventDao().loadAll();
        return convertList(dbAppUsageEvents);
    }

    public String getDate() {
        return mDbAppUsageEvent.getDate();
    }

    public long getId() {
        return mDbAppUsageEvent.getId();
    }

    public String getSessionId() {
        return mDbAppUsageEvent.getSession_id();
    }

    public boolean getStartup() {
        return mDbAppUsageEvent.getStartup();
    }

    public void setDate(String date) {
        mDbAppUsageEvent.setDate(date);
    }

    public void setId(long id) {
        mDbAppUsageEvent.setId(id);
    }

    public void setSessionId(String sessionID) {
        mDbAppUsageEvent.setSession_id(sessionID);
    }

    public void setStartup(boolean startup) {
        mDbAppUsageEvent.setStartup(startup);
    }

}
