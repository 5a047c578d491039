/*
 * Turns a MobFox native ad into an AdMob app-install native ad. requestNativeAd starts a MobFox
 * load with the server parameter. When the ad is ready, its text items are copied into a
 * NativeAppInstallAdMapper and its images are loaded. Only in the image callback are the icon and
 * main image attached and onAdLoaded reported. The mapper's click handler opens the ad link and
 * its impression hook fires the MobFox trackers, and each of them also notifies the mediation
 * listener.
 */
package com.google.admob.mobfox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.mediation.NativeAppInstallAdMapper;
import com.google.android.gms.ads.mediation.NativeMediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventNative;
import com.google.android.gms.ads.mediation.customevent.CustomEventNativeListener;
import com.mobfox.sdk.nativeads.ImageItem;
import com.mobfox.sdk.nativeads.Native;
import com.mobfox.sdk.nativeads.NativeAd;
import com.mobfox.sdk.nativeads.NativeListener;
import com.mobfox.sdk.nativeads.TextItem;

import java.util.ArrayList;
import java.util.List;

public class MobfoxCustomNativeEvent implements CustomEventNative {

    @Override
    public void requestNativeAd(final Context context, final CustomEventNativeListener customEventNativeListener,
                                String serverParameter, NativeMediationAdRequest mediationAdRequest, Bundle bundle) {

        // A new Native is created for each request and is reached only through its listener
        // callbacks, since no field keeps it.
        Native aNative = new Native(context);
        aNative.setListener(new NativeListener() {
            @Override
            public void onNativeReady(Native aNative, com.mobfox.sdk.customevents.CustomEventNative customEventNative, final NativeAd nativeAd) {
                // The mapper is final so that the image callback below can fill it in and hand it
                // to onAdLoaded.
                final NativeAppInstallAdMapper appInstallMapper = new NativeAppInstallAdMapper() {
                    @Override
                    public void handleClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an
                        // Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setData(Uri.parse(nativeAd.getLink()));
                        // resolveActivity skips a link that no installed app can handle, which
                        // would otherwise make startActivity throw; the click is reported in
                        // either case.
                        if (intent.resolveActivity(context.getPackageManager()) != null)
                            context.startActivity(intent);
                        customEventNativeListener.onAdClicked();
                    }

                    @Override
                    public void recordImpression() {
                        // Tracker firing is left to MobFox, and then the impression is reported to
                        // the mediation listener.
                        nativeAd.fireTrackers(context);
                        customEventNativeListener.onAdImpression();
                    }
                };

                // The fields start empty, so a missing text type keeps its value empty and the
                // matching mapper setter below is skipped.
                String title = "";
                String desc = "";
                String rating = "";
                String ctaText = "";
                // Text items are matched on their type string. Unknown types are ignored, and when
                // a type repeats, the last item's text is kept.
                for (TextItem textItem : nativeAd.getTexts()) {
                    if (textItem == null)
                        continue;
                    switch (textItem.getType()) {
                        case "title":
                            title = textItem.getText();
                            break;
                        case "desc":
                            desc = textItem.getText();
                            break;
                        case "rating":
                            rating = textItem.getText();
                            break;
                        case "ctatext":
                            ctaText = textItem.getText();
                            break;
                    }
                }

                // The null checks cover a text item whose getText returned null.
                if (title != null && !title.isEmpty())
                    appInstallMapper.setHeadline(title);
                if (desc != null && !desc.isEmpty())
                    appInstallMapper.setBody(desc);
                // The rating arrives as text: for example, "4.5" sets a star rating of 4.5, while
                // "N/A" throws NumberFormatException and is skipped.
                if (rating != null && !rating.isEmpty()) {
                    try {
                        appInstallMapper.setStarRating(Double.parseDouble(rating));
                    } catch (NumberFormatException e) {
                        // non-numeric rating: leave the star rating unset
                    }
                }
                if (ctaText != null && !ctaText.isEmpty())
                    appInstallMapper.setCallToAction(ctaText);


                // onAdLoaded waits until the images finish loading, so the mapper it hands over
                // already carries its icon and main image.
                nativeAd.loadImages(context, new NativeAd.ImagesLoadedListener() {
                    @Override
                    public void onImagesLoaded(NativeAd nativeAd) {
                        ImageItem iconImg = null;
                        ImageItem mainImg = null;
                        // Images are matched by type. The last "icon" and the last "main" are
                        // kept, and a missing one leaves that asset unset.
                        for (ImageItem i : nativeAd.getImages()) {
                            switch (i.getType()) {
                                case "icon":
                                    iconImg = i;
                                    break;
                                case "main":
                                    mainImg = i;
                                    break;
                            }
                        }
                        if (iconImg != null)
                            appInstallMapper.setIcon(new MobfoxNativeMappedImage(context, iconImg.getW(), iconImg.getH(), iconImg.getImg()));
                        if (mainImg != null) {
                            // The mapper takes a list, but only the main image is added, so the
                            // list holds exactly one element.
                            List<com.google.android.gms.ads.formats.NativeAd.Image> images = new ArrayList<>();
                            images.add(new MobfoxNativeMappedImage(context, mainImg.getW(), mainImg.getH(), mainImg.getImg()));
                            appInstallMapper.setImages(images);
                        }

                        // This is reported even when no icon or main image was found.
                        customEventNativeListener.onAdLoaded(appInstallMapper);
                    }
                });
            }

            @Override
            public void onNativeClick(NativeAd nativeAd) {
                // Clicks that MobFox detects on its own are forwarded too, separately from the
                // mapper's handleClick path.
                customEventNativeListener.onAdClicked();
            }

            @Override
            public void onNativeError(Exception e) {
                // Any MobFox error is reported with the fixed code 0, and the exception itself is
                // not passed on.
                customEventNativeListener.onAdFailedToLoad(0);
            }
        });

        // Loading starts only after the listener is attached, so both the ready and the error
        // callbacks reach it.
        aNative.load(serverParameter);
    }

    /**
     * The lifecycle hooks are empty, and the adapter keeps no field to pause, resume or release.
     */
    @Override
    public void onDestroy() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }
}
