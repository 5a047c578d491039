// Stand-in for Crashlytics NDK (not served): native crash reporting is not set up.
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
