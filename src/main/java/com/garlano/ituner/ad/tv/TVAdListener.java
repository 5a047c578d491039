package com.garlano.ituner.ad.tv;

/**
 * Receives one TV ad network's results; TVAdsWrapper implements it.
 */
public interface TVAdListener {
    void onDismiss();

    void onLoadError();

    void onLoadSuccess();
}
