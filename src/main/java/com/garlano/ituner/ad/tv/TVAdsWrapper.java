/*
 * Decides when to show a TV ad and keeps one ad preloaded. Loading walks the network list in order
 * through TVAdBase instances, with this object as their listener. A ten-second retry restarts that
 * walk from the first network until some ad loads. Ads are shown either from showPreroll or from a
 * timer that is set after each load or dismissal. Both routes pass through internalShowPreroll,
 * which requires a loaded ad, enough zapping clicks and, when a first-launch time is stored, ten
 * minutes since that launch. onCreate must come before onstart, which sets mIsRunning; onDestroy
 * clears it and cancels both handlers.
 */
package com.garlano.ituner.ad.tv;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Handles showing TV ads to the user.
 */
public class TVAdsWrapper implements TVAdListener {
    private static final String TAG = TVAdsWrapper.class.getSimpleName();

    /**
     * Base for getInterval, which divides it by log10 of the session count plus one.
     */
    private static final long INTERVAL = 90000;

    private static final long RETRY_TIME = 10000;
    /**
     * getInterval clamps its result into this range, two to five minutes.
     */
    private static final long MIN_INTERVAL = 120000;
    private static final long MAX_INTERVAL = 300000;
    /**
     * Ten minutes in milliseconds. No ad is shown before this much time has passed since first
     * launch, and the first timed ad is scheduled just after it.
     */
    private static final long MINIMUM_PLAY_TIME = 600000;

    // Ad networks, tried in order
    private final List<String> mNetworks = new ArrayList<>();

    /**
     * Both handlers use the looper of the thread that builds this object, so their runnables run
     * on that thread. Keeping them separate lets retries and the ad timer be cancelled
     * independently.
     */
    private final Handler mRetryHandler = new Handler();
    private final Handler mTimerHandler = new Handler();

    /** Does the wrapper have an active context to continue execution? */
    private boolean mIsRunning = false;

    private WeakReference<Context> mContext;
    private TVAdBase mTvAd;
    /**
     * Index into mNetworks of the network now loading. prefetch resets it to 0 and onLoadError
     * advances it.
     */
    private int mCurrentNetwork = 0;
    private State mState = State.NotLoaded;

    /** Just a callback. Sometimes we might attempt to load a preroll that's not guaranteed to get displayed */
    private AdManager.TVPrerollHandler mPrerollHandler;

    private enum State {
        NotLoaded,
        Loading,
        Loaded,
        Showing
    }

