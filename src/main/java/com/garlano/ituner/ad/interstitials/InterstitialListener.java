package com.garlano.ituner.ad.interstitials;

/**
 * Receives one interstitial network's results; InterstitialWrapper implements it.
 */
public interface InterstitialListener {
    void onDismiss();

    void onLoadError();

    void onLoadSuccess();
}
