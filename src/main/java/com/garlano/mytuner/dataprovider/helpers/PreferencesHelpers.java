/*
 * Typed getters and setters over the app's default SharedPreferences. Each one turns a string
 * resource id into its string with Context.getString and uses that string as the preference key.
 * No state is kept here, because every call fetches the preferences again through getPreferences.
 * Setters write with apply, which updates memory at once, so a read straight after a set sees the
 * new value.
 */
package com.garlano.mytuner.dataprovider.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default SharedPreferences. Each key is a string resource id; the stored key
 * is that string.
 */
public class PreferencesHelpers {

    /**
     * Key of the flag set once an invite was sent successfully.
     */
    private static final String KEY_DID_INVITE = "pref_key_other_did_invite";

    /**
     * Every public method calls this, so all of them share the one default preferences file of the
     * context's package.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns def when the key is absent. If another type is stored under the same key,
     * SharedPreferences throws ClassCastException.
     */
    public static boolean getBooleanSetting(Context context, int key, boolean def) {
        return getPreferences(context).getBoolean(context.getString(key), def);
    }

    public static int getIntSetting(Context context, int key, int def) {
        return getPreferences(context).getInt(context.getString(key), def);
    }

    public static long getLongSetting(Context context, int key, long def) {
        return getPreferences(context).getLong(context.getString(key), def);
    }

    public static String getStringSetting(Context context, int key, String def) {
        return getPreferences(context).getString(context.getString(key), def);
    }

    /**
     * apply returns before the disk write ends, and no failure is reported to the caller.
     */
    public static void setBooleanSetting(Context context, int key, boolean value) {
        getPreferences(context).edit().putBoolean(context.getString(key), value).apply();
    }

    public static void setIntSetting(Context context, int key, int value) {
        getPreferences(context).edit().putInt(context.getString(key), value).apply();
    }

    public static void setLongSetting(Context context, int key, long value) {
        getPreferences(context).edit().putLong(context.getString(key), value).apply();
    }

    public static void setStringSetting(Context context, int key, String value) {
        getPreferences(context).edit().putString(context.getString(key), value).apply();
    }

    /**
     * This one uses the fixed KEY_DID_INVITE string, not a resource id, and gives false until that
     * flag is written.
     */
    public static boolean didInviteSuccsessfuly(Context context) {
        return getPreferences(context).getBoolean(KEY_DID_INVITE, false);
    }
}