    private void cancelTimeBasedAd() {
        mTimerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Increments the persisted zapping counter and returns the new value, so every call counts one
     * click, including calls from the ad timer.
     */
    private int getClickCount() {
        int count = Preferences.getIntSetting(R.string.pref_key_other_zapping_click_count, 0) + 1;
        Preferences.setIntSetting(R.string.pref_key_other_zapping_click_count, count);
        return count;
    }

    /**
     * A count of 1 gives 90000 / log10(2) ≈ 298974 ms. A count of 9 gives 90000 / 1 = 90000,
     * raised to MIN_INTERVAL. From a count of 5 on, the result is always MIN_INTERVAL. A count of
     * 0 gives an infinite quotient, which the clamp lowers to MAX_INTERVAL.
     */
    private long getInterval() {
        int sessions = AnalyticsManager.getInstance().getSessionsCount() + 1;
        long result = Math.round(INTERVAL / Math.log10(sessions));
        return Math.max(Math.min(result, MAX_INTERVAL), MIN_INTERVAL);
    }

    private void internalShowPreroll(String placement) {
        boolean stillNeedsCallback = true;
        // An ad is only considered while running, with a live context and an ad object, and never
        // while one is already showing.
        if (mIsRunning && mContext.get() != null && mTvAd != null && mState != State.Showing) {
            int clicks = getClickCount();
            boolean showAd;
            // -1 means no first-launch time is stored, and then the ten-minute guard is skipped.
            long firstLaunch = Preferences.getLongSetting(R.string.pref_key_first_launch_time, -1);
            long timeSinceFirstLaunch = System.currentTimeMillis() - firstLaunch;
            if (timeSinceFirstLaunch < MINIMUM_PLAY_TIME && firstLaunch != -1) {
                // If the app has been installed for less than ten minutes, do not show ads
                showAd = false;
            } else {
                showAd = clicks >= AdManager.getInstance().getClicksNeededForZapping();
            }

            if (showAd) {
                // The guard above already excludes Showing, so this branch means the ad is Loaded.
                if (mState != State.NotLoaded && mState != State.Loading) {
                    mTvAd.show(placement);
                    mState = State.Showing;
                    resetClickCount();
                    cancelTimeBasedAd();
                    // The pending preroll callback is held until onDismiss reports that the ad
                    // closed.
                    stillNeedsCallback = false;
                    Preferences.setLongSetting(R.string.pref_key_other_last_timed_interstitial_dismissed, System.currentTimeMillis());
                } else if (MyApplication.getInstance().isNetworkAvailable()) {
                    AnalyticsManager.getInstance().reportEvent("NO_AD_SERVED", "TV", "COLOR_TV", 0);
                }
            }
        }

        // Every path that did not show an ad releases the caller at once, and clearing the handler
        // makes it fire only once.
        if (stillNeedsCallback && mPrerollHandler != null) {
            mPrerollHandler.onFinished();
            mPrerollHandler = null;
        }
    }

    /**
     * Builds an ad for the current network index and starts its load; the result comes back
     * through onLoadSuccess or onLoadError. It does nothing unless prefetch has set the state to
     * Loading.
     */
    private void loadNextNetwork() {
        if(mContext.get() != null && mIsRunning) {
            if (mState == State.Loading) {
                String nextNetwork = mNetworks.get(mCurrentNetwork);
                mTvAd = TVAdBase.Factory.createInstance(mContext.get(),
                        nextNetwork);
                mTvAd.setListener(this);
                mTvAd.load();
            }
        }
    }

    private void prefetch() {
        mCurrentNetwork = 0;
        mState = State.Loading;
        loadNextNetwork();
        // Safety net: if no load finishes within RETRY_TIME, the whole walk restarts.
        scheduleRetry();
    }

    private void resetClickCount() {
        Preferences.setIntSetting(R.string.pref_key_other_zapping_click_count, 0);
    }

    /**
     * Each run that still finds no ad calls prefetch, which posts the next retry, so retries
     * repeat every ten seconds until a load succeeds. Removing earlier callbacks keeps only one
     * retry pending.
     */
    private void scheduleRetry() {
        mRetryHandler.removeCallbacksAndMessages(null);
        mRetryHandler.postDelayed(new Runnable() {
            public void run() {
                // We are still loading, retry
                if (mState == State.NotLoaded || mState == State.Loading) {
                    prefetch();
                }
            }
        }, RETRY_TIME);
    }

    private void scheduleTimeBasedAd() {
        // Despite its name, this is the time elapsed since the last shown ad. With the default of
        // 0 it becomes very large, so the delay falls to 100 ms.
        long lastLaunch = System.currentTimeMillis() - Preferences.getLongSetting(R.string.pref_key_other_last_timed_interstitial_dismissed, 0);
        long firstLaunch = Preferences.getLongSetting(R.string.pref_key_first_launch_time, -1);
        long timeSinceFirstLaunch = System.currentTimeMillis() - firstLaunch;

        long launchInterval;
        if (timeSinceFirstLaunch < MINIMUM_PLAY_TIME) {
            // 10 minutes for first interstitial ad
            launchInterval = MINIMUM_PLAY_TIME - timeSinceFirstLaunch + 1000;
        } else {
            // Example: an interval of 120000 with the last ad 30000 ms ago gives 90000. A zero or
            // negative result is replaced by 100 ms below.
            launchInterval = getInterval() - lastLaunch;
        }

        mTimerHandler.removeCallbacksAndMessages(null);
        mTimerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                internalShowPreroll("");
            }
        }, launchInterval > 0 ? launchInterval : 100);
        Log.e(TAG, "Showing TV ad in " + (launchInterval > 0 ? launchInterval : 100));
    }

    /**
     * Stores the context weakly; ads stay off until onstart sets mIsRunning.
     */
    public void onCreate(Context context) {
        mContext = new WeakReference<>(context);
        mIsRunning = false;
    }

    public void onDestroy() {
        mIsRunning = false;
        mRetryHandler.removeCallbacksAndMessages(null);
        cancelTimeBasedAd();
    }

    @Override
    public void onDismiss() {
        // Drops the shown ad, releases any waiting preroll caller, then preloads the next ad and
        // re-arms the timer.
        mTvAd.setListener(null);
        mTvAd = null;
        mState = State.NotLoaded;
        if (mPrerollHandler != null) {
            mPrerollHandler.onFinished();
            mPrerollHandler = null;
        }
        prefetch();
        scheduleTimeBasedAd();
    }

    @Override
    public void onLoadError() {
        mTvAd.setListener(null);
        mTvAd.destroy();
        // Moves to the next network, wrapping to 0 after the last. With three networks, 0 to 1 and
        // 1 to 2 load at once, while 2 wraps to 0 and waits for the retry timer. With one network
        // the index stays 0.
        mCurrentNetwork += (mCurrentNetwork < (mNetworks.size() - 1)) ? 1 : -mCurrentNetwork;
        if(mCurrentNetwork != 0) {
            loadNextNetwork();
        } else {
            scheduleRetry();
        }
    }

    @Override
    public void onLoadSuccess() {
        mState = State.Loaded;
        // The pending retry will now find the state Loaded and stop.
        scheduleTimeBasedAd();
    }

    public void onStop() {

    }

    public void onstart(String... networks) {
        setup(networks);
        mIsRunning = true;
        prefetch();
        scheduleTimeBasedAd();
    }

    /**
     * Appends to the list, so repeated calls add networks rather than replace them. If already
     * running, it restarts loading and the timer.
     */
    public synchronized void setup(String... networks) {
        if (networks != null) {
            Collections.addAll(mNetworks, networks);
        }

        if (mIsRunning) {
            prefetch();
            scheduleTimeBasedAd();
        }
    }

    /**
     * The callback runs right away when no ad is shown, or from onDismiss once the shown ad
     * closes.
     */
    public void showPreroll(AdManager.TVPrerollHandler callback) {
        mPrerollHandler = callback;
        internalShowPreroll("");
    }
}
