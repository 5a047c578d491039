// Stand-in for the AdMob SDK (not served): the listener of a custom native event.
package com.google.android.gms.ads.mediation.customevent;

import com.google.android.gms.ads.mediation.NativeAppInstallAdMapper;

public interface CustomEventNativeListener {
    void onAdLoaded(NativeAppInstallAdMapper mapper);

    void onAdFailedToLoad(int errorCode);

    void onAdClicked();

    void onAdImpression();
}
