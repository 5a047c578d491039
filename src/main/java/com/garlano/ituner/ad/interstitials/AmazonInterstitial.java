/*
 * Wraps an Amazon interstitial and passes the SDK's dismissed, failed and loaded callbacks on to
 * the manager listener. The app key is read from the application's metadata bundle at
 * construction. load() registers that key with the SDK and requests an ad targeted by the user's
 * age. The ad object is created on the first load and kept until destroy() clears the reference,
 * after which the next load creates a new one.
 */
package com.garlano.ituner.ad.interstitials;

import android.app.Activity;
import android.os.Bundle;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.amazon.device.ads.InterstitialAd;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;

public class AmazonInterstitial extends InterstitialBase {

    /**
     * App key from metadata; if it is null or empty, load() fails immediately without touching the
     * SDK.
     */
    private String mAmazonAppKey;
    private InterstitialAd mInterstitialAdView;
    private DefaultAdListener mAdListener = new DefaultAdListener() {

        @Override
        public void onAdDismissed(Ad ad) {
            if(mManagerListener != null) {
                mManagerListener.onDismiss();
            }
        }

        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {
            if(mManagerListener != null) {
                mManagerListener.onLoadError();
            }
        }

        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            if(mManagerListener != null) {
                mManagerListener.onLoadSuccess();
            }
        }
    };

    protected AmazonInterstitial(Activity activity) {
        super("amazon", activity);
        loadKeys();
    }

    @Override
    public void destroy() {
        // Only drops the reference; the next load() builds and wires a fresh ad object.
        mInterstitialAdView = null;
    }

    @Override
    public void load() {
        if (mAmazonAppKey == null || mAmazonAppKey.isEmpty()) {
            if(mManagerListener != null)
                mManagerListener.onLoadError();
            return;
        }

        if (mActivity != null) {
            // The key is registered with the SDK before every request, so it is in place before
            // the first ad object is built.
            AdRegistration.setAppKey(mAmazonAppKey);

            // The listener is attached only when the object is created, so reused objects keep the
            // original listener.
            if (mInterstitialAdView == null) {
                mInterstitialAdView = new InterstitialAd(mActivity);
                mInterstitialAdView.setListener(mAdListener);
            }

            final AdTargetingOptions adOptions = new AdTargetingOptions();

            adOptions.setAge(LoginUtils.getAge());

            mInterstitialAdView.loadAd(adOptions);
        }
    }

    @Override
    public void loadKeys() {
        Bundle metadata = MyApplication.getInstance().getMetadataBundle();
        if (metadata != null) {
            mAmazonAppKey = metadata.getString(MyApplication.getInstance().getString(R.string.manifest_key_pub_amazon));
        }
    }

    @Override
    public boolean show() {
        // False when no ad object exists; otherwise the result of showAd() is returned as is.
        return (mInterstitialAdView != null && mInterstitialAdView.showAd());
    }
}
