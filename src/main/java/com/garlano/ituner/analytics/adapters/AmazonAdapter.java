package com.garlano.ituner.analytics.adapters;

import android.app.Activity;
import android.app.Service;
import android.content.res.Configuration;
import android.util.Log;

/**
 * Amazon Mobile Analytics, whose SDK is not part of this build: every report goes to the log under
 * the app key, and nothing is sent.
 */
public class AmazonAdapter implements AnalyticsNetworkAdapter {

    private static final String TAG = AmazonAdapter.class.getSimpleName();

    private final String mAppKey;

    public AmazonAdapter(String key) {
        mAppKey = key;
    }

    private void log(String report) {
        Log.d(TAG, mAppKey + ": " + report);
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
        log("dimension " + dimension + " " + property + " = " + value);
    }
}
