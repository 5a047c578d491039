/*
 * Base class with empty lifecycle hooks and report methods that each format one call into a single
 * log line through log(). Subclasses override only what their network handles, as FirebaseAdapter
 * does for setProperty.
 */
package com.garlano.ituner.analytics.adapters;

import android.app.Activity;
import android.app.Service;
import android.content.res.Configuration;
import android.util.Log;

/**
 * An analytics network whose SDK is not part of this build: lifecycle calls do nothing, every report
 * goes to the log under the network's key, and nothing is sent.
 */
abstract class LoggingAdapter implements AnalyticsNetworkAdapter {

    /**
     * Log tag, which subclasses set to their simple class name.
     */
    private final String mTag;

    /**
     * The network's id (tracking id, app key or a fixed name), put in front of every line.
     */
    private final String mKey;

    LoggingAdapter(String tag, String key) {
        mTag = tag;
        mKey = key;
    }

    /**
     * Writes at debug level; key "abc" with report "screen Home" gives "abc: screen Home".
     */
    void log(String report) {
        Log.d(mTag, mKey + ": " + report);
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
        // Concatenation prints a null as "null" and the double in Java's default form, such as
        // 9.99 or 10.0.
        log("transaction " + transactionID + " " + affiliation + " " + storeID + " " + totalMonetary + " " + currencyCode);
    }

    @Override
    public void reportEvent(String category, String action, String param, long value) {
        // Example: ("player", "play", "rock", 1) logs "event player/play/rock = 1".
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
        // Example: a 1500 ms timing logs as "timing a/b/c = 1500 ms".
        log("timing " + category + "/" + action + "/" + param + " = " + valueMillis + " ms");
    }

    @Override
    public void setProperty(int dimension, String property, String value) {
        // Logs the index too, unlike FirebaseAdapter's override, which ignores it.
        log("dimension " + dimension + " " + property + " = " + value);
    }
}
