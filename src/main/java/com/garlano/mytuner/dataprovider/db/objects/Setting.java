/*
 * Reads and writes string key-value rows of the settings table through greenDAO, with a helper
 * that parses long values. Keys are the SETTING_* constants. Lookups query by key and expect at
 * most one row, and writes go through insertOrReplace. Instances wrap a single GDAOSettings row.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOSettings;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOSettingsDao;

import de.greenrobot.dao.query.QueryBuilder;

public class Setting {
    private final GDAOSettings mDbSettings;

    //keys
    public static final String SETTING_SERVER_TIMESTAMP = "setting_key.server_timestamp";
    /**
     * Resolves to "setting_key.server_timestamp.sync".
     */
    public static final String SETTING_SERVER_TIMESTAMP_SYNC = SETTING_SERVER_TIMESTAMP + ".sync";
    public static final String SETTING_NETWORK_REQUESTS_LAST_REQUESTED = "setting_key.network_requests.last_requested";
    public static final String SETTING_NETWORK_REQUESTS_LAST_RECEIVED = "setting_key.network_requests.last_received";
    public static final String SETTING_NETWORK_REQUESTS_EVENTS_INTERVAL = "setting_key.network_requests.dispatch_events.time_interval";
    public static final String SETTING_NETWORK_REQUESTS_UPDATE_INTERVAL = "setting_key.network_requests.updated_data.time_interval";
    public static final String SETTING_DATABASE_VERSION = "setting_key.database_version";
    public static final String SETTING_CURRENT_LOCALE = "setting_key.current_locale";

    // ----------------------------------------------------------------------------
    // c'tor
    // ----------------------------------------------------------------------------

    private Setting(GDAOSettings dbSetting) {
        mDbSettings = dbSetting;
    }


    // ----------------------------------------------------------------------------
    // modelObject methods
    // ----------------------------------------------------------------------------
    public static String getStringSetting(DaoSession session, String key) {
        return getStringSetting(session, key, null);
    }

    public static String getStringSetting(DaoSession session, String key, String def) {
        // A null session or key throws NullPointerException with a message instead of returning
        // the default.
        if (session != null) {
            if (key != null) {
                GDAOSettingsDao dao = session.getGDAOSettingsDao();
                QueryBuilder<GDAOSettings> qb = dao.queryBuilder();
                qb.where(GDAOSettingsDao.Properties.Key.eq(key));
                // unique() gives null when no row has the key, which selects def; greenDAO throws
                // if several rows match.
                GDAOSettings dbSetting = qb.build().unique();
                return dbSetting != null ? dbSetting.getValue() : def;
            } else {
                throw new NullPointerException("The key string should not be null!");
            }
        } else {
            throw new NullPointerException("The session should not be null!");
        }
    }

    public static Long getLongSetting(DaoSession session, String key, Long def) {
        // Read with a null default so a missing key keeps def below.
        String value = getStringSetting(session, key);
        if (value != null) {
            try {
                // "42" yields 42; "4.2" or "abc" throws NumberFormatException, and def is returned
                // unchanged.
                def = Long.parseLong(value);
            } catch (NumberFormatException e) {
                // unparsable values fall back to the default
            }
        }
        return def;
    }


    public static void setSetting(DaoSession session, String key, String value) {
        // A fresh entity with no id; insertOrReplace runs SQLite INSERT OR REPLACE, so an existing
        // row is replaced only when it clashes on a primary-key or unique constraint.
        GDAOSettings dbSetting = new GDAOSettings();
        dbSetting.setKey(key);
        dbSetting.setValue(value);
        session.getGDAOSettingsDao().insertOrReplace(dbSetting);
    }


    // ----------------------------------------------------------------------------
    // field methods
    // ----------------------------------------------------------------------------

    public String getKey() {
        return mDbSettings.getKey();
    }

    public String getValue() {
        return mDbSettings.getValue();
    }


    /**
     * Changes only the wrapped entity; nothing is saved until it is written through the DAO.
     */
    public void setKey(String key) {
        mDbSettings.setKey(key);
    }

    public void setValue(String value) {
        mDbSettings.setValue(value);
    }
}
