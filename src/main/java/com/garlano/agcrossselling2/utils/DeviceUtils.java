/*
 * Reports the display's physical diagonal in inches and its size in pixels, and builds a readable
 * device name from the Build manufacturer and model fields.
 */
package com.garlano.agcrossselling2.utils;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Pair;

public class DeviceUtils {
    /**
     * Returns "" for null or empty input and upper-cases only the first character, leaving the
     * rest unchanged: "abc def" becomes "Abc def".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static double getDeviceDisplayInches(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // xdpi and ydpi are floats, so each division gives inches per side, and the diagonal
        // follows by Pythagoras. For example, 1080 px at 480 dpi is 2.25 in and 1920 px at 480 dpi
        // is 4.0 in, so sqrt(5.0625 + 16) ≈ 4.59.
        double x = Math.pow(width/dm.xdpi,2);
        double y = Math.pow(height/dm.ydpi,2);
        return Math.sqrt(x+y);
    }

    public static Pair<Number, Number> getDeviceDisplaySize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return (new Pair<Number, Number>(width, height));
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The case-sensitive prefix check keeps the manufacturer from appearing twice when the
        // model string already starts with it.
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }
}
