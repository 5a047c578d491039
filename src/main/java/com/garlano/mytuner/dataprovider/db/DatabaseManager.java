package com.garlano.mytuner.dataprovider.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garlano.mytuner.dataprovider.db.greendao.DaoMaster;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseManager {

    /**
     * Sentinel that getDbVersion returns whenever reading or parsing the version throws.
     */
    private static final int DATABASE_VERSION_INVALID = -1;
    private static final String TAG = "DatabaseManager";

    /**
     * The same name is used both for the bundled asset and for the file in the app's database
     * directory.
     */
    private static final String DATABASE_NAME = "ituner.sqlite";

    /**
     * These four tables have their rows carried from the old file into a freshly copied one by
     * loadMigrationCursors and saveMigrationCursors.
     */
    private static final String TABLE_USER_SELECTED_ENTITIES = "user_selected_entities";
    private static final String TABLE_PODCASTS = "podcasts";
    private static final String TABLE_TOPS = "tops";
    private static final String TABLE_RECORDINGS = "records";

    private static void copyDatabase(InputStream inputStream, String destinationPath) throws IOException {
        // This has to run before the file is deleted below, because it reads the rows to keep from
        // the file still in place. If there is no readable file, the map is simply empty.
        HashMap<String, ArrayList<ContentValues>> migrationCursors = loadMigrationCursors(destinationPath);

        File file = new File(destinationPath);
        SQLiteDatabase.deleteDatabase(file); // the -wal and -shm files of an earlier open go too
        // Creates the database directory when the app has never had a database there.
        file.getParentFile().mkdirs();
        file.createNewFile();

        OutputStream os = new FileOutputStream(destinationPath);

        // transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;
        try {
            while ((length = inputStream.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } finally {
            // Close the streams
            os.close();
        }
        inputStream.close();

        // Runs only after the asset bytes are fully written, so the kept rows go into the new
        // file.
        saveMigrationCursors(destinationPath, migrationCursors);
    }

    /**
     * Opens the file that initializeDatabase prepared and returns a new session over it. Each call
     * builds a new helper and a new DaoMaster.
     */
    public static DaoSession createSession(Context context) {
        SQLiteDatabase database = new DatabaseOpenHelper(context, DATABASE_NAME).getWritableDatabase();
        database.enableWriteAheadLogging();
        // Under write-ahead logging, NORMAL makes SQLite sync to disk less often than FULL.
        database.execSQL("PRAGMA synchronous=NORMAL;");
        // On a database that already holds tables, SQLite applies a changed auto_vacuum mode only
        // after a VACUUM.
        database.execSQL("PRAGMA auto_vacuum=INCREMENTAL;");

        DaoMaster daoMaster = new DaoMaster(database);
        return daoMaster.newSession();
    }

    /**
     * Reads the dotted version string from the settings table and packs it into an int, using
     * three decimal digits per part.
     */
    private static int getDbVersion(SQLiteDatabase database) {
        int databaseVersion;

        try {
            // Any failure from here on lands in the catch and yields DATABASE_VERSION_INVALID.
            // That includes a missing settings table, no matching row, or a non-numeric part.
            Cursor cursor = database.rawQuery("SELECT value FROM settings WHERE key LIKE 'setting_key.database_version'", new String[]{});
            cursor.moveToFirst();

            String databaseVersionString = cursor.getString(0);

            String[] parts = databaseVersionString.split("\\.");

            int length = parts.length;
            // Fewer than three parts are padded with zeros. For example, "1.20" gives 1, then
            // 1*1000+20 = 1020, then 1020*1000+0 = 1020000, which is the value initializeDatabase
            // expects.
            int l = (Math.max(3, length));

            // each dotted part takes three decimal digits, e.g. "1.2.0" -> 1002000
            databaseVersion = 0;
            String part;
            for (int i = 0; i < l; ++i) {
                part = i < length ? parts[i] : null;
                databaseVersion = (databaseVersion * 1000) + (part != null ? Integer.parseInt(part) : 0);
            }

            cursor.close();

        } catch (Exception e) {
            databaseVersion = DATABASE_VERSION_INVALID;
        }
        return databaseVersion;
    }

    /**
     * Does nothing for a null context. Throws IOException if the asset cannot be opened or copied,
     * and an Error if the resulting file does not carry version 1020000.
     */
    public static void initializeDatabase(Context context) throws IOException {
        if (context != null) {
            String path = context.getDatabasePath(DATABASE_NAME).getAbsolutePath();
            // True when the file is missing, has another version, lacks a radio table, or cannot
            // be checked.
            if (shouldCopyDb(path)) {
                InputStream inputStream = context.getAssets().open(DATABASE_NAME);
                copyDatabase(inputStream, path);
                Log.d(TAG, "Adding new version...");
            }
            SQLiteDatabase newDb = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            int dbVersion = getDbVersion(newDb);
            // Both an unreadable version and a different version throw an Error. An Error is not
            // an Exception, so ordinary catch blocks in callers do not stop it.
            if (dbVersion != DATABASE_VERSION_INVALID) {
                if (dbVersion != 1020000) {
                    Log.e(TAG, "dbVersion(" + dbVersion + ") == DATABASE_VERSION(1020000) ? ");
                    throw new Error("Wrong database in use. Did you forget to update DATABASE_VERSION?");
                }
            } else {
                Log.e(TAG, "dbVersion(" + dbVersion + ") == DATABASE_VERSION(1020000) ? ");
                throw new Error("Wrong database in use. Did you forget to update DATABASE_VERSION?");
            }
            newDb.close();
        }
    }

    /**
     * Copies every row of the cursor into a list, reading each column as a string whatever its
     * stored type. A null cursor gives an empty list.
     */
    private static ArrayList<ContentValues> loadDataFromCursor(Cursor cursor) {
        ArrayList<ContentValues> result = new ArrayList<>();
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                ContentValues cv = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    cv.put(cursor.getColumnName(i), cursor.getString(i));
                }
                result.add(cv);
            }
        }
        return result;
    }

    /**
     * Each table is read in its own try, so a table missing from the old file is just left out of
     * the map. If the file cannot be opened at all, the map is empty.
     */
    private static HashMap<String, ArrayList<ContentValues>> loadMigrationCursors(String pathDb) {
        HashMap<String, ArrayList<ContentValues>> resultMap = new HashMap<>();
        try {
            SQLiteDatabase oldDb = SQLiteDatabase.openDatabase(pathDb, null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);

            try {
                Cursor userSelectedEntities = oldDb.query(TABLE_USER_SELECTED_ENTITIES, new String[]{"*"}, null, null, null, null, null);
                resultMap.put(TABLE_USER_SELECTED_ENTITIES, loadDataFromCursor(userSelectedEntities));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Cursor tops = oldDb.query(TABLE_TOPS, new String[]{"*"}, null, null, null, null, null);
                resultMap.put(TABLE_TOPS, loadDataFromCursor(tops));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Cursor podcasts = oldDb.query(TABLE_PODCASTS, new String[]{"*"}, null, null, null, null, null);
                resultMap.put(TABLE_PODCASTS, loadDataFromCursor(podcasts));
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Cursor records = oldDb.query(TABLE_RECORDINGS, new String[]{"*"}, null, null, null, null, null);
                resultMap.put(TABLE_RECORDINGS, loadDataFromCursor(records));
            } catch (Exception e) {
                e.printStackTrace();
            }

            oldDb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return resultMap;
    }

    /**
     * Writes every kept row back into the table it came from. A failing row does not stop the rows
     * after it.
     */
    private static void saveMigrationCursors(String pathDb, HashMap<String, ArrayList<ContentValues>> resultMap) {
        try {
            // Open source database in R/W mode
            SQLiteDatabase db = SQLiteDatabase.openDatabase(pathDb, null, SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING);
            if (resultMap != null) {
                for (String table : resultMap.keySet()) {
                    ArrayList<ContentValues> list = resultMap.get(table);
                    for (ContentValues cv : list) {
                        try {
                            // replace inserts the row, or overwrites the bundled row that clashes
                            // with it on a primary or unique key.
                            db.replace(table, null, cv);
                            Log.d(TAG, "saving table: " + table);
                        } catch (Exception e) {

                        }
                    }
                }
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the existing file only when it has version 1020000 and a table named radio. Any
     * exception while checking leads to copying.
     */
    private static boolean shouldCopyDb(String path) {
        boolean shouldCopyDB = true;

        File iTunerDB = new File(path);

        if (iTunerDB.exists()) {
            try {
                SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(path, null);
                if (getDbVersion(database) == 1020000) {
                    // LIKE without wildcards matches the name radio ignoring ASCII case. A
                    // non-zero count means the table exists.
                    Cursor curs = database.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name LIKE 'radio'", null);
                    if (curs != null) {
                        int result = curs.getCount();
                        curs.close();
                        if (result != 0) {
                            shouldCopyDB = false;
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return shouldCopyDB;
    }

}
