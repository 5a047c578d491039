// Stand-in for the AdMob SDK (not served): a native express view that stays empty; loads report
// no fill.
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {
    public NativeExpressAdView(Context context) {
        super(context);
    }
}
