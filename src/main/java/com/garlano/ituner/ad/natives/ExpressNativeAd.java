/*
 * Loads one fixed-size express native ad per call and hands the resulting view to a callback; no
 * state is kept between calls. The request carries keywords from the media service when a static
 * instance exists, and the ad size comes from integer resources.
 */
package com.garlano.ituner.ad.natives;

import android.content.Context;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import java.util.List;

public class ExpressNativeAd extends AdListener {

    public interface NativeAdListener {
        void onNativeAdLoaded(NativeExpressAdView nativeAd);

        void onNativeAdFailedToLoad(NativeExpressAdView nativeAd);
    }

    /**
     * Returns without any callback when context is null. Otherwise it creates a new view and
     * returns at once; the listener receives that view asynchronously.
     */
    public static void load(final Context context, final NativeAdListener listener) {
        if (context == null) return;

        final AdRequest.Builder builder = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID");

        // Keywords are read only when the static service instance is set; with no service or a
        // null list, the request carries no keywords.
        List<String> adKeywords = MediaService.sService != null
                ? MediaService.sService.getAdKeywords()
                : null;
        if (adKeywords != null) {
            for (String keyword : adKeywords) {
                builder.addKeyword(keyword);
            }
        }

        final int adWidth = context.getResources().getInteger(R.integer.native_ad_width);
        final int adHeight = context.getResources().getInteger(R.integer.native_ad_height);

        final NativeExpressAdView admobNativeAd = new NativeExpressAdView(context);
        admobNativeAd.setAdUnitId("YOUR_AD_UNIT_ID");
        // AdSize takes its width and height in dp, read here from integer resources.
        admobNativeAd.setAdSize(new AdSize(adWidth, adHeight));
        admobNativeAd.setAdListener(new AdListener() {
            @Override
            public final void onAdFailedToLoad(int i) {
                // The failed view is passed on too, so the caller can drop or retry it.
                if (listener != null) {
                    listener.onNativeAdFailedToLoad(admobNativeAd);
                }
            }

            @Override
            public final void onAdLoaded() {
                if (listener != null) {
                    listener.onNativeAdLoaded(admobNativeAd);
                }
            }
        });

        admobNativeAd.loadAd(builder.build());
    }

}
