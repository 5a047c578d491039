/*
 * Bridges an Amazon InterstitialAd into the AdMob custom-event interstitial interface.
 * requestInterstitialAd sets the server-supplied app key, creates the ad, forwards the load,
 * failure, expand and dismiss callbacks to the mediation listener, and loads the ad with age
 * targeting. showInterstitial then displays the ad stored in the field, which
 * requestInterstitialAd must have set first.
 */
package com.google.admob;

import android.app.Activity;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;
import com.garlano.ituner.utils.LoginUtils;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class AmazonCustomInterstitialEvent implements CustomEventInterstitial {

    /**
     * Set by requestInterstitialAd and read by showInterstitial; destroy only clears this
     * reference.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    public void destroy() {
        if (mInterstitialAd != null) {
            mInterstitialAd = null;
        }
    }

    @Override
    public void requestInterstitialAd(final CustomEventInterstitialListener customEventInterstitialListener, Activity activity,
                                      String label, String serverParameter, MediationAdRequest mediationAdRequest, Object customEventExtra) {

        // The server parameter becomes the Amazon app key before the ad is created and loaded.
        AdRegistration.setAppKey(serverParameter);

        mInterstitialAd = new InterstitialAd(activity);

        mInterstitialAd.setListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                // No view is passed here, unlike the banner; the stored ad is displayed later by
                // showInterstitial.
                customEventInterstitialListener.onReceivedAd();
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                customEventInterstitialListener.onFailedToReceiveAd();
            }

            @Override
            public void onAdExpanded(Ad ad) {
                customEventInterstitialListener.onPresentScreen();
            }

            @Override
            public void onAdCollapsed(Ad ad) {
                customEventInterstitialListener.onDismissScreen();
            }

            // Collapsed and dismissed both map to onDismissScreen.
            @Override
            public void onAdDismissed(Ad ad) {
                customEventInterstitialListener.onDismissScreen();
            }
        });

        AdTargetingOptions adOptions = new AdTargetingOptions();
        adOptions.setAge(LoginUtils.getAge());

        mInterstitialAd.loadAd(adOptions);
    }

    @Override
    public void showInterstitial() {
        // The null check covers a show before any request or after destroy, and the isShowing
        // check stops a second call from showing the ad again while it is on screen.
        if (mInterstitialAd != null && !mInterstitialAd.isShowing()) {
            mInterstitialAd.showAd();
        }
    }
}
