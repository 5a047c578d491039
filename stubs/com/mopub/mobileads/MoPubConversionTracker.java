// Stand-in for the MoPub SDK (not served): app-open conversions are not reported (no network).
package com.mopub.mobileads;

import android.content.Context;

public class MoPubConversionTracker {
    public void reportAppOpen(Context context) {
    }
}
