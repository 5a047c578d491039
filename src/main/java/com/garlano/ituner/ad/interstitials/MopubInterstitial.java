/*
 * Adapts a MoPub SDK interstitial to InterstitialBase under the engine name "mopub". The
 * constructor reads the phone and tablet ad unit keys from the application metadata. The first
 * load builds the SDK ad with the key that matches the device type, and the SDK's loaded, failed
 * and dismissed callbacks are forwarded to the manager listener. show passes the call on to the
 * SDK ad.
 */
package com.garlano.ituner.ad.interstitials;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Locale;

public class MopubInterstitial extends InterstitialBase implements MoPubInterstitial.InterstitialAdListener {

    private MoPubInterstitial mInterstitialAdView;

    private String mMopubPhoneInterstitialKey;
    private String mMopubTabletInterstitialKey;

    protected MopubInterstitial(Activity context) {
        super("mopub", context);
        loadKeys();
    }

    /**
     * The SDK ad is set to null so that a later load builds a new one.
     */
    @Override
    public void destroy() {
        if(mInterstitialAdView != null) {
            mInterstitialAdView.destroy();
            mInterstitialAdView = null;
        }
    }

    /**
     * The SDK object is created once and reused on later loads. If the key for the device type is
     * missing or empty, a load error is reported and nothing is created, which makes the wrapper
     * move on to its next engine.
     */
    @Override
    public void load() {
        if(mActivity == null) {
            return;
        }
        if(mInterstitialAdView == null) {
            if(MyApplication.getInstance().isTablet()) {
                if(mMopubTabletInterstitialKey == null || mMopubTabletInterstitialKey.isEmpty()) {
                    if(mManagerListener != null) {
                        mManagerListener.onLoadError();
                    }
                    return;
                }
                mInterstitialAdView = new MoPubInterstitial(mActivity, mMopubTabletInterstitialKey);
            } else {
                if(mMopubPhoneInterstitialKey == null || mMopubPhoneInterstitialKey.isEmpty()) {
                    if(mManagerListener != null) {
                        mManagerListener.onLoadError();
                    }
                    return;
                }
                mInterstitialAdView = new MoPubInterstitial(mActivity, mMopubPhoneInterstitialKey);
            }
            mInterstitialAdView.setInterstitialAdListener(this);
        }

        // Targeting keywords are set again on every load, from the user's age and the first
        // character of the gender string.
        mInterstitialAdView.setKeywords(String.format(Locale.US, "m_age:%d,m_gender:%s", LoginUtils.getAge(), 
	            LoginUtils.getUserGender().charAt(0)));
        mInterstitialAdView.load();
    }

    /**
     * When the metadata bundle is null, both keys stay null and every load reports an error.
     */
    @Override
    public void loadKeys() {
        Bundle metadataBundle = MyApplication.getInstance().getMetadataBundle();
        if(metadataBundle != null) {
            mMopubPhoneInterstitialKey = metadataBundle.getString(MyApplication.getInstance().getString(R.string.manifest_key_pub_mopub_interstitial_phone));
            mMopubTabletInterstitialKey = metadataBundle.getString(MyApplication.getInstance().getString(R.string.manifest_key_pub_mopub_interstitial_tablet));
        }
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        Log.e(getClass().getName(), "mopub ad interstitial loaded");
        if (mManagerListener!=null)
            mManagerListener.onLoadSuccess();
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        Log.e(getClass().getName(), "mopub ad interstitial error");
        if (mManagerListener!=null)
            mManagerListener.onLoadError();
    }

    /**
     * The shown and clicked events are not forwarded; of these callbacks, the manager listens only
     * for dismissal.
     */
    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        Log.e(getClass().getName(), "mopub ad interstitial dismissed");
        if (mManagerListener!=null)
            mManagerListener.onDismiss();
    }

    /**
     * Returns false when no SDK ad exists, which the wrapper treats as a failed show and answers
     * with a forced refetch.
     */
    @Override
    public boolean show() {
        return mInterstitialAdView != null ? mInterstitialAdView.show() : false;
    }
}
