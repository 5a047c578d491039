/*
 * Maps GDAORadioCity objects to the keyless radios_cities table for greenDAO's AbstractDao.
 * createTable builds the table plus a unique index on the radio and city pair, bindValues writes
 * an entity's fields into a prepared statement, and the two readEntity methods read them back from
 * a cursor. Properties ordinals, createTable column order, 1-based bind indexes and 0-based cursor
 * offsets must all stay in step if a column is added or moved.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "radios_cities".
*/
public class GDAORadioCityDao extends AbstractDao<GDAORadioCity, Void> {

    public static final String TABLENAME = "radios_cities";

    /**
     * Properties of entity GDAORadioCity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 matches cursor offset + 0 and bind index 1; the false flag marks it as not a
         * primary key.
         */
        public final static Property Radio = new Property(0, Long.class, "radio", false, "radio");
        public final static Property City = new Property(1, Long.class, "city", false, "city");
        public final static Property Frequency = new Property(2, String .class, "frequency", false, "frequency");
    }

    public GDAORadioCityDao(DaoConfig config) {
        super(config);
    }
    
    public GDAORadioCityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix guards both the table and the index, so a call with true on an existing
        // schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"radios_cities\" (" + //
                "\"radio\" INTEGER," + // 0: radio
                "\"city\" INTEGER," + // 1: city
                "\"frequency\" TEXT);"); // 2: frequency
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_radios_cities_radio_city ON radios_cities" +
                " (\"radio\",\"city\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radios_cities\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GDAORadioCity entity) {
        // Resets every parameter to NULL first, so a field that is null on this entity is stored
        // as NULL rather than keeping a value bound earlier on a reused statement.
        stmt.clearBindings();
 
        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(1, radio);
        }
 
        Long city = entity.getCity();
        if (city != null) {
            stmt.bindLong(2, city);
        }
 
        String frequency = entity.getFrequency();
        if (frequency != null) {
            stmt.bindString(3, frequency);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // The table has no primary key, so there is nothing to read; getKey and
        // updateKeyAfterInsert likewise return null.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public GDAORadioCity readEntity(Cursor cursor, int offset) {
        GDAORadioCity entity = new GDAORadioCity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // radio
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // city
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // frequency
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GDAORadioCity entity, int offset) {
        entity.setRadio(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCity(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setFrequency(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(GDAORadioCity entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(GDAORadioCity entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

}
