/*
 * Wraps the MySpinServerSDK singleton so that its connection check, application registration and
 * listener calls reach the SDK only when AppSettingsManager reports isRadioPro and MyApplication
 * reports a non-tablet device. Outside that case the registration methods do nothing and
 * isConnected returns false. SDK failures are caught as MySpinException, printed and swallowed, so
 * callers never see them.
 */
package com.garlano.ituner.utils;

import android.app.Application;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

public class MySpinUtils {

    public static boolean isConnected() {
        // The && chain short-circuits, so sharedInstance is never queried when the device gate
        // fails.
        return AppSettingsManager.getInstance().isRadioPro()
                && !MyApplication.getInstance().isTablet()
                && MySpinServerSDK.sharedInstance().isConnected();
    }

    public static void registerApplication(Application application) {
        if (AppSettingsManager.getInstance().isRadioPro() && !MyApplication.getInstance().isTablet()) {
            try {
                // A failed registration leaves only a stack trace; callers get no return value or
                // exception to detect it.
                MySpinServerSDK.sharedInstance().registerApplication(application);
            } catch (MySpinException e) {
                e.printStackTrace();
            }
        }
    }

    public static void registerConnectionStateListener(MySpinServerSDK.ConnectionStateListener listener) {
        if (AppSettingsManager.getInstance().isRadioPro() && !MyApplication.getInstance().isTablet()) {
            try {
                MySpinServerSDK.sharedInstance().registerConnectionStateListener(listener);
            } catch (MySpinException e) {
                e.printStackTrace();
            }
        }
    }

    public static void unregisterConnectionStateListener(MySpinServerSDK.ConnectionStateListener listener) {
        if (AppSettingsManager.getInstance().isRadioPro() && !MyApplication.getInstance().isTablet()) {
            try {
                MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(listener);
            } catch (MySpinException e) {
                e.printStackTrace();
            }
        }
    }
}
