package com.garlano.ituner.analytics.adapters;

import android.content.Context;

/**
 * Google Analytics, whose SDK is not part of this build: every report goes to the log under the
 * tracking id, and nothing is sent.
 */
public class GoogleAnalyticsAdapter extends LoggingAdapter {

    public GoogleAnalyticsAdapter(Context context, String trackingId) {
        super(GoogleAnalyticsAdapter.class.getSimpleName(), trackingId);
    }
}
