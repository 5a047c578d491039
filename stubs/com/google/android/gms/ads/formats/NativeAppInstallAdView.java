// Stand-in for the AdMob SDK (not served): the frame of an app-install native ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

public final class NativeAppInstallAdView extends NativeAdView {

    public NativeAppInstallAdView(Context context) {
        super(context);
    }

    public void setPriceView(View view) {
    }

    public void setIconView(View view) {
    }

    public void setStarRatingView(View view) {
    }
}
