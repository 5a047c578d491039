/*
 * A FrameLayout that shows a native ad in two stages: it first fills itself with a randomly chosen
 * built-in promotion, then asks the Mobile Ads SDK for an app-install or content ad and, when one
 * arrives, replaces its children with the inflated layout wrapped in the matching SDK ad view.
 * Every populate path inflates the layout held in mViewResource, looks up the same view ids, and
 * skips any id the layout lacks. All view changes are posted to the main looper, so they run on
 * the UI thread whichever thread triggers them. The flags mIsLoading and mDidLoadSuccessfully
 * track the request so callers can check canReload before calling startLoading again.
 */
package com.garlano.ituner.ad.natives;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.garlano.itunerlib.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.google.android.gms.ads.formats.NativeContentAd;
import com.google.android.gms.ads.formats.NativeContentAdView;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Random;
import java.util.UUID;

public class AdvancedNativeAd extends FrameLayout {

    /**
     * Called only after the SDK reports a successful load, not when the built-in fallback is shown
     * and not when loading fails.
     */
    public interface Listener {
        void onAdLoaded();
    }

    private static final String TAG = "AdvancedNativeAd";

    /**
     * Random non-negative id fixed at construction; the shown code uses it only for hashCode.
     */
    private final long mAdId;

    /**
     * Layout inflated by every populate method; the SDK and failure paths also look up a
     * loading_overlay view in it and call it directly, so the layout must contain that id.
     */
    private int mViewResource;
    /**
     * mIsLoading is true from just before loadAd until the SDK reports success or failure;
     * mDidLoadSuccessfully becomes true only in onAdLoaded and nothing here resets it afterwards.
     */
    private boolean mIsLoading;
    private boolean mDidLoadSuccessfully;

    /**
     * All four constructors do the same setup: a random id, the default layout and both flags
     * false.
     */
    public AdvancedNativeAd(Context context) {
        super(context);

        // Masking with Long.MAX_VALUE clears the sign bit, so a value such as 0x8000000000000001
        // becomes 1 and the id always lies in 0..Long.MAX_VALUE.
        mAdId = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;

        setResource(R.layout.native_ad);

        mIsLoading = false;
        mDidLoadSuccessfully = false;
    }

    public AdvancedNativeAd(Context context, AttributeSet attrs) {
        super(context, attrs);

        mAdId = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;

        setResource(R.layout.native_ad);

        mIsLoading = false;
        mDidLoadSuccessfully = false;
    }

    public AdvancedNativeAd(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mAdId = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;

        setResource(R.layout.native_ad);

        mIsLoading = false;
        mDidLoadSuccessfully = false;
    }

    public AdvancedNativeAd(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        mAdId = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;

        setResource(R.layout.native_ad);

        mIsLoading = false;
        mDidLoadSuccessfully = false;
    }

    /**
     * True for a fresh instance or after onAdFailedToLoad; false while a request is in flight and
     * permanently after a success.
     */
    public boolean canReload() {
        return !mIsLoading && !mDidLoadSuccessfully;
    }

    @Override
    public int hashCode() {
        // Long.hashCode folds the high and low 32 bits of the id together with XOR.
        return Long.valueOf(mAdId).hashCode();
    }

