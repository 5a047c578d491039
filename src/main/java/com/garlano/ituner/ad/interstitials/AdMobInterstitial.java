/*
 * Loads and shows an AdMob interstitial for one ad unit, and passes the SDK's loaded, failed and
 * closed events on to the manager listener held by the base class. The string resource passed to
 * the constructor picks which metadata key holds the unit id, so several instances can use
 * different units. The constructor reads that id from the application's metadata bundle. load()
 * builds a request with the user's gender, birthday and any keywords from the running media
 * service, then posts to the main thread, which creates the ad object on first use and loads it.
 * show() works only once that posted task has created the object.
 */
package com.garlano.ituner.ad.interstitials;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.utils.LoginUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.List;

public class AdMobInterstitial extends InterstitialBase {

    /**
     * Ad unit id read from the metadata bundle; it stays null when the bundle is missing, and then
     * load() reports a load error instead of requesting.
     */
    private String mAdMobInterstitialKey;
    /**
     * String resource id whose text is the metadata key to look up for this instance's ad unit.
     */
    private final int mKeyStringId;
    /**
     * Created on the main thread by the first posted load and reused by later loads; null until
     * that task has run.
     */
    private InterstitialAd mInterstitialAdView;
    /**
     * Each callback null-checks the manager listener, since it may be set after construction or
     * never; without a listener the events are dropped.
     */
    private AdListener mAdListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            if (mManagerListener != null)
                mManagerListener.onDismiss();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            if (mManagerListener != null)
                mManagerListener.onLoadError();
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            if(mManagerListener != null)
                mManagerListener.onLoadSuccess();
        }
    };

    protected AdMobInterstitial(Activity activity, String networkType, int keyStringId) {
        super(networkType, activity);
        mKeyStringId = keyStringId;
        loadKeys();
    }

    @Override
    public void destroy() {}

    @Override
    public void load() {
        // Without an ad unit id no request is built and the failure is reported at once,
        // synchronously.
        if (mAdMobInterstitialKey == null || mAdMobInterstitialKey.isEmpty()) {
            if(mManagerListener != null)
                mManagerListener.onLoadError();
            return;
        }

        if (mActivity != null) {
            // Any gender value other than "female" is sent as male; for example "unknown" maps to
            // GENDER_MALE.
            final AdRequest.Builder adRequest = new AdRequest.Builder()
                    .setGender(LoginUtils.getUserGender().equals("female") ? AdRequest.GENDER_FEMALE : AdRequest.GENDER_MALE)
                    .setBirthday(LoginUtils.getBirthday()).addTestDevice("6A16791B6F9FC1F9DA8D23E71B5CDE50");

            // Keywords are added only while the media service's static instance exists; otherwise
            // the request carries none.
            List<String> adKeywords = MediaService.sService != null ? MediaService.sService.getAdKeywords() : null;
            if (adKeywords != null) {
                for (String keyword : adKeywords)
                    adRequest.addKeyword(keyword);
            }

            // Creating and loading happen later on the main looper's thread, after load() has
            // returned, so results arrive through the listener and never as a return value.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (mInterstitialAdView == null) {
                        mInterstitialAdView = new InterstitialAd(mActivity);
                        mInterstitialAdView.setAdListener(mAdListener);
                        mInterstitialAdView.setAdUnitId(mAdMobInterstitialKey);
                    }
                    mInterstitialAdView.loadAd(adRequest.build());
                }
            });

        }
    }

    @Override
    public void loadKeys() {
        Bundle metadata = MyApplication.getInstance().getMetadataBundle();
        if (metadata != null) {
            mAdMobInterstitialKey = metadata.getString(MyApplication.getInstance().getString(mKeyStringId));
        }
    }

    @Override
    public boolean show() {
        // Returns true whenever the ad object exists, which holds from the first completed posted
        // load onward.
        if (mInterstitialAdView != null) {
            mInterstitialAdView.show();
            return true;
        }
        return false;
    }
}
