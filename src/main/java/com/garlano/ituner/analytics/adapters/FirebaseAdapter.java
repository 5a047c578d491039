package com.garlano.ituner.analytics.adapters;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase Analytics: properties become user properties of FirebaseAnalytics (a stand-in here);
 * the other reports go to the log only, and nothing is sent.
 */
public class FirebaseAdapter implements AnalyticsNetworkAdapter {

    private static final String TAG = FirebaseAdapter.class.getSimpleName();

    private final FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAdapter(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    private void log(String report) {
        Log.d(TAG, report);
    }

    @Override
    public void onActivityPause(Activity activity) {
    }

    @Override
    public void onActivityResume(Activity activity) {
    }

    @Override
    public void onActivityStart(Activity activity) {
    }

    @Override
    public void onActivityStop(Activity activity) {
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
    }

    @Override
    public void onServiceCreate(Service service) {
    }

    @Override
    public void onServiceDestroy(Service service) {
    }

    @Override
    public void reportEcommerceCheckoutStep(int step) {
        log("checkout step " + step);
    }

    @Override
    public void reportEcommerceTransaction(String transactionID, String affiliation, String storeID,
                                           double totalMonetary, String currencyCode) {
        log("transaction " + transactionID + " " + affiliation + " " + storeID + " " + totalMonetary + " " + currencyCode);
    }

    @Override
    public void reportEvent(String category, String action, String param, long value) {
        log("event " + category + "/" + action + "/" + param + " = " + value);
    }

    @Override
    public void reportGoal(String goal, int value) {
        log("goal " + goal + " = " + value);
    }

    @Override
    public void reportScreenView(String screenName) {
        log("screen " + screenName);
    }

    @Override
    public void reportTimedEvent(String category, String action, String param, long valueMillis) {
        log("timing " + category + "/" + action + "/" + param + " = " + valueMillis + " ms");
    }

    @Override
    public void setProperty(int dimension, String property, String value) {
        mFirebaseAnalytics.setUserProperty(property, value);
    }
}
