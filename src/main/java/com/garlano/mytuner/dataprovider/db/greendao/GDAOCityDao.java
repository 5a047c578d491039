/*
 * Maps city entities to and from the SQLite city table for the greenDAO base class. createTable
 * fixes the column order, and Properties names each column by that same index. bindValues writes
 * an entity into a prepared statement at index plus one, and the readers pull columns back from a
 * cursor offset. The DAO keeps the session it was built with and hands it to each entity it
 * attaches, which lets GDAOCity resolve its country and state objects.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "city".
*/
public class GDAOCityDao extends AbstractDao<GDAOCity, Long> {

    public static final String TABLENAME = "city";

    /**
     * Properties of entity GDAOCity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column index; it must match the position in createTable, the
         * offset + n reads and the bind index minus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Name = new Property(1, String .class, "name", false, "name");
        public final static Property Country = new Property(2, Long.class, "country", false, "country");
        public final static Property State = new Property(3, Long.class, "state", false, "state");
        public final static Property Latitude = new Property(4, Float.class, "latitude", false, "latitude");
        public final static Property Longitude = new Property(5, Float.class, "longitude", false, "longitude");
    }

    /**
     * Stays null when the one-argument constructor is used; cities attached by such a DAO get a
     * null session, and their relation getters throw.
     */
    private DaoSession daoSession;

    public GDAOCityDao(DaoConfig config) {
        super(config);
    }
    
    public GDAOCityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"city\" (" + //
                "\"id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"name\" TEXT," + // 1: name
                "\"country\" INTEGER," + // 2: country
                "\"state\" INTEGER," + // 3: state
                "\"latitude\" REAL," + // 4: latitude
                "\"longitude\" REAL);"); // 5: longitude
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"city\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GDAOCity entity) {
        // The statement is reused between entities, so clearing first makes every field skipped
        // below go in as NULL instead of the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        Long country = entity.getCountry();
        if (country != null) {
            stmt.bindLong(3, country);
        }
 
        Long state = entity.getState();
        if (state != null) {
            stmt.bindLong(4, state);
        }
 
        Float latitude = entity.getLatitude();
        if (latitude != null) {
            // The float widens to double without loss, and readEntity narrows it back with
            // getFloat.
            stmt.bindDouble(5, latitude);
        }
 
        Float longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(6, longitude);
        }
    }

    @Override
    protected void attachEntity(GDAOCity entity) {
        super.attachEntity(entity);
        // Runs after the base class registers the entity, giving it the session that
        // getCountryObject and getStateObject need.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the same code read a city whose columns start partway through a wider
        // row; the key is the first city column.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GDAOCity readEntity(Cursor cursor, int offset) {
        GDAOCity entity = new GDAOCity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // country
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // state
            cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4), // latitude
            cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5) // longitude
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GDAOCity entity, int offset) {
        // Overwrites every column field of an existing instance in place; the cached country and
        // state objects are left alone and are reloaded on next access only if their ids changed.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setCountry(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setState(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setLatitude(cursor.isNull(offset + 4) ? null : cursor.getFloat(offset + 4));
        entity.setLongitude(cursor.isNull(offset + 5) ? null : cursor.getFloat(offset + 5));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GDAOCity entity, long rowId) {
        // The id column is INTEGER PRIMARY KEY, so SQLite's row id is the id; an insert with a
        // null id that creates row 12 leaves the entity with id 12.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GDAOCity entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

}
