/*
 * Holds the cross-selling module's shared settings as mutable static fields: the ping URL, the
 * names of its app-private files, a default matrix JSON and a session interval. It also has small
 * helpers for merging and filling string-keyed maps. loadRemoteURLSetting has to run before
 * anything reads AGCS2_REMOTE_URL, or the manifest override is not seen. None of the fields are
 * final, so any caller can reassign them at runtime.
 */
package com.garlano.agcrossselling2.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.AbstractMap;
import java.util.HashMap;

public class AGCrossSelling2Utils {

    /**
     * Default endpoint, used until loadRemoteURLSetting replaces it with a manifest value.
     */
    public static String     AGCS2_REMOTE_URL = "http://api.v5.crosspromo.example/API/Ping";
    /**
     * Name of the application meta-data that, when present, replaces AGCS2_REMOTE_URL at start.
     */
    public static String     AGCS2_REMOTE_URL_META_DATA = "com.garlano.agcrossselling2.PING_URL";

    /**
     * File names are handed to Context file calls through FileUtils, so each one names a file in
     * the app's private storage directory.
     */
    public static String     AGCS2_MATRIX_FILENAME = "agcs2_matrix";
    public static String     AGCS2_USER_INFO_FILENAME = "agcs2_v5_user_info";
    public static String     AGCS2_ACTIONS_FILENAME = "agcs2_v5_actions";
    public static String     AGCS2_REMOTE_REQUESTS_FILENAME = "agcs2_v5_remote_request";
    public static String     AGCS2_STATE_FILENAME = "agcs2_v5_state";

    /**
     * Spliced into AGCS2_MATRIX_DEFAULT when the class initializes, because it is declared first;
     * assigning this field later does not change the id inside the default string.
     */
    public static String     AGCS2_MATRIX_CURRENT_ID = "5";
    /**
     * Fallback matrix: an "mx" object holding one "data" entry of keyed 0/1 flag groups, plus the
     * id taken from AGCS2_MATRIX_CURRENT_ID.
     */
    public static String     AGCS2_MATRIX_DEFAULT =
            "{\"mx\":{\"data\":[" +
                    "{" +
                    "\"pi\":{\"ab\":1,\"a\":1,\"ai\":1,\"at\":1,\"c\":1,\"dm\":1,\"dp\":1,\"dt\":1,\"g\":1,\"i\":1,\"k\":1,\"l\":1,\"lc\":1,\"m\":0,\"mb\":0,\"mt\":0,\"oi\":1,\"ot\":1,\"ou\":1,\"p\":1,\"q\":1,\"s\":1,\"tk\":0,\"to\":1,\"ts\":1,\"u\":1,\"tt\":0}," +
                    "\"pk\":{\"a\":1,\"ai\":0,\"at\":0,\"c\":0,\"dm\":0,\"dp\":0,\"dt\":0,\"g\":1,\"i\":1,\"k\":1,\"l\":0,\"lc\":0,\"m\":0,\"mb\":0,\"mt\":0,\"oi\":0,\"ot\":0,\"ou\":1,\"p\":1,\"q\":0,\"s\":1,\"tk\":1,\"to\":0,\"ts\":1,\"u\":0,\"tt\":0}," +
                    "\"ps\":{\"a\":1,\"ai\":1,\"at\":1,\"c\":1,\"dm\":1,\"dp\":0,\"dt\":1,\"g\":1,\"i\":1,\"k\":1,\"l\":1,\"lc\":1,\"m\":0,\"mb\":0,\"mt\":0,\"oi\":0,\"ot\":0,\"ou\":0,\"p\":1,\"q\":0,\"s\":1,\"tk\":0,\"to\":0,\"ts\":1,\"u\":0,\"tt\":0}," +
                    "\"pt\":{\"a\":1,\"ai\":1,\"at\":1,\"c\":0,\"dm\":0,\"dp\":0,\"dt\":0,\"g\":1,\"i\":1,\"k\":1,\"l\":0,\"lc\":0,\"m\":1,\"mb\":1,\"mt\":1,\"oi\":0,\"ot\":0,\"ou\":0,\"p\":1,\"q\":0,\"s\":1,\"tk\":0,\"to\":0,\"ts\":1,\"u\":0,\"tt\":1}," +
                    "\"pu\":{\"ab\":1,\"a\":1,\"ai\":1,\"at\":1,\"c\":1,\"dm\":1,\"dp\":0,\"dt\":1,\"g\":1,\"i\":1,\"k\":1,\"l\":1,\"lc\":1,\"m\":0,\"mb\":0,\"mt\":0,\"oi\":1,\"ot\":1,\"ou\":1,\"p\":1,\"q\":1,\"s\":1,\"tk\":1,\"to\":1,\"ts\":1,\"u\":1,\"tt\":0}," +
                    "\"pg\":{\"a\":1,\"ai\":1,\"at\":1,\"c\":1,\"dm\":1,\"dp\":0,\"dt\":1,\"g\":1,\"i\":1,\"k\":1,\"l\":1,\"lc\":1,\"m\":0,\"mb\":0,\"mt\":0,\"oi\":0,\"ot\":0,\"ou\":0,\"p\":1,\"q\":0,\"s\":1,\"tk\":0,\"to\":0,\"ts\":1,\"u\":0,\"gi\":1,\"tt\":0}" +
                    "}" +
                    "]," +
                    "\"id\":" + AGCS2_MATRIX_CURRENT_ID +
                    "}}";

