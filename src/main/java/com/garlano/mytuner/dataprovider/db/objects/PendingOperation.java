/*
 * Stores actions on favourites in a table so they can be handled later. registerOperation
 * serializes a key-value map to JSON with Gson and stores it along with an operation type and a
 * timestamp. getAll loads every stored row and then empties the table, so each row is handed out
 * by one call only. saveAll writes a collection of operations back inside one transaction.
 * getElement parses the JSON back into a map, and getAction maps the integer type to "add" or
 * "remove".
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.database.sqlite.SQLiteDatabase;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOOperation;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOOperationDao;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PendingOperation {

    private final GDAOOperation mDbOperation;

    public static final String OPERATION_FAVS_REMOVE_STRING = "remove";
    public static final String OPERATION_FAVS_ADD_STRING = "add";

    /**
     * These integer codes are what gets stored; translateTypeToString maps them to the strings
     * above.
     */
    public static final int OPERATION_FAVS_REMOVE = 1;
    public static final int OPERATION_FAVS_ADD = 2;

    private PendingOperation(GDAOOperation dbOperation) {
        mDbOperation = dbOperation;
    }

    /**
     * HELPERS
     */

    private static List<PendingOperation> convertList(List<GDAOOperation> dbOperations) {
        if (dbOperations == null) {
            return null;
        }

        List<PendingOperation> pendingOperations = new ArrayList<>();
        PendingOperation pendingOperation;
        for (GDAOOperation dbOperation : dbOperations) {
            if (dbOperation != null) {
                pendingOperation = new PendingOperation(dbOperation);
                pendingOperations.add(pendingOperation);
            }
        }

        return pendingOperations;
    }

    /**
     * PUBLIC METHODS
     */

    public static void registerOperation(DaoSession session,
                                         int operationType,
                                         HashMap<String, Object> objectToBeUpdated) {
        Gson gson = new Gson();

        GDAOOperation dbOperation = new GDAOOperation();

        // The whole map is stored as JSON in the Object_id column, for example a map holding id 5
        // becomes {"id":5}.
        dbOperation.setObject_id(gson.toJson(objectToBeUpdated));
        dbOperation.setOperation_type(operationType);
        dbOperation.setTimestamp(System.currentTimeMillis());

        session.getGDAOOperationDao().insertOrReplace(dbOperation);
    }

    public static List<PendingOperation> getAll(DaoSession session) {
        GDAOOperationDao dao = session.getGDAOOperationDao();
        List<GDAOOperation> operations = dao.loadAll();
        // The rows are deleted right after loading, so anything the caller does not process is
        // lost unless it is passed back to saveAll.
        dao.deleteAll();

        return convertList(operations);
    }

    public static void saveAll(DaoSession session,
                               Collection<PendingOperation> pendingOperations) {
        SQLiteDatabase db = session.getDatabase();
        // All the inserts share one transaction, which commits at endTransaction because
        // setTransactionSuccessful was called first.
        db.beginTransaction();

        for (PendingOperation pendingOperation : pendingOperations) {
            session.getGDAOOperationDao().insertOrReplace(pendingOperation.mDbOperation);
        }
        db.setTransactionSuccessful();

        db.endTransaction();
    }

    /**
     * PUBLIC METHODS
     */

    public static String translateTypeToString(int type) {
        // Any type other than the two codes falls through and returns null.
        String typeString = null;

        switch (type) {
            case OPERATION_FAVS_REMOVE:
                typeString = OPERATION_FAVS_REMOVE_STRING;
                break;

            case OPERATION_FAVS_ADD:
                typeString = OPERATION_FAVS_ADD_STRING;
                break;
        }

        return typeString;
    }

    public HashMap<String, Object> getElement() {
        Gson gson = new Gson();

        // The TypeToken supplies the generic map type to Gson. Gson reads JSON numbers into Object
        // values as Double, so {"id":5} comes back holding 5.0.
        Type typeOfHashMap = new TypeToken<HashMap<String, Object>>() {}.getType();
        return gson.fromJson(mDbOperation.getObject_id(), typeOfHashMap);
    }

    public String getAction() {
        return translateTypeToString(mDbOperation.getOperation_type());
    }
}
