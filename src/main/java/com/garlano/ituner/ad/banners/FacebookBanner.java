/*
 * Audience Network version of BannerBase. The constructor reads the placement id, each load builds
 * a new AdView and loads it, and the SDK's callbacks go to the manager listener as success or
 * error. BannerWrapper adds getView to its container on onLoadSuccess and calls destroy to release
 * the view.
 */
package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.itunerlib.R;

/**
 * Audience Network banner: 90 dp high on tablets, 50 dp on phones. Its placement id is read from
 * manifest metadata.
 */
public class FacebookBanner extends BannerBase implements AdListener {

    private AdView mBannerView;

    private String mFacebookBannerKey;

    protected FacebookBanner(Activity activity, int width, int height, BannerListener managerListener) {
        super(AdManager.NETWORK_FACEBOOK, activity, width, height, managerListener);

        // The key is read once per instance, so a changed metadata value is seen only by a banner
        // created afterwards.
        loadKeys();
    }

    @Override
    public void destroy() {
        super.destroy();

        // The null check lets destroy run twice or before any load.
        if (mBannerView != null) {
            mBannerView.destroy();
            mBannerView = null;
        }
    }

    @Override
    public View getView() {
        return mBannerView;
    }

    @Override
    public void load() {
        // A missing or empty placement id is reported as a load error synchronously.
        if (mFacebookBannerKey == null || mFacebookBannerKey.isEmpty()) {
            if (mManagerListener != null) {
                mManagerListener.onLoadError();
            }
        } else if (mActivity != null) {
            // Each load builds a new AdView, so the previous one is destroyed before the field is
            // replaced.
            if (mBannerView != null) {
                mBannerView.destroy();
            }
            mBannerView = new AdView(mActivity, mFacebookBannerKey,
                    MyApplication.getInstance().isTablet() ? AdSize.BANNER_HEIGHT_90 : AdSize.BANNER_HEIGHT_50);
            // The listener is set before loadAd so that onAdLoaded or onError reaches this banner.
            mBannerView.setAdListener(this);
            mBannerView.loadAd();
        }
    }

    @Override
    public void loadKeys() {
        Bundle bundle = MyApplication.getInstance().getMetadataBundle();
        // Without a metadata bundle the key stays null and load reports an error.
        if (bundle != null) {
            mFacebookBannerKey = bundle.getString(MyApplication.getInstance().getString(R.string.manifest_key_pub_facebook_banner));
        }
    }

    @Override
    public void onError(Ad ad, AdError adError) {
        // Every SDK error, whatever its code, moves the wrapper on to the next network.
        if (mManagerListener != null) {
            mManagerListener.onLoadError();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (mManagerListener != null) {
            mManagerListener.onLoadSuccess();
        }
    }

    /**
     * Clicks and impressions are not passed to the manager.
     */
    @Override
    public void onAdClicked(Ad ad) {
    }

    @Override
    public void onLoggingImpression(Ad ad) {
    }
}
