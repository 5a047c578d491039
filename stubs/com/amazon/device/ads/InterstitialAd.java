// Stand-in for the Amazon Mobile Ads SDK (not served): loads report no fill; nothing is shown.
package com.amazon.device.ads;

import android.app.Activity;

public class InterstitialAd implements Ad {
    private AdListener mListener;

    public InterstitialAd(Activity activity) {
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        AdError.postNoFill(this, mListener);
        return true;
    }

    public boolean showAd() {
        return false;
    }

    public boolean isShowing() {
        return false;
    }
}
