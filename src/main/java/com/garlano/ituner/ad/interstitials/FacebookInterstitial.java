/*
 * Wraps a Facebook interstitial and serves as its own SDK listener, turning dismissed, error and
 * loaded callbacks into onDismiss, onLoadError and onLoadSuccess on the manager listener. The
 * placement id comes from the metadata bundle at construction. load() creates the ad object with
 * that id on first use and requests an ad, show() hands off to the SDK, and destroy() releases the
 * SDK object so a later load starts over.
 */
package com.garlano.ituner.ad.interstitials;

import android.app.Activity;
import android.os.Bundle;

import com.garlano.ituner.MyApplication;
import com.garlano.itunerlib.R;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class FacebookInterstitial extends InterstitialBase implements InterstitialAdListener {

    private final static String TAG = FacebookInterstitial.class.getSimpleName();
    /**
     * Placement id read from metadata; load() reports an error at once when it is null or empty.
     */
    private String mFacebookInterstitialsKey;
    private InterstitialAd mInterstitialAdView;

    protected FacebookInterstitial(Activity activity) {
        super("facebook", activity);
        loadKeys();
    }

    @Override
    public void destroy() {
        // Frees the SDK object and clears the reference, so show() returns false until the next
        // load() creates a new one.
        if (mInterstitialAdView != null) {
            mInterstitialAdView.destroy();
            mInterstitialAdView = null;
        }
    }

    @Override
    public void load() {
        if (mFacebookInterstitialsKey == null || mFacebookInterstitialsKey.isEmpty()) {
            if (mManagerListener != null)
                mManagerListener.onLoadError();
            return;
        }
        if(mActivity != null) {
            if(mInterstitialAdView == null) {
                // The placement id is fixed when the object is created, so a key changed by a
                // later loadKeys() call takes effect only after destroy().
                mInterstitialAdView = new InterstitialAd(mActivity, mFacebookInterstitialsKey);
                mInterstitialAdView.setAdListener(this);
            }
            mInterstitialAdView.loadAd();
        }
    }

    @Override
    public void loadKeys() {
        Bundle metadata = MyApplication.getInstance().getMetadataBundle();
        if (metadata != null) {
            mFacebookInterstitialsKey = metadata.getString(MyApplication.getInstance().getString(R.string.manifest_key_pub_facebook_interstitial));
        }
    }

    @Override
    public boolean show() {
        return mInterstitialAdView != null && mInterstitialAdView.show();
    }

    /**
     * Display, click and impression events are not forwarded; the manager hears only about load
     * results and dismissal.
     */
    @Override
    public void onInterstitialDisplayed(Ad ad) {
    }

    @Override
    public void onInterstitialDismissed(Ad ad) {
        if (mManagerListener != null)
            mManagerListener.onDismiss();
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        if (mManagerListener != null)
            mManagerListener.onLoadError();
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (mManagerListener != null)
            mManagerListener.onLoadSuccess();
    }

    @Override
    public void onAdClicked(Ad ad) {

    }

    @Override
    public void onLoggingImpression(Ad ad) {

    }
}
