// Stand-in for the AdMob SDK (not served): a banner view that stays empty; loads report no fill.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {
    public AdView(Context context) {
        super(context);
    }
}
