package com.garlano.agcrossselling2.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Obtains a GCM registration id and caches it in shared preferences alongside the app versionCode.
 * New ids are reported to a weakly held delegate.
 */
public class AGCrossSelling2GCMManagerImp implements AGCrossSelling2GCMManager {

    GoogleCloudMessaging gcm;
    AtomicInteger msgId = new AtomicInteger();
    String regid;
    /**
     * The delegate is not kept alive here. If it is collected, a new id is still stored but not
     * reported.
     */
    private WeakReference<AGCrossSelling2GCMManagerDelegate> delegate;

    /**
     * Sender ID used for GCM registration, set by registerForTokenWithDelegateAndSenderID.
     */
    private static String SENDER_ID = null;

    public static final String EXTRA_MESSAGE = "message";
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";


    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing own package is rethrown unchecked.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Returns the shared preferences where the registration ID is persisted.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        return context.getSharedPreferences("AGCrossSelling2GCM",
                Context.MODE_PRIVATE);
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            AGCrossSelling2Logger.log("Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            AGCrossSelling2Logger.log("App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * Registers the application with GCM servers.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    private void register(Context context) {
        String msg = "";
        try {
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(context);
            }
            // Blocks on network I/O. On IOException nothing is stored and the delegate is not
            // called.
            regid = gcm.register(SENDER_ID);
            msg = "Device registered";

            AGCrossSelling2GCMManagerDelegate currentDelegate = this.delegate.get();
            if (currentDelegate != null) {
                // The delegate is told before the id is persisted.
                currentDelegate.newTokenReceived(regid);
            }

            // Persist the regID - no need to register again.
            storeRegistrationId(context, regid);
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
        }

        AGCrossSelling2Logger.log(msg);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGcmPreferences(context);
        int appVersion = getAppVersion(context);
        AGCrossSelling2Logger.log("Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        // commit() writes synchronously, so the id is stored before this returns.
        editor.commit();

    }

    @Override
    public void registerForTokenWithDelegateAndSenderID(AGCrossSelling2GCMManagerDelegate delegate, String senderId) {
        this.delegate = new WeakReference(delegate);
        SENDER_ID = senderId;

        gcm = GoogleCloudMessaging.getInstance(
                AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext());
        // An empty result means there is no stored id or the app version changed.
        regid = getRegistrationId(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext());

        // A valid cached id is reused without notifying the delegate. Only a fresh registration
        // reaches it.
        if (regid.length() == 0) {
            register(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext());
        }
    }
}
