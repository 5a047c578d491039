package com.garlano.ituner.analytics.adapters;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Firebase Analytics: properties become user properties of FirebaseAnalytics (a stand-in here);
 * the other reports go to the log only, and nothing is sent.
 */
public class FirebaseAdapter extends LoggingAdapter {

    private final FirebaseAnalytics mFirebaseAnalytics;

    public FirebaseAdapter(Context context) {
        super(FirebaseAdapter.class.getSimpleName(), "firebase");
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    @Override
    public void setProperty(int dimension, String property, String value) {
        mFirebaseAnalytics.setUserProperty(property, value);
    }
}
