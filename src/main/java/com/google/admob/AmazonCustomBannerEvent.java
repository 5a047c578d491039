/*
 * Adapts an Amazon AdLayout banner to the AdMob custom-event banner interface. requestBannerAd
 * registers the server-supplied app key, builds a layout sized to the requested AdSize, forwards
 * the Amazon listener callbacks to the mediation listener, and starts a load with age targeting.
 * The layout is kept in a field so that destroy can release it later.
 */
package com.google.admob;

import android.app.Activity;
import android.view.ViewGroup;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.garlano.ituner.utils.LoginUtils;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class AmazonCustomBannerEvent implements CustomEventBanner {

    /**
     * Holds the layout from the latest request; it is null before any request and after destroy.
     */
    private AdLayout mAdLayout;

    @Override
    public void destroy() {
        // The null check lets destroy run before any request, or twice in a row, without a
        // NullPointerException; clearing the field makes a later destroy do nothing.
        if (mAdLayout != null) {
            mAdLayout.destroy();
            mAdLayout = null;
        }
    }

    @Override
    public void requestBannerAd(final CustomEventBannerListener customEventBannerListener, Activity activity,
                                String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Object customEventExtra) {

        // The mediation server parameter is used directly as the Amazon app key, and it is set
        // before the ad is loaded below.
        AdRegistration.setAppKey(serverParameter);

        mAdLayout = new AdLayout(activity);
        // Width and height come from the requested AdSize, converted to pixels for this activity,
        // so the view fills the slot the mediation layer asked for.
        mAdLayout.setLayoutParams(new ViewGroup.LayoutParams(adSize.getWidthInPixels(activity), adSize.getHeightInPixels(activity)));

        mAdLayout.setListener(new AdListener() {
            @Override
            public void onAdLoaded(Ad ad, AdProperties adProperties) {
                // Only an AdLayout can be handed back as the banner view; for any other ad type,
                // neither success nor failure is reported.
                if (ad instanceof AdLayout) {
                    customEventBannerListener.onReceivedAd((AdLayout) ad);
                }
            }

            @Override
            public void onAdFailedToLoad(Ad ad, AdError adError) {
                customEventBannerListener.onFailedToReceiveAd();
            }

            @Override
            public void onAdExpanded(Ad ad) {
                customEventBannerListener.onPresentScreen();
            }

            @Override
            public void onAdCollapsed(Ad ad) {
                customEventBannerListener.onDismissScreen();
            }

            // Both collapse and dismiss report onDismissScreen.
            @Override
            public void onAdDismissed(Ad ad) {
                customEventBannerListener.onDismissScreen();
            }
        });

        AdTargetingOptions adOptions = new AdTargetingOptions();
        // The age comes from LoginUtils.getAge() and is passed through unchanged.
        adOptions.setAge(LoginUtils.getAge());

        mAdLayout.loadAd(adOptions);
    }
}