    /**
     * Shows one built-in promotion at once, without the SDK: its name and description, a fixed
     * 4.5-star rating and an icon loaded through Picasso; a tap anywhere on the content opens the
     * promotion's link.
     */
    public void populateWithRandomInHouse() {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // Passing this frame as root with attachToRoot false gives the content layout
                // params from this frame, while the actual adding is left to addView below.
                ViewGroup content = (ViewGroup) inflater.inflate(mViewResource, AdvancedNativeAd.this, false);
                TextView headlineView = (TextView) content.findViewById(R.id.appinstall_headline);
                TextView bodyView = (TextView) content.findViewById(R.id.appinstall_body);
                ImageView iconView = (ImageView) content.findViewById(R.id.appinstall_app_icon);
                View actionView = content.findViewById(R.id.appinstall_call_to_action);
                RatingBar ratingBar = (RatingBar) content.findViewById(R.id.appinstall_stars);

                final InHouseNative nativeAd = InHouseNative.getRandomInHouseNative();

                if (headlineView != null) {
                    headlineView.setText(nativeAd.mName);
                }

                if (bodyView != null) {
                    bodyView.setText(nativeAd.mDescription);
                }

                if (ratingBar != null) {
                    ratingBar.setRating(4.5F );
                }

                if (actionView != null) {
                    // A non-clickable call-to-action does not consume taps, so they reach the
                    // click listener set on the whole content.
                    actionView.setClickable(false);
                }

                if (iconView != null) {
                    // Clears any earlier image before Picasso loads the drawable resource
                    // asynchronously.
                    iconView.setImageResource(0);

                    Picasso.with(getContext())
                            .load(nativeAd.mIconRes)
                            .into(iconView);
                }

                // Removing first keeps exactly one content tree in the frame; the SDK paths do the
                // same when they replace this fallback.
                removeAllViews();
                addView(content);

                content.setOnClickListener(new OnClickListener() {
                    @Override public void onClick(View view) {
                        // If no activity can open the link, or starting one fails for any other
                        // reason, the exception is caught and the tap simply does nothing.
                        try {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(nativeAd.mUrl));
                            getContext().startActivity(i);
                        } catch (Exception e) {}
                    }
                });
            }
        });
    }

    /**
     * Affects only later populate calls; content already shown keeps the layout it was inflated
     * from.
     */
    public void setResource(int viewResource) {
        mViewResource = viewResource;
    }

    /**
     * Shows the built-in fallback immediately, then requests an SDK ad. A loaded ad of either
     * format replaces the fallback, and onAdLoaded notifies the listener. On failure the fallback
     * stays as the final content.
     */
    public void startLoading(final Listener listener) {
        if (getContext() == null) {
            Log.e(TAG, "context and parent view must not be null!");
            return;
        }

        populateWithRandomInHouse();

        // Asks the SDK for image URLs instead of downloaded drawables, which is why both SDK
        // populate methods fall back to Picasso when getDrawable is null.
        NativeAdOptions nativeAdOptions = new NativeAdOptions.Builder()
                .setReturnUrlsForImageAssets(true)
                .build();

        // The placement id comes from a string resource; either format may be served, and each is
        // routed to its own populate method.
        AdLoader adLoader = new AdLoader.Builder(getContext(),
                getContext().getString(R.string.ads_advanced_native_placement))
                .forAppInstallAd(new NativeAppInstallAd.OnAppInstallAdLoadedListener() {
                    @Override public void onAppInstallAdLoaded(NativeAppInstallAd appInstallAd) {
                        populateAppInstallAdView(appInstallAd);
                    }
                })
                .forContentAd(new NativeContentAd.OnContentAdLoadedListener() {
                    @Override public void onContentAdLoaded(NativeContentAd contentAd) {
                        populateContentAdView(contentAd);
                    }
                })
                .withNativeAdOptions(nativeAdOptions)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        Log.e(TAG, "onAdFailedToLoad: " + errorCode);

                        // The fallback path never hides the overlay, so hiding it here reveals the
                        // built-in promotion as the final content.
                        findViewById(R.id.loading_overlay).setVisibility(GONE);

                        // Clearing both flags makes canReload return true, so a caller can retry.
                        mIsLoading = false;
                        mDidLoadSuccessfully = false;
                    }

                    @Override public void onAdClosed() {
                        Log.e(TAG, "onAdClosed");
                    }

                    @Override public void onAdLeftApplication() {
                        Log.e(TAG, "onAdLeftApplication");
                    }

                    @Override public void onAdOpened() {
                        Log.e(TAG, "onAdOpened");
                    }

                    @Override public void onAdLoaded() {
                        Log.e(TAG, "onAdLoaded");

                        // After this, canReload stays false for this instance.
                        mIsLoading = false;
                        mDidLoadSuccessfully = true;

                        // A null listener is allowed; the load then completes without
                        // notification.
                        if (listener != null) {
                            listener.onAdLoaded();
                        }
                    }
                })
                .build();

        // Set before loadAd so that canReload returns false for the whole duration of the request.
        mIsLoading = true;
        adLoader.loadAd(new AdRequest.Builder()
                .build());
    }

    /**
     * Registers each child found in the layout with a NativeAppInstallAdView as the matching asset
     * view and fills it from the ad's assets; children the layout lacks are skipped.
     */
    private void populateAppInstallAdView(NativeAppInstallAd nativeAppInstallAd) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        final NativeAppInstallAd finalNativeAppInstallAd = nativeAppInstallAd;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View content = inflater.inflate(mViewResource, AdvancedNativeAd.this, false);

                TextView headlineView = (TextView) content.findViewById(R.id.appinstall_headline);
                TextView bodyView = (TextView) content.findViewById(R.id.appinstall_body);
                TextView advertiserView = (TextView) content.findViewById(R.id.appinstall_advertiser);
                TextView priceView = (TextView) content.findViewById(R.id.appinstall_price);
                View actionView = content.findViewById(R.id.appinstall_call_to_action);
                ImageView iconView = (ImageView) content.findViewById(R.id.appinstall_app_icon);
                RatingBar ratingBar = (RatingBar) content.findViewById(R.id.appinstall_stars);

                NativeAppInstallAdView adView = new NativeAppInstallAdView(getContext());

                if (headlineView != null) {
                    adView.setHeadlineView(headlineView);

                    headlineView.setText(finalNativeAppInstallAd.getHeadline());
                }

                if (bodyView != null) {
                    adView.setBodyView(bodyView);

                    bodyView.setText(finalNativeAppInstallAd.getBody());
                }

                if (priceView != null) {
                    adView.setPriceView(priceView);

                    priceView.setText(finalNativeAppInstallAd.getPrice());

                    // A null or empty price hides the view instead of showing a blank field.
                    if (finalNativeAppInstallAd.getPrice() == null || finalNativeAppInstallAd.getPrice().length() == 0) {
                        priceView.setVisibility(View.GONE);
                    }
                }

                if (actionView != null) {
                    adView.setCallToActionView(actionView);

                    if (actionView instanceof Button) {
                        ((Button) actionView).setText(finalNativeAppInstallAd.getCallToAction());
                    }
                }

                if (iconView != null) {
                    adView.setIconView(iconView);

                    iconView.setImageResource(0);

                    // The SDK drawable is used when present; otherwise the URL is loaded through
                    // Picasso, and if both are null the icon stays cleared.
                    if (finalNativeAppInstallAd.getIcon().getDrawable() != null) {
                        iconView.setImageDrawable(finalNativeAppInstallAd.getIcon().getDrawable());
                    } else if (finalNativeAppInstallAd.getIcon().getUri() != null) {
                        Picasso.with(getContext())
                                .load(finalNativeAppInstallAd.getIcon().getUri())
                                .into(iconView);
                    }
                }

                if (ratingBar != null) {
                    adView.setStarRatingView(ratingBar);

                    // A null rating hides the stars instead of showing zero.
                    if (finalNativeAppInstallAd.getStarRating() != null) {
                        ratingBar.setRating(finalNativeAppInstallAd.getStarRating().floatValue());
                        ratingBar.setVisibility(VISIBLE);
                    } else {
                        ratingBar.setVisibility(GONE);
                    }
                }

                // App-install ads have no advertiser asset, so the advertiser view is hidden.
                if (advertiserView != null) {
                    // app install ads have no advertiser field
                    advertiserView.setVisibility(GONE);
                }

                // Binds the ad only after all asset views have been registered and filled.
                adView.setNativeAd(finalNativeAppInstallAd);

                // The SDK view sits between this frame and the inflated content, and both fill the
                // frame.
                removeAllViews();
                adView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // findViewById searches the subtree just added, so this finds the overlay in the
                // new content and ends the loading display; the flags are updated separately in
                // onAdLoaded.
                findViewById(R.id.loading_overlay).setVisibility(GONE);
            }
        });
    }

    /**
     * Content-ad counterpart of populateAppInstallAdView: it uses the same layout and ids, but the
     * icon slot shows the first of the ad's images, the advertiser is shown, and price and rating
     * are hidden.
     */
    private void populateContentAdView(NativeContentAd nativeContentAd) {
        Handler mainHandler = new Handler(Looper.getMainLooper());

        final NativeContentAd finalNativeContentAd = nativeContentAd;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                LayoutInflater inflater= LayoutInflater.from(getContext());
                View content = inflater.inflate(mViewResource, AdvancedNativeAd.this, false);

                TextView headlineView = (TextView) content.findViewById(R.id.appinstall_headline);
                TextView bodyView = (TextView) content.findViewById(R.id.appinstall_body);
                TextView advertiserView = (TextView) content.findViewById(R.id.appinstall_advertiser);
                TextView priceView = (TextView) content.findViewById(R.id.appinstall_price);
                ImageView iconView = (ImageView) content.findViewById(R.id.appinstall_app_icon);
                View actionView = content.findViewById(R.id.appinstall_call_to_action);
                RatingBar ratingBar = (RatingBar) content.findViewById(R.id.appinstall_stars);

                NativeContentAdView contentView = new NativeContentAdView(getContext());

                if (headlineView != null) {
                    contentView.setHeadlineView(headlineView);

                    headlineView.setText(finalNativeContentAd.getHeadline());
                }

                if (bodyView != null) {
                    contentView.setBodyView(bodyView);

                    bodyView.setText(finalNativeContentAd.getBody());
                }

                if (advertiserView != null) {
                    contentView.setAdvertiserView(advertiserView);

                    advertiserView.setText(finalNativeContentAd.getAdvertiser());
                    advertiserView.setVisibility(VISIBLE);
                }

                if (iconView != null) {
                    contentView.setImageView(iconView);

                    iconView.setImageResource(0);

                    List<NativeAd.Image> images = finalNativeContentAd.getImages();
                    // A null or empty image list leaves the cleared image slot blank.
                    if (images != null && images.size() > 0) {
                        NativeAd.Image image = images.get(0);
                        // Same drawable-then-URL order as the app-install icon.
                        if (image.getDrawable() != null) {
                            iconView.setImageDrawable(image.getDrawable());
                        } else if (image.getUri() != null) {
                            Picasso.with(getContext())
                                    .load(image.getUri())
                                    .into(iconView);
                        }
                    }
                }

                if (actionView != null) {
                    contentView.setCallToActionView(actionView);

                    if (actionView instanceof Button) {
                        ((Button) actionView).setText(finalNativeContentAd.getCallToAction());
                    }
                }

                // content ads have no rating or price
                if (ratingBar != null) {
                    ratingBar.setVisibility(GONE);
                }

                if (priceView != null) {
                    priceView.setVisibility(GONE);
                }

                // As in the app-install path, the ad is bound after its views are registered.
                contentView.setNativeAd(finalNativeContentAd);

                removeAllViews();
                contentView.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // Hides the overlay inside the newly added content.
                findViewById(R.id.loading_overlay).setVisibility(GONE);
            }
        });
    }

    /**
     * Fixed pool of built-in promotions used as the immediate fallback; each entry holds a name, a
     * description, a link opened on tap and a drawable resource for the icon.
     */
    private static class InHouseNative {
        private static final InHouseNative[] IN_HOUSE_ADS = new InHouseNative[] {
                new InHouseNative(
                        "myTuner Radio Free",
                        "More than 180 countries and 30 000 radio stations available in this app",
                        "https://play.google.com/store/apps/details?id=com.garlano.itunerfree",
                        R.drawable.mytuner),

                new InHouseNative(
                        "FEWS",
                        "Read or listen to the News",
                        "https://play.google.com/store/apps/details?id=com.garlano.fews",
                        R.drawable.fews)
        };

        final String mName;
        final String mDescription;
        final String mUrl;
        final int mIconRes;

        InHouseNative(String name, String description, String url, int iconResource) {
            mName = name;
            mDescription = description;
            mUrl = url;
            mIconRes = iconResource;
        }

        static InHouseNative getRandomInHouseNative() {
            // A new Random is created on each call and picks an entry uniformly; with two entries
            // nextInt(2) returns 0 or 1.
            return IN_HOUSE_ADS[new Random().nextInt(IN_HOUSE_ADS.length)];
        }
    };

}
