/*
 * Maps GDAOAppPlaybackEvent objects to rows of the app_playback_events table for greenDAO.
 * Properties, the CREATE TABLE statement, bindValues and both readEntity methods list the twelve
 * columns in the same order. Because of that, a Property ordinal is also its cursor offset, and
 * its statement parameter index is that ordinal plus one. ID is the key: getKey and readKey read
 * it, and updateKeyAfterInsert stores the new row id in the entity after an insert. Adding,
 * removing or reordering a column means changing every one of these places together.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "app_playback_events".
 */
public class GDAOAppPlaybackEventDao extends AbstractDao<GDAOAppPlaybackEvent, Long> {

    /**
     * The table the DAO reads and writes; the same name is repeated in createTable and dropTable.
     */
    public static final String TABLENAME = "app_playback_events";

    /**
     * Properties of entity GDAOAppPlaybackEvent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The fourth argument marks Id as the only primary-key property. The last argument is the
         * column name that queries use.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "ID");
        public final static Property Radio = new Property(1, Long.class, "radio", false, "RADIO");
        public final static Property Start_date = new Property(2, String .class, "start_date", false, "START_DATE");
        public final static Property Play_date = new Property(3, String .class, "play_date", false, "PLAY_DATE");
        public final static Property End_date = new Property(4, String .class, "end_date", false, "END_DATE");
        /**
         * Boolean properties are kept in INTEGER columns as 1 or 0.
         */
        public final static Property Success = new Property(5, Boolean.class, "success", false, "SUCCESS");
        public final static Property Stream = new Property(6, Long.class, "stream", false, "STREAM");
        public final static Property Stream_url = new Property(7, String .class, "stream_url", false, "STREAM_URL");
        public final static Property Metadata = new Property(8, Boolean.class, "metadata", false, "METADATA");
        public final static Property Error_domain = new Property(9, String .class, "error_domain", false, "ERROR_DOMAIN");
        public final static Property Error_code = new Property(10, String .class, "error_code", false, "ERROR_CODE");
        public final static Property Error_description = new Property(11, String .class, "error_description", false, "ERROR_DESCRIPTION");
    }


    public GDAOAppPlaybackEventDao(DaoConfig config) {
        super(config);
    }

    public GDAOAppPlaybackEventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left alone instead of making the statement
        // fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Because ID is declared AUTOINCREMENT, an insert with a NULL ID gets a new id larger than
        // any the table has used before.
        db.execSQL("CREATE TABLE " + constraint + "\"app_playback_events\" (" + //
                "\"ID\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"RADIO\" INTEGER," + // 1: radio
                "\"START_DATE\" TEXT," + // 2: start_date
                "\"PLAY_DATE\" TEXT," + // 3: play_date
                "\"END_DATE\" TEXT," + // 4: end_date
                "\"SUCCESS\" INTEGER," + // 5: success
                "\"STREAM\" INTEGER," + // 6: stream
                "\"STREAM_URL\" TEXT," + // 7: stream_url
                "\"METADATA\" INTEGER," + // 8: metadata
                "\"ERROR_DOMAIN\" TEXT," + // 9: error_domain
                "\"ERROR_CODE\" TEXT," + // 10: error_code
                "\"ERROR_DESCRIPTION\" TEXT);"); // 11: error_description
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that is not there throws.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"app_playback_events\"";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, GDAOAppPlaybackEvent entity) {
        // The statement may be reused for several entities. Clearing first makes every field left
        // unbound below go in as NULL rather than as the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so SQLite assigns one through the AUTOINCREMENT key.
            stmt.bindLong(1, id);
        }
 
        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }
 
        String start_date = entity.getStart_date();
        if (start_date != null) {
            stmt.bindString(3, start_date);
        }
 
        String play_date = entity.getPlay_date();
        if (play_date != null) {
            stmt.bindString(4, play_date);
        }
 
        String end_date = entity.getEnd_date();
        if (end_date != null) {
            stmt.bindString(5, end_date);
        }
 
        Boolean success = entity.getSuccess();
        if (success != null) {
            // true is stored as 1 and false as 0; readEntity turns any non-zero value back into
            // true.
            stmt.bindLong(6, success ? 1L: 0L);
        }
 
        Long stream = entity.getStream();
        if (stream != null) {
            stmt.bindLong(7, stream);
        }
 
        String stream_url = entity.getStream_url();
        if (stream_url != null) {
            stmt.bindString(8, stream_url);
        }
 
        Boolean metadata = entity.getMetadata();
        if (metadata != null) {
            stmt.bindLong(9, metadata ? 1L: 0L);
        }
 
        String error_domain = entity.getError_domain();
        if (error_domain != null) {
            stmt.bindString(10, error_domain);
        }
 
        String error_code = entity.getError_code();
        if (error_code != null) {
            stmt.bindString(11, error_code);
        }
 
        String error_description = entity.getError_description();
        if (error_description != null) {
            stmt.bindString(12, error_description);
        }
    }

    @Override
    public Long getKey(GDAOAppPlaybackEvent entity) {
        // Returns null both for a null entity and for an entity not yet inserted.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true marks entities of this type as mutable, so the base class may write
        // values such as the key into them.
        return true;
    }

    @Override
    public GDAOAppPlaybackEvent readEntity(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so the same code serves
        // cursors that hold other columns first. For example, with offset 5 the id is read from
        // column 5 and error_description from column 16. isNull is checked before each read so a
        // NULL column becomes null rather than a number, and getShort != 0 turns the stored 1 or 0
        // back into a Boolean.
        GDAOAppPlaybackEvent entity = new GDAOAppPlaybackEvent( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // radio
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // start_date
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // play_date
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // end_date
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // success
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // stream
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // stream_url
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // metadata
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // error_domain
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // error_code
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // error_description
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, GDAOAppPlaybackEvent entity, int offset) {
        // Refills an existing entity in place, using the same column layout and NULL handling as
        // the constructor-based readEntity.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRadio(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setStart_date(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPlay_date(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEnd_date(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setSuccess(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setStream(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setStream_url(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setMetadata(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setError_domain(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setError_code(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setError_description(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }
    
    @Override
    protected Long updateKeyAfterInsert(GDAOAppPlaybackEvent entity, long rowId) {
        // The row id SQLite returns is the value of the INTEGER PRIMARY KEY column, so it becomes
        // the entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, without building an entity.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
}
