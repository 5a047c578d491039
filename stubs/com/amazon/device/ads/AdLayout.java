// Stand-in for the Amazon Mobile Ads SDK (not served): a banner layout that stays empty; loads
// report no fill.
package com.amazon.device.ads;

import android.app.Activity;
import android.widget.FrameLayout;

public class AdLayout extends FrameLayout implements Ad {
    private AdListener mListener;

    public AdLayout(Activity activity) {
        super(activity);
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        AdError.postNoFill(this, mListener);
        return true;
    }

    public void destroy() {
        mListener = null;
    }
}