    /**
     * Fifteen minutes in milliseconds: 15 * 60 * 1000 = 900000.
     */
    public static long       AGCS2_MAX_SESSION_INTERVAL = (15 * 60 * 1000);

    /**
     * Lists only the matrix, user-info and actions files, so FileUtils.deleteAllFiles leaves the
     * remote-request and state files in place.
     */
    public static String[]   AGCS2_FILENAMES = { AGCS2_MATRIX_FILENAME, AGCS2_USER_INFO_FILENAME, AGCS2_ACTIONS_FILENAME };

    public static String     AGCS2_ORIENTATION_CHANGED_INTENT_ACTION_NAME = "agcs2_orientation_changed";

    /**
     * Reads the application meta-data and overwrites AGCS2_REMOTE_URL only when the key exists and
     * holds a string, because Bundle.getString returns null for other types. A failed package
     * lookup is ignored, and the current URL stays.
     */
    public static void loadRemoteURLSetting(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null && metaData.getString(AGCS2_REMOTE_URL_META_DATA) != null) {
                AGCS2_REMOTE_URL = metaData.getString(AGCS2_REMOTE_URL_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Returns right when left is null, even if right is also null, and returns left when right is
     * null. In both cases the same instance comes back, not a copy. With both present it builds a
     * new HashMap, copying left and then right, so right wins on a duplicate key: {a=1,b=2} plus
     * {b=3} gives {a=1,b=3}.
     */
    public static AbstractMap<String, Object> combineHashMaps(
            AbstractMap<String, Object> left, AbstractMap<String, Object> right) {
        AbstractMap<String, Object> result = right;

        if (left != null) {
            if (right == null) {
                result = left;
            } else if (left != null || right != null) {
                result = new HashMap<>();
                result.putAll(left);
                result.putAll(right);
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * Skips null values, so an existing entry under key is kept rather than cleared; map must be
     * non-null whenever object is non-null.
     */
    public static void putObjectInMapSafely(AbstractMap<String, Object> map, String key, Object object) {
        if (object != null) {
            map.put(key, object);
        }
    }

    /**
     * Always writes the key; defaultObject is stored as given, even if it is itself null.
     */
    public static void putObjectInMapWithDefaultIfNull(AbstractMap<Object, Object> map, String key, Object object, Object defaultObject) {
        if (object != null) {
            map.put(key, object);
        } else {
            map.put(key, defaultObject);
        }
    }
}
