// Stand-in for the legacy AdMob mediation API (not served): the listener of a custom interstitial
// event.
package com.google.ads.mediation.customevent;

public interface CustomEventInterstitialListener {
    void onReceivedAd();

    void onFailedToReceiveAd();

    void onPresentScreen();

    void onDismissScreen();
}
