// Stand-in for the AdMob SDK (not served): the frame of a content native ad.
package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;

public final class NativeContentAdView extends NativeAdView {

    public NativeContentAdView(Context context) {
        super(context);
    }

    public void setAdvertiserView(View view) {
    }

    public void setImageView(View view) {
    }
}
