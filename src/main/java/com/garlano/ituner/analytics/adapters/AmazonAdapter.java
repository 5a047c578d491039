package com.garlano.ituner.analytics.adapters;

/**
 * Amazon Mobile Analytics, whose SDK is not part of this build: every report goes to the log under
 * the app key, and nothing is sent.
 */
public class AmazonAdapter extends LoggingAdapter {

    public AmazonAdapter(String key) {
        super(AmazonAdapter.class.getSimpleName(), key);
    }
}
