package com.garlano.ituner.analytics.adapters;

import android.app.Activity;
import android.app.Service;
import android.content.res.Configuration;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.ituner.application.AppSettingsManager;

/**
 * Cross-selling library. Each activity start (re)starts it with that activity and the store the
 * app was built for; a resume hints a new session and goals are reported by their numeric id.
 * Other reports are not part of this network. The library posts to a thread that start creates,
 * so nothing is passed on before the first start (a service may report a goal before any activity).
 */
public class AGCrossSellingAdapter implements AnalyticsNetworkAdapter {

    private final long mAppId;
    private final String mSenderId;
    private boolean mStarted = false;

    public AGCrossSellingAdapter(long appId, String senderId) {
        mAppId = appId;
        mSenderId = senderId;
    }

    @Override
    public void onActivityPause(Activity activity) {
    }

    @Override
    public void onActivityResume(Activity activity) {
        if (mStarted) {
            AGCrossSelling2.hintSession();
        }
    }

    @Override
    public void onActivityStart(Activity activity) {
        AppSettingsManager settings = AppSettingsManager.getInstance();
        AGCrossSelling2.AGCrossSelling2Store store = settings.isAmazonRadio()
                ? AGCrossSelling2.AGCrossSelling2Store.AGCS2_AMAZON_STORE
                : settings.isSamsungRadio()
                ? AGCrossSelling2.AGCrossSelling2Store.AGCS2_SAMSUNG_STORE
                : AGCrossSelling2.AGCrossSelling2Store.AGCS2_GOOGLE_STORE;
        AGCrossSelling2.start(mAppId, true, store, activity, mSenderId);
        mStarted = true;
    }

    @Override
    public void onActivityStop(Activity activity) {
    }

    @Override
    public void onConfigChanged(Configuration newConfig) {
        if (mStarted) {
            AGCrossSelling2.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public void onServiceCreate(Service service) {
    }

    @Override
    public void onServiceDestroy(Service service) {
    }

    @Override
    public void reportEcommerceCheckoutStep(int step) {
    }

    @Override
    public void reportEcommerceTransaction(String transactionID, String affiliation, String storeID,
                                           double totalMonetary, String currencyCode) {
    }

    @Override
    public void reportEvent(String category, String action, String param, long value) {
    }

    @Override
    public void reportGoal(String goal, int value) {
        if (mStarted) {
            AGCrossSelling2.reachedGoal(value);
        }
    }

    @Override
    public void reportScreenView(String screenName) {
    }

    @Override
    public void reportTimedEvent(String category, String action, String param, long valueMillis) {
    }

    @Override
    public void setProperty(int dimension, String property, String value) {
    }
}
