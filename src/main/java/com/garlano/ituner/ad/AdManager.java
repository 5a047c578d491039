/*
 * Coordinates interstitial and banner ads for the app as one shared instance driven by activity
 * lifecycle calls. onCreate initializes the ad SDKs and creates the wrappers (except on TV). It
 * then fetches ad settings from the API, and on a reply stores app banners, settings values and
 * network priority lists before handing them to the wrappers through setupWrappers. onStart and
 * onStop count started activities, switch between Running and Initialized, and start or stop the
 * wrappers. onDestroy counts created activities and tears the wrappers down when the last one
 * goes. Ads act only while the app settings report a free app.
 */
package com.garlano.ituner.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.banners.BannerWrapper;
import com.garlano.ituner.ad.interstitials.InterstitialWrapper;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.google.android.gms.ads.MobileAds;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.millennialmedia.MMSDK;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AdManager {
    /**
     * Fallback for getClicksNeededForZapping when the server has given no value.
     */
    private static final int DEFAULT_SHOW_INTERSTITIAL_EVERY = 3;

    public static final String NETWORK_ADMOB_1 = "admob";
    public static final String NETWORK_ADMOB_2 = "admob_2";
    public static final String NETWORK_ADMOB_3 = "admob_3";
    public static final String NETWORK_ADMOB_4 = "admob_4";
    public static final String NETWORK_ADMOB_5 = "admob_5";
    public static final String NETWORK_ADMOB_CROSS_SELLING = "admob_cross_selling";
    public static final String NETWORK_AMAZON = "amazon";
    public static final String NETWORK_MOPUB = "mopub";
    public static final String NETWORK_FACEBOOK = "facebook";

    /**
     * Default network order for interstitials. It is used until the server sends its own list, or
     * when the reply has no priorities.
     */
    private static final String[] INTERSTITIAL_PRIORITIES = new String[]{NETWORK_ADMOB_1, NETWORK_ADMOB_2,
            NETWORK_ADMOB_3, NETWORK_ADMOB_4, NETWORK_ADMOB_5, NETWORK_AMAZON};
    private static final String[] BANNER_PRIORITIES = new String[]{NETWORK_AMAZON, NETWORK_ADMOB_1,
            NETWORK_ADMOB_2, NETWORK_ADMOB_3, NETWORK_ADMOB_4, NETWORK_ADMOB_5};

    private static final String[] TV_ADS_PRIORITIES = new String[]{};

    /**
     * Static, so priorities received from the server last for the process and are shared by every
     * caller; the settings callback replaces them.
     */
    private static String[] mInterstitialPriorities = INTERSTITIAL_PRIORITIES;
    private static String[] mBannerPriorities = BANNER_PRIORITIES;

    public interface TVPrerollHandler {
        void onFinished();
    }

    /**
     * NotInitialized after the last activity is destroyed, Initialized after onCreate or once no
     * activity is started, Running after onStart.
     */
    public static enum State {
        NotInitialized, Initialized, Running
    }

    private static AdManager sInstance;

    public static AdManager getInstance() {
        if (sInstance == null) {
            sInstance = new AdManager();
        }

        return sInstance;
    }

    private State mState = State.NotInitialized;

    private InterstitialWrapper mInterstitialWrapper;
    private BannerWrapper mBannerWrapper;
    private com.garlano.mytuner.dataprovider.api.APIResponse.AdSettingsValues mAdSettingsValues;

    /**
     * Counters for onCreate/onDestroy and onStart/onStop pairs, so several activities can share
     * the manager and teardown waits for the last one.
     */
    private int mCreatedCount = 0;
    private int mStartedCount = 0;

    /**
     * Guarded by its own monitor because the settings callback clears and refills it while
     * getRandomAppBanner reads it.
     */
    private final List<com.garlano.mytuner.dataprovider.api.APIResponse.AppBanner> mAppBanners = new ArrayList<>();

    /**
     * Both checks also require a free app, so a paid app never counts as initialized or running,
     * whatever mState holds.
     */
    private boolean isInitialized() {
        return mState == State.Initialized && AppSettingsManager.getInstance().isFree();
    }

    private boolean isRunning() {
        return mState == State.Running && AppSettingsManager.getInstance().isFree();
    }

    /**
     * Example: a server setting of 5 returns 5. No settings yet, or a null field, returns 3.
     */
    public int getClicksNeededForZapping() {
        return mAdSettingsValues != null && mAdSettingsValues.mShowInterstitialEvery != null
                ? mAdSettingsValues.mShowInterstitialEvery
                : DEFAULT_SHOW_INTERSTITIAL_EVERY;
    }

    public com.garlano.mytuner.dataprovider.api.APIResponse.AppBanner getRandomAppBanner() {
        synchronized (mAppBanners) {
            com.garlano.mytuner.dataprovider.api.APIResponse.AppBanner chosenBanner = null;
            if (!mAppBanners.isEmpty()) {
                // Uniform pick: with 4 banners the index is 0 to 3. An empty list returns null.
                int index = new Random().nextInt(mAppBanners.size());
                chosenBanner = mAppBanners.get(index);
            }
            return chosenBanner;
        }
    }

    /******************************************
     * Lifecycle
     ******************************************/

    public synchronized void onCreate(final Activity activity, final int clickLayout) {
        mCreatedCount++;

        Utils.reportAdblockerPresence();

        // Any exception from MMSDK initialization is swallowed so the Mobile Ads setup below still
        // runs.
        try {
            MMSDK.initialize(activity);
        } catch (Exception e) {

        }

        MobileAds.initialize(activity.getApplicationContext());
        MobileAds.setAppVolume(0); // mute

        // On TV no wrappers are created, so later lifecycle calls skip every wrapper step.
        if (!MyApplication.getInstance().isTV()) {
            // Wrappers are reused across activities and rebuilt only after onDestroy has nulled
            // them.
            if (mInterstitialWrapper == null) {
                mInterstitialWrapper = new InterstitialWrapper();
            }

            mInterstitialWrapper.onCreate();

            if (mBannerWrapper == null) {
                mBannerWrapper = new BannerWrapper();
            }

            mBannerWrapper.onCreate();

        }

        mState = State.Initialized;

        // Right after setting Initialized this is true only for a free app, so paid apps never
        // fetch ad settings.
        if (isInitialized()) {
            ListenableFuture<com.garlano.mytuner.dataprovider.api.APIResponse.AdSettings> musicSettingsFuture =
                    com.garlano.mytuner.dataprovider.api.API.getAdSettings(AppSettingsManager
                            .getInstance().getAppCodename());

            Futures.addCallback(musicSettingsFuture, new FutureCallback<com.garlano
                    .mytuner.dataprovider.api.APIResponse.AdSettings>() {
                @Override
                public void onSuccess(com.garlano.mytuner.dataprovider.api.APIResponse
                                              .AdSettings result) {
                    // A null result leaves banners, settings and priorities as they were and does
                    // not call setupWrappers.
                    if (result != null) {

                        if (result.mAppBanners != null) {
                            synchronized (mAppBanners) {
                                mAppBanners.clear();
                                mAppBanners.addAll(result.mAppBanners);
                            }
                        }

                        mAdSettingsValues = result.mAdSettingsValues;

                        // A reply without priorities falls back to the built-in orders rather than
                        // keeping earlier server values.
                        mInterstitialPriorities = result.mAdNetworkPriorities != null ?
                                result.mAdNetworkPriorities.mInterstitialPriorities
                                : INTERSTITIAL_PRIORITIES;

                        mBannerPriorities = result.mAdNetworkPriorities != null ?
                                result.mAdNetworkPriorities.mBannerPriorities
                                : BANNER_PRIORITIES;
                        setupWrappers(activity, clickLayout);
                    }

                }

                @Override
                public void onFailure(Throwable t) {
                    // On failure the wrappers are still set up, using whatever priorities are
                    // currently stored.
                    setupWrappers(activity, clickLayout);
                }
            });

        }
    }

    public synchronized void onDestroy() {
        mCreatedCount--;

        // Teardown happens only after every created activity is destroyed. Nulling the wrappers
        // makes the next onCreate build fresh ones.
        if (mCreatedCount <= 0) {
            mState = State.NotInitialized;
            if (mInterstitialWrapper != null) {
                mInterstitialWrapper.onDestroy();
                mInterstitialWrapper = null;
            }
            if (mBannerWrapper != null) {
                mBannerWrapper.onDestroy();
                mBannerWrapper = null;
            }
        }
    }

    public synchronized void onStart(Activity activity, int clickLayout) {
        mStartedCount++;

        // State is set before the check, so isRunning below is false only when the app is not
        // free, and then the click layout is hidden.
        mState = State.Running;

        ViewGroup clickLayoutGroup = (ViewGroup) activity.findViewById(clickLayout);
        if (!isRunning()) {
            if (clickLayoutGroup != null) {
                clickLayoutGroup.setVisibility(View.GONE);
            }
        } else {
            if (mInterstitialWrapper != null) {
                // Wrappers start with whatever priorities are stored now. A settings reply
                // arriving later reaches them through setupWrappers.
                mInterstitialWrapper.onStart(activity, mInterstitialPriorities);
            }

            // The banner needs the click layout from this activity; if the id is not found, the
            // banner is not started.
            if (mBannerWrapper != null && clickLayoutGroup != null) {
                clickLayoutGroup.setVisibility(View.VISIBLE);
                mBannerWrapper.onStart(activity, clickLayoutGroup, mBannerPriorities);
            }
        }
    }

    public synchronized void onStop() {
        mStartedCount--;

        // Wrappers stop and the state drops back to Initialized only when no activity remains
        // started.
        if (mStartedCount <= 0) {
            mState = State.Initialized;

            if (mInterstitialWrapper != null) {
                mInterstitialWrapper.onStop();
            }
            if (mBannerWrapper != null) {
                mBannerWrapper.onStop();
            }
        }
    }

    /**
     * Called from the settings callback with the activity passed to onCreate. It is synchronized
     * so it does not interleave with lifecycle calls.
     */
    public synchronized void setupWrappers(Activity activity, int clickLayout) {

        if (mInterstitialWrapper != null) {
            mInterstitialWrapper.setup(activity, mInterstitialPriorities);
        }

        ViewGroup clickLayoutGroup = (ViewGroup) activity.findViewById(clickLayout);
        if (mBannerWrapper != null && clickLayoutGroup != null) {
            mBannerWrapper.setup(activity, clickLayoutGroup, mBannerPriorities);
        }
    }

    public void showInterstitialForZapping() {
        // The analytics event is sent on every call and records whether the in-app purchase was
        // made, even when no interstitial is shown.
        boolean userDidFullUnlock = Preferences
                .getBooleanSetting(R.string.pref_key_other_did_buy_inapp, false);
        AnalyticsManager.getInstance().reportEvent("USER_INTERACTION",
                "PLAY", userDidFullUnlock ? "INAPP" : "NO INAPP", 0L);
        // The interstitial is forced only while running in a free app, and only if a wrapper
        // exists.
        if (isRunning()) {
            if (mInterstitialWrapper != null) {
                mInterstitialWrapper.forceShowInterstitial();
            }
        }
    }

    /**
     * Calls the handler at once without showing any ad, so callers continue immediately.
     */
    public void showTvPreroll(TVPrerollHandler prerollHandler) {
        prerollHandler.onFinished();
    }

}
