/*
 * Read-only wrapper around one GDAOStream row. It is loaded by row id through the session's stream
 * DAO and exposes the radio the stream belongs to.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOStream;

/**
 * Wraps one GDAOStream row: one URL of a radio.
 */
public class Stream {

    private final GDAOStream mDbStream;

    private Stream(GDAOStream dbStream) {
        mDbStream = dbStream;
    }

    public static Stream get(DaoSession session, long id) {
        GDAOStream dbStream = session.getGDAOStreamDao().loadByRowId(id);
        // A row that does not exist gives null, not a wrapper.
        return dbStream != null ? new Stream(dbStream) : null;
    }

    public long getRadio() {
        // The stored radio must be non-null, because it is unboxed to a long.
        return mDbStream.getRadio();
    }
}
