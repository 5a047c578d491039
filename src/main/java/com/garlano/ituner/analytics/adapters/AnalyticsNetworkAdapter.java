/*
 * Contract every analytics network implements: activity and service lifecycle hooks, then reports
 * for screens, events, timings, goals, e-commerce and custom properties.
 */
package com.garlano.ituner.analytics.adapters;

import android.app.Activity;
import android.app.Service;
import android.content.res.Configuration;

/**
 * One analytics network. AnalyticsManager passes every lifecycle call and report to each adapter.
 */
public interface AnalyticsNetworkAdapter {
    void onActivityPause(Activity activity);

    void onActivityResume(Activity activity);

    void onActivityStart(Activity activity);

    void onActivityStop(Activity activity);

    void onConfigChanged(Configuration newConfig);

    void onServiceCreate(Service service);

    void onServiceDestroy(Service service);

    void reportEcommerceCheckoutStep(int step);

    void reportEcommerceTransaction(String transactionID, String affiliation, String storeID,
                                    double totalMonetary, String currencyCode);

    void reportEvent(String category, String action, String param, long value);

    /**
     * Carries a goal name and a number; AGCrossSellingAdapter passes on only the number.
     */
    void reportGoal(String goal, int value);

    void reportScreenView(String screenName);

    /**
     * valueMillis is a duration in milliseconds, as LoggingAdapter prints it.
     */
    void reportTimedEvent(String category, String action, String param, long valueMillis);

    /**
     * dimension is an index; FirebaseAdapter ignores it and uses property as the name.
     */
    void setProperty(int dimension, String property, String value);
}
