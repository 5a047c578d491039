/*
 * Banner for one Google Mobile Ads unit, chosen by the string resource id passed in; that string
 * names the manifest metadata entry holding the ad unit id. load builds a fresh AdView sized for
 * the device and attaches a request with user targeting and media keywords. It reports the outcome
 * to the manager listener through mAdListener. destroy releases the view on the main thread.
 */
package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class AdMobBanner extends BannerBase {

    private AdView mBannerView;

    private String mAdMobBannerKey;

    /**
     * Resource id of the metadata key name, not the ad unit id itself. The AdMob slots differ only
     * in this value.
     */
    private final int mKeyStringId;

    protected AdMobBanner(String type, Activity activity, int width, int height, BannerListener managerListener, int keyStringId) {
        super(type, activity, width, height, managerListener);

        mKeyStringId = keyStringId;

        // Keys are read once, at construction. If the metadata bundle is absent the key stays null
        // and every load reports an error.
        loadKeys();
    }

    @Override
    public void destroy() {
        super.destroy();

        // The view is destroyed on the main looper because it is an Android view. super.destroy
        // has already cleared the listener, so ad callbacks arriving later are dropped.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mBannerView != null) {
                    mBannerView.destroy();
                    mBannerView = null;
                }
            }
        });
    }

    @Override
    public View getView() {
        return mBannerView;
    }

    @Override
    public void load() {
        // Without a key no view is created and the error is reported synchronously.
        if (mAdMobBannerKey == null || mAdMobBannerKey.isEmpty()) {
            if (mManagerListener != null) {
                mManagerListener.onLoadError();
            }
        } else {
            if (mActivity != null) {

                AdSize size;
                // Only tablets in landscape get a fixed size. A width in dp below the leaderboard
                // width (for example 600 dp against 728) gets the standard banner; a wider one
                // gets the leaderboard. Every other device uses the smart banner.
                if (MyApplication.getInstance().isTablet()
                        && MyApplication.getInstance().getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE) {
                    if (Utils.pxToDp(MyApplication.getInstance()
                            .getApplicationContext(),
                            mWidth) < AdSize.LEADERBOARD.getWidth()) {
                        size = AdSize.BANNER;
                    } else {
                        size = AdSize.LEADERBOARD;
                    }
                } else {
                    size = AdSize.SMART_BANNER;
                }

                // Each load replaces the previous view, so getView must be read again after
                // loading.
                if (mBannerView != null) {
                    mBannerView.destroy();
                    mBannerView = null;
                }

                mBannerView = new AdView(mActivity);
                mBannerView.setAdListener(mAdListener);
                mBannerView.setAdUnitId(mAdMobBannerKey);
                mBannerView.setAdSize(size);

                // Gender is sent as 2 when the stored value is "female" and as 1 for anything
                // else.
                AdRequest.Builder requestBuilder = new AdRequest.Builder()
                        .setGender(LoginUtils.getUserGender().equals("female") ? 2 : 1)
                        .setBirthday(LoginUtils.getBirthday());

                // Keywords come from the media service only while it exists, so a request made
                // before it starts carries none.
                if (MediaService.sService != null) {
                    List<String> adKeywords = MediaService.sService.getAdKeywords();
                    if (adKeywords != null) {
                        for (String keyword : adKeywords)
                            requestBuilder.addKeyword(keyword);
                    }
                }

                if (mBannerView != null) {
                    mBannerView.loadAd(requestBuilder.build());
                }
            }
        }
    }

    @Override
    public void loadKeys() {
        Bundle bundle = MyApplication.getInstance().getMetadataBundle();
        if (bundle != null) {
            mAdMobBannerKey = bundle.getString(MyApplication.getInstance().getString(mKeyStringId));
        }
    }

    private AdListener mAdListener = new AdListener() {

        @Override
        public void onAdFailedToLoad(int i) {
            if (mManagerListener != null) {
                mManagerListener.onLoadError();
            }
        }

        @Override
        public void onAdLoaded() {
            if (mManagerListener != null) {
                mManagerListener.onLoadSuccess();
            }
        }

    };
}
