package com.garlano.ituner.auto;

import android.content.Context;
import android.os.Process;

import java.util.Arrays;
import java.util.List;

/**
 * Decides which media browser clients may browse AutoMediaBrowserService: the system, this app
 * itself and the known Android Auto / assistant / watch clients. Anyone else is refused.
 */
public class PackageValidator {

    private static final List<String> ALLOWED_PACKAGES = Arrays.asList(
            "com.google.android.projection.gearhead", // Android Auto
            "com.google.android.autosimulator", // Desktop head unit
            "com.google.android.googlequicksearchbox", // Assistant
            "com.google.android.wearable.app"); // Wear OS

    public PackageValidator(Context context) {
    }

    public boolean isCallerAllowed(Context context, String callingPackage, int callingUid) {
        return callingUid == Process.SYSTEM_UID || callingUid == Process.myUid()
                || ALLOWED_PACKAGES.contains(callingPackage);
    }
}
