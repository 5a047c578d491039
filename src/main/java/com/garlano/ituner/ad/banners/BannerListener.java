package com.garlano.ituner.ad.banners;

/**
 * Receives one banner network's load result; BannerWrapper implements it.
 */
public interface BannerListener {
    void onLoadError();

    void onLoadSuccess();
}
