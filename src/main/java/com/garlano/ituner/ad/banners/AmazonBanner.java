/*
 * Banner backed by the Amazon ads SDK, with its app key read from the manifest metadata bundle at
 * construction. load registers that key, replaces any previous AdLayout with a new full-width one
 * and requests an ad. It reports the outcome to the manager listener through mAdListener.
 */
package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.DefaultAdListener;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.itunerlib.R;

public class AmazonBanner extends BannerBase {

    private AdLayout mBannerView;

    private String mAmazonAppKey;

    protected AmazonBanner(Activity activity, int width, int height, BannerListener managerListener) {
        super(AdManager.NETWORK_AMAZON, activity, width, height, managerListener);

        loadKeys();
    }

    @Override
    public void destroy() {
        super.destroy();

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
        // A missing or empty key reports an error at once and creates no view.
        if (mAmazonAppKey == null || mAmazonAppKey.isEmpty()) {
            if (mManagerListener != null) {
                mManagerListener.onLoadError();
            }
        } else {
            if (mActivity != null) {
                // The key is registered globally with the SDK on every load, before the layout is
                // created.
                AdRegistration.setAppKey(mAmazonAppKey);

                if (mBannerView != null) {
                    mBannerView.destroy();
                    mBannerView = null;
                }

                // Full width of the parent, and the height of the ad content.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

                mBannerView = new AdLayout(mActivity);

                mBannerView.setLayoutParams(layoutParams);
                mBannerView.setListener(mAdListener);

                mBannerView.loadAd(new AdTargetingOptions());
            }
        }
    }

    @Override
    public void loadKeys() {
        Bundle bundle = MyApplication.getInstance().getMetadataBundle();
        if (bundle != null) {
            mAmazonAppKey = bundle.getString(MyApplication.getInstance().getString(R.string.manifest_key_pub_amazon));
        }
    }

    /**
     * Each callback checks the manager listener because destroy clears it, and a result may arrive
     * afterwards.
     */
    private DefaultAdListener mAdListener = new DefaultAdListener() {

        @Override
        public void onAdFailedToLoad(Ad ad, AdError adError) {
            Log.e(getClass().getName(), "Amazon ad banner error: " + adError.message);
            if (mManagerListener != null) {
                mManagerListener.onLoadError();
            }
        }

        @Override
        public void onAdLoaded(Ad ad, AdProperties adProperties) {
            Log.e(getClass().getName(), "Amazon banner loaded");
            if (mManagerListener != null) {
                mManagerListener.onLoadSuccess();
            }
        }
    };
}
