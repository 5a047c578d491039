package com.garlano.agcrossselling2.openudid;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

/**
 * Keeps this app's OpenUDID in the preferences OpenUDID_service reads. The id is made once, from
 * ANDROID_ID or else a random UUID, and every sync calls the listener back at once.
 */
public class OpenUDID_manager {

    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    public static synchronized void sync(Context context, OpenUDIDListener listener) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String openUDID = preferences.getString(PREF_KEY, null);
        if (openUDID == null) {
            openUDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (openUDID == null || openUDID.length() == 0) {
                openUDID = UUID.randomUUID().toString();
            }
            preferences.edit().putString(PREF_KEY, openUDID).commit();
        }
        listener.openUDIDInitialized(openUDID);
    }

    public interface OpenUDIDListener {

        void openUDIDInitialized(String openUDID);
    }
}
