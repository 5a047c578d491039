/*
 * Three static helpers write to android.util.Log under one tag, so all of the library's lines can
 * be filtered by that tag.
 */
package com.garlano.agcrossselling2.utils;

import android.util.Log;

import com.garlano.agcrossselling2.AGCrossSelling2;

/**
 * Plain messages are written only when AGCrossSelling2.AGCS2_DEBUG is set; errors always.
 */
public class AGCrossSelling2Logger {

    private static final String TAG = "AGCrossselling2";

    public static void log(String message) {
        if (AGCrossSelling2.AGCS2_DEBUG) {
            Log.d(TAG, message);
        }
    }

    public static void logException(Exception exception) {
        // Passing the exception as the third argument makes Log.e append its stack trace.
        Log.e(TAG, "Exception", exception);
    }

    public static void logConfigurationError(String message) {
        Log.e(TAG, "Configuration error: " + message);
    }
}
