/*
 * Maps GDAOUserSelectedEntity to "user_selected_entities", a table with no primary key. For that
 * reason the key type is Void and every key hook returns null. Uniqueness comes from a unique
 * index over id, type and subtype, which createTable builds. Rows are written and read in the
 * column order id, type, subtype, timestamp.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "user_selected_entities".
*/
public class GDAOUserSelectedEntityDao extends AbstractDao<GDAOUserSelectedEntity, Void> {

    public static final String TABLENAME = "user_selected_entities";

    /**
     * Properties of entity GDAOUserSelectedEntity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Every property has the primary-key flag set to false, matching a table that declares no
         * PRIMARY KEY column.
         */
        public final static Property Id = new Property(0, Long.class, "id", false, "id");
        public final static Property Type = new Property(1, Integer.class, "type", false, "type");
        public final static Property Subtype = new Property(2, Integer.class, "subtype", false, "subtype");
        public final static Property Timestamp = new Property(3, Long.class, "timestamp", false, "timestamp");
    }

    public GDAOUserSelectedEntityDao(DaoConfig config) {
        super(config);
    }
    
    public GDAOUserSelectedEntityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same IF NOT EXISTS text is applied to both the table and the index, so a rerun with
        // ifNotExists true succeeds for both statements.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // id is a plain INTEGER, not the rowid. The unique index then rejects a second row with
        // the same id, type and subtype; timestamp is not part of it. SQLite treats NULLs in a
        // unique index as distinct, so rows with a NULL in any of the three columns are never
        // rejected as duplicates.
        db.execSQL("CREATE TABLE " + constraint + "\"user_selected_entities\" (" + //
                "\"id\" INTEGER," + // 0: id
                "\"type\" INTEGER," + // 1: type
                "\"subtype\" INTEGER," + // 2: subtype
                "\"timestamp\" INTEGER);"); // 3: timestamp
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_user_selected_entities_id_type_subtype ON user_selected_entities" +
                " (\"id\",\"type\",\"subtype\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // In SQLite, dropping the table also removes its unique index.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"user_selected_entities\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GDAOUserSelectedEntity entity) {
        // Cleared first, so a null field is stored as NULL rather than as the previous entity's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            // type and subtype are Integer values bound with bindLong, which widens them;
            // readEntity reads them back with getInt.
            stmt.bindLong(2, type);
        }
 
        Integer subtype = entity.getSubtype();
        if (subtype != null) {
            stmt.bindLong(3, subtype);
        }
 
        Long timestamp = entity.getTimestamp();
        if (timestamp != null) {
            stmt.bindLong(4, timestamp);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // No key column exists, so this returns null whatever the cursor holds.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public GDAOUserSelectedEntity readEntity(Cursor cursor, int offset) {
        // Reads columns offset+0 to offset+3 in table order; a NULL column becomes a null field.
        GDAOUserSelectedEntity entity = new GDAOUserSelectedEntity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // subtype
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3) // timestamp
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GDAOUserSelectedEntity entity, int offset) {
        // Overwrites all four fields of the passed entity, using null for NULL columns.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setSubtype(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setTimestamp(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(GDAOUserSelectedEntity entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(GDAOUserSelectedEntity entity) {
        // Null for every entity, even one with an id set: here id is ordinary data, not a key.
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update and refresh these entities.
        return true;
    }

}
