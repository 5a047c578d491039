/*
 * Maps operation entities to and from the SQLite operations table for the greenDAO base class. It
 * is the only DAO here whose id column is AUTOINCREMENT, so ids of deleted rows are not handed out
 * again. Column order, Properties indexes, bind positions plus one and cursor offsets line up as
 * in the other DAOs.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "operations".
*/
public class GDAOOperationDao extends AbstractDao<GDAOOperation, Long> {

    public static final String TABLENAME = "operations";

    /**
     * Properties of entity GDAOOperation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Object_id = new Property(1, String .class, "object_id", false, "object_id");
        /**
         * Integer-typed property over an INTEGER column; bindValues widens it to long when
         * writing.
         */
        public final static Property Operation_type = new Property(2, Integer.class, "operation_type", false, "operation_type");
        public final static Property Timestamp = new Property(3, Long.class, "timestamp", false, "timestamp");
    }

    public GDAOOperationDao(DaoConfig config) {
        super(config);
    }
    
    public GDAOOperationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // With AUTOINCREMENT a null id gets a value above any id the table has ever used: if rows
        // 1 to 5 existed and 5 was deleted, the next insert gets 6, not 5.
        db.execSQL("CREATE TABLE " + constraint + "\"operations\" (" + //
                "\"id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"object_id\" TEXT," + // 1: object_id
                "\"operation_type\" INTEGER," + // 2: operation_type
                "\"timestamp\" INTEGER);"); // 3: timestamp
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"operations\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GDAOOperation entity) {
        // Clearing first keeps a null field from inheriting the previous entity's binding on the
        // reused statement; it goes in as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A set id is inserted as given; only a null id lets SQLite pick the next
            // AUTOINCREMENT value.
            stmt.bindLong(1, id);
        }
 
        String object_id = entity.getObject_id();
        if (object_id != null) {
            stmt.bindString(2, object_id);
        }
 
        Integer operation_type = entity.getOperation_type();
        if (operation_type != null) {
            // The Integer is widened to long for bindLong; readEntity reads it back with getInt.
            stmt.bindLong(3, operation_type);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(4, timestamp);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GDAOOperation readEntity(Cursor cursor, int offset) {
        GDAOOperation entity = new GDAOOperation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // object_id
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // operation_type
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // timestamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GDAOOperation entity, int offset) {
        // Refills every field of an existing instance in place from the row at the given offset.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setObject_id(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setOperation_type(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setTimestamp(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GDAOOperation entity, long rowId) {
        // The returned row id is the assigned id, copied into the entity so later updates and
        // deletes can find the row by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GDAOOperation entity) {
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
