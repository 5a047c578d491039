/*
 * Maps GDAOAppSongEvent objects to rows of a seven-column SQLite table through greenDAO's
 * AbstractDao. The static createTable and dropTable methods issue the schema SQL. bindValues
 * writes an entity into an insert or update statement, readEntity and readKey rebuild objects from
 * a cursor, and updateKeyAfterInsert copies the generated row id back into the entity. Column
 * positions must agree everywhere: 0 to 6 in Properties and the cursor reads, and 1 to 7 in the
 * statement bindings.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "app_song_events".
*/
public class GDAOAppSongEventDao extends AbstractDao<GDAOAppSongEvent, Long> {

    public static final String TABLENAME = "app_song_events";

    /**
     * Properties of entity GDAOAppSongEvent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column's position in a row. Id is the only property flagged as
         * the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "id");
        public final static Property Radio = new Property(1, Long.class, "radio", false, "radio");
        public final static Property Song = new Property(2, Long.class, "song", false, "song");
        public final static Property Metadata = new Property(3, String .class, "metadata", false, "metadata");
        public final static Property Was_zapping = new Property(4, Boolean.class, "was_zapping", false, "was_zapping");
        public final static Property Start_date = new Property(5, String .class, "start_date", false, "start_date");
        public final static Property End_date = new Property(6, String .class, "end_date", false, "end_date");
    }

    /**
     * Builds the DAO from a config alone, with no owning session; DaoSession uses the two-argument
     * form instead.
     */
    public GDAOAppSongEventDao(DaoConfig config) {
        super(config);
    }
    
    public GDAOAppSongEventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing if the table already exists. With
        // false, creating a table that already exists makes execSQL throw.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite pick ids larger than any it has handed out before, so deleted
        // ids are not reused. The Boolean column is declared INTEGER.
        db.execSQL("CREATE TABLE " + constraint + "\"app_song_events\" (" + //
                "\"id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"radio\" INTEGER," + // 1: radio
                "\"song\" INTEGER," + // 2: song
                "\"metadata\" TEXT," + // 3: metadata
                "\"was_zapping\" INTEGER," + // 4: was_zapping
                "\"start_date\" TEXT," + // 5: start_date
                "\"end_date\" TEXT);"); // 6: end_date
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table makes execSQL throw; with true, the drop
        // is skipped quietly.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"app_song_events\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GDAOAppSongEvent entity) {
        // Clearing first matters because a null field is simply not bound below. Without this
        // step, the value left from the previous entity bound to the same statement would stay in
        // that slot and be written instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind slots start at 1, one above the Property index, so id goes to slot 1 and
            // end_date to slot 7. A null id leaves slot 1 NULL, which lets SQLite assign the key
            // on insert.
            stmt.bindLong(1, id);
        }
 
        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }
 
        Long song = entity.getSong();
        if (song != null) {
            stmt.bindLong(3, song);
        }
 
        String metadata = entity.getMetadata();
        if (metadata != null) {
            stmt.bindString(4, metadata);
        }
 
        Boolean was_zapping = entity.getWas_zapping();
        if (was_zapping != null) {
            // true is stored as 1 and false as 0. On reading, any nonzero value counts as true, so
            // a stored 2 would come back as true.
            stmt.bindLong(5, was_zapping ? 1L: 0L);
        }
 
        String start_date = entity.getStart_date();
        if (start_date != null) {
            stmt.bindString(6, start_date);
        }
 
        String end_date = entity.getEnd_date();
        if (end_date != null) {
            stmt.bindString(7, end_date);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, and column i is read at
        // offset + i. For example, with offset 3 the id is read from column 3 and end_date from
        // column 9.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GDAOAppSongEvent readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, because getLong or getShort on a NULL column
        // returns 0. Without the test, a missing value would turn into 0 or false.
        GDAOAppSongEvent entity = new GDAOAppSongEvent( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // radio
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // song
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // metadata
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // was_zapping
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // start_date
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6) // end_date
        );
        // Returns a new object each time; whether an existing cached object is used instead is
        // decided by the caller in AbstractDao.
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GDAOAppSongEvent entity, int offset) {
        // Overwrites every field of an existing object in place, setting null for NULL columns, so
        // none of the object's earlier values survive.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRadio(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setSong(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setMetadata(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setWas_zapping(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setStart_date(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setEnd_date(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GDAOAppSongEvent entity, long rowId) {
        // rowId is the value SQLite returned for the insert. Writing it into the entity lets a
        // later update or delete find this row; for example, an entity inserted with a null id
        // that lands in row 42 now has id 42.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GDAOAppSongEvent entity) {
        // A null entity yields a null key instead of throwing.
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
