/*
 * Maps GDAORadioListDetail rows to the keyless radio_list_detail table with greenDAO's
 * AbstractDao. createTable builds the three INTEGER columns and a unique index on radio_list and
 * radio, bindValues binds the three Longs at positions 1 to 3, and the readEntity methods read
 * them back from offset to offset + 2. With no primary key, readKey, getKey and
 * updateKeyAfterInsert all return null, so the DAO has no key to offer for these rows.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "radio_list_detail".
*/
public class GDAORadioListDetailDao extends AbstractDao<GDAORadioListDetail, Void> {

    public static final String TABLENAME = "radio_list_detail";

    /**
     * Properties of entity GDAORadioListDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals give the column positions: radio_list 0, radio 1, rank 2, shared by
         * createTable, bindValues and readEntity.
         */
        public final static Property Radio_list = new Property(0, Long.class, "radio_list", false, "radio_list");
        public final static Property Radio = new Property(1, Long.class, "radio", false, "radio");
        public final static Property Rank = new Property(2, Long.class, "rank", false, "rank");
    }

    public GDAORadioListDetailDao(DaoConfig config) {
        super(config);
    }
    
    public GDAORadioListDetailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The prefix guards both the table and the index creation, so a second call with true
        // succeeds.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"radio_list_detail\" (" + //
                "\"radio_list\" INTEGER," + // 0: radio_list
                "\"radio\" INTEGER," + // 1: radio
                "\"rank\" INTEGER);"); // 2: rank
        // Add Indexes
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_radio_list_detail_radio_list_radio ON radio_list_detail" +
                " (\"radio_list\",\"radio\");");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"radio_list_detail\"";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GDAORadioListDetail entity) {
        // Resetting bindings first keeps a null field from inheriting a value bound for a previous
        // entity.
        stmt.clearBindings();
 
        Long radio_list = entity.getRadio_list();
        if (radio_list != null) {
            stmt.bindLong(1, radio_list);
        }
 
        Long radio = entity.getRadio();
        if (radio != null) {
            stmt.bindLong(2, radio);
        }
 
        Long rank = entity.getRank();
        if (rank != null) {
            stmt.bindLong(3, rank);
        }
    }

    /** @inheritdoc */
    @Override
    public Void readKey(Cursor cursor, int offset) {
        // There is no key column to read.
        return null;
    }    

    /** @inheritdoc */
    @Override
    public GDAORadioListDetail readEntity(Cursor cursor, int offset) {
        GDAORadioListDetail entity = new GDAORadioListDetail( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // radio_list
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // radio
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // rank
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GDAORadioListDetail entity, int offset) {
        // Overwrites all three fields of an existing object, setting null for each NULL column.
        entity.setRadio_list(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRadio(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setRank(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Void updateKeyAfterInsert(GDAORadioListDetail entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }
    
    /** @inheritdoc */
    @Override
    public Void getKey(GDAORadioListDetail entity) {
        return null;
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }

}
