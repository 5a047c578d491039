/*
 * MoPub version of BannerBase. The ad unit id is read at construction, one MoPubView serves every
 * load call, and its loaded and failed events become the manager listener's success and error.
 */
package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.itunerlib.R;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

/**
 * MoPub banner. Its ad unit id is read from manifest metadata.
 */
public class MopubBanner extends BannerBase implements MoPubView.BannerAdListener {

    private MoPubView mBannerView;

    private String mMopubBannerKey;

    protected MopubBanner(Activity activity, int width, int height, BannerListener managerListener) {
        super(AdManager.NETWORK_MOPUB, activity, width, height, managerListener);

        // Read once per instance, like the Facebook banner's key.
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
        // A missing or empty ad unit id is reported as a load error synchronously.
        if (mMopubBannerKey == null || mMopubBannerKey.isEmpty()) {
            if (mManagerListener != null) {
                mManagerListener.onLoadError();
            }
        } else if (mActivity != null) {
            // The view is created once and kept; later loads call loadAd on it again and keep its
            // ad unit and listener.
            if (mBannerView == null) {
                mBannerView = new MoPubView(mActivity);
                mBannerView.setAdUnitId(mMopubBannerKey);
                mBannerView.setBannerAdListener(this);
            }
            mBannerView.loadAd();
        }
    }

    @Override
    public void loadKeys() {
        Bundle bundle = MyApplication.getInstance().getMetadataBundle();
        if (bundle != null) {
            // Without a metadata bundle the key stays null and load reports an error.
            mMopubBannerKey = bundle.getString(MyApplication.getInstance().getString(R.string.manifest_key_pub_mopub_banner));
        }
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        if (mManagerListener != null) {
            mManagerListener.onLoadSuccess();
        }
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        // The error code is not passed on; any failure moves the wrapper on to the next network.
        if (mManagerListener != null) {
            mManagerListener.onLoadError();
        }
    }
}
