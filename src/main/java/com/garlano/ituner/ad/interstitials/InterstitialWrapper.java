/*
 * Decides when to show a full-screen interstitial ad and keeps one preloaded by trying an ordered
 * list of engine names until one loads. onStart stores the activity and priorities, marks the
 * wrapper running, fetches an ad and starts a 10-second retry loop; onStop and onDestroy cancel
 * that loop, and onDestroy also drops the loaded ad. The ad callbacks onLoadSuccess, onLoadError
 * and onDismiss move mLoadingState between NotLoaded, Loading and Loaded. Each
 * forceShowInterstitial call counts a click in preferences and shows the ad once enough clicks or
 * enough time since the last timed dismissal have passed, outside a one-minute cooldown. A show
 * request that arrives during a load is kept in mNextToShowOrigin and served when the load
 * succeeds.
 */
package com.garlano.ituner.ad.interstitials;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class InterstitialWrapper implements InterstitialListener {

    private static final String TAG = InterstitialWrapper.class.getSimpleName();

    private static final long INTERVAL = (1000 * 90); // 90 SECONDS
    private static final long RETRY_TIME = 10000;
    private static final long COOLDOWN_TIME = 60000;

    private static final long MINIMUM_PLAY_TIME = 10 * 60 * 1000; // 10 MINUTES

    private static final long MIN_INTERVAL = 2 * 60 * 1000; // 2 MINUTES
    private static final long MAX_INTERVAL = 5 * 60 * 1000; // 5 MINUTES

    private Activity mActivity;
    private String[] mPriorities;
    private InterstitialBase mInterstitial;
    private final List<String> mCurrentPrioritiesList = new ArrayList<>();

    private int mCurrentTypeIndex = 0;
    private boolean mIsRunning = false;

    private LoadingState mLoadingState = LoadingState.NotLoaded;
    private InterstitialBase.Origin mNextToShowOrigin = InterstitialBase.Origin.None;

    private final Handler mRetryHandler = new Handler();

    /**
     * With 9 sessions log10(10) is 1, giving 90 s, which is raised to the 2-minute floor; with 1
     * session log10(2) is about 0.301, giving about 299 s, just under the 5-minute cap. With 0
     * sessions the divisor is 0, the quotient is infinite, Math.round yields Long.MAX_VALUE and
     * the cap gives 5 minutes. From 5 sessions on, the result is always the floor.
     */
    private long calcInterstitialInterval() {

        // The interval shrinks as the session count grows, clamped between MIN_INTERVAL and MAX_INTERVAL
        long adaptiveInterval = Math.round((double)INTERVAL / Math.log10(AnalyticsManager.getInstance().getSessionsCount()+1));
        return Math.max(Math.min(adaptiveInterval, MAX_INTERVAL), MIN_INTERVAL);
    }

    /**
     * The listener is detached before destroy so that late callbacks from the discarded ad cannot
     * change this wrapper's state.
     */
    private void destroyInterstitial() {
        if (mInterstitial != null){
            mInterstitial.setManagerListener(null);
            mInterstitial.destroy();
            mInterstitial = null;
        }
    }

    /**
     * Without force, an ad that is already Loaded is kept. Otherwise the current ad is discarded,
     * the index goes back to the first engine and the working list is rebuilt from mPriorities,
     * which onLoadError then walks. resetState(false) leaves mLoadingState alone, but load() still
     * runs for any state other than Loaded.
     */
    private void fetchInterstitial(boolean force) {
        if(mLoadingState != LoadingState.Loaded || mInterstitial == null || force) {
            destroyInterstitial();
            resetState(force);
            mCurrentPrioritiesList.clear();
            Collections.addAll(mCurrentPrioritiesList, mPriorities);
            load();
        }
    }

    /**
     * The count is kept in preferences, so it survives restarts, and is reset to zero only after a
     * successful show. The pre-increment writes and returns the new value: a stored 3 becomes 4.
     */
    private static int incrementAndGetClickCount() {
        int currentCount = Preferences.getIntSetting(R.string.pref_key_other_zapping_click_count, 0);
        Preferences.setIntSetting(R.string.pref_key_other_zapping_click_count, ++currentCount);
        return currentCount;
    }

    /**
     * mLoadingState is set to Loading before the try block, so an exception from the factory or
     * from load() passes the Loading check in onLoadError and moves on to the next engine.
     */
    private void load() {
        if(mActivity != null && !mCurrentPrioritiesList.isEmpty() && mLoadingState != LoadingState.Loaded) {

            destroyInterstitial();
            mLoadingState = LoadingState.Loading;
            String engine = mCurrentPrioritiesList.get(mCurrentTypeIndex);
            try {
                Log.e(TAG, String.format(Locale.US, "Loading interstitial for \"%s\"", engine));

                mInterstitial = InterstitialBase.Factory.createInstance(engine, mActivity);
                mInterstitial.setManagerListener(this);
                mInterstitial.load();

                AnalyticsManager.getInstance().reportEvent("INTERSTITIAL_REQUESTS", engine, "STARTED", 0);
            } catch(Exception e) {
                Log.e(TAG, String.format(Locale.US, "Error when loading interstitial for \"%s\"", engine), e);
                onLoadError();
            }
        }
    }

    private static void resetClickCount() {
        Preferences.setIntSetting(R.string.pref_key_other_zapping_click_count, 0);
    }

    /**
     * Without force, the current ad and mLoadingState are kept, and only the engine index and any
     * pending show request are cleared. With force, the ad is also discarded and the state becomes
     * NotLoaded.
     */
    private void resetState(boolean force) {
        if (force) {
            destroyInterstitial();
            mLoadingState = LoadingState.NotLoaded;
        }
        mCurrentTypeIndex = 0;
        mNextToShowOrigin = InterstitialBase.Origin.None;
    }

    /**
     * Nothing happens while the wrapper is not running. A failed show logs a logcat dump and an
     * exception to Crashlytics and forces a fresh fetch. The dismiss times are written later, in
     * onDismiss.
     */
    private void showInterstitial(InterstitialBase interstitial) {
        if (mIsRunning) {
            if (interstitial.show()) {
                Preferences.setBooleanSetting(R.string.pref_key_other_rater_interstitials, true);
                resetClickCount();

                AnalyticsManager.getInstance().reportEvent("VIEW_ADS", "INTERSTITIAL", interstitial.getType(), 0);
                AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "SAW_INTERSTITIAL", null, null, 0);
                AnalyticsManager.getInstance().reportEvent("ZAPPING", "DID_SHOW", "", 0);

                Log.e(TAG, String.format(Locale.US, "Showing interstitial for origin %s!", interstitial.getOrigin()));
            } else {
                Crashlytics.log(Log.ERROR, TAG, Utils.getLogcatDump());
                Crashlytics.logException(new Exception("Failed to show interstitial for " + interstitial.getType()));
                AnalyticsManager.getInstance().reportEvent("ZAPPING", "DID_NOT_SHOW", "", 0);
                fetchInterstitial(true);
            }
        }
    }

    private void startRetryTimer() {

        // Pending callbacks are removed first so that only one retry runnable is ever queued.
        mRetryHandler.removeCallbacksAndMessages(null);
        mRetryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // While running, the runnable forces a full refetch from the first engine every 10
                // s until an ad is Loaded, and it reschedules itself. The loop ends only when
                // onStop or onDestroy clears the handler or mIsRunning is false.
                if (mIsRunning) {

                    if (mLoadingState != LoadingState.Loaded) {
                        fetchInterstitial(true);
                        Log.e(TAG, "Interstitial took to long to load. Retrying...");
                    }

                    startRetryTimer();
                }
            }
        }, RETRY_TIME);
    }

    public synchronized void forceShowInterstitial() {

        // These early returns happen before the click is counted.
        if(mActivity == null) {
            AnalyticsManager.getInstance().reportEvent("ZAPPING", "SHOULD_NOT_SHOW", "null activity", 0);
            return;
        }
        if(mCurrentPrioritiesList.isEmpty()) {
            AnalyticsManager.getInstance().reportEvent("ZAPPING", "SHOULD_NOT_SHOW", "empty priorities", 0);
            return;
        }
        if(!mIsRunning) {
            AnalyticsManager.getInstance().reportEvent("ZAPPING", "SHOULD_NOT_SHOW", "interstitial wrapper not running", 0);
            return;
        }

        // Clicks are counted even when the minimum-play-time check below then stops the show.
        int currentClicksCount = incrementAndGetClickCount();
        long currentTime = System.currentTimeMillis();

        boolean shouldProceed = true;
        // A stored -1 means the first launch time is unknown, and a first launch time in the
        // future is ignored; neither case blocks the show. Otherwise 10 minutes must have passed
        // since the first launch.
        long firstLaunchTime = Preferences.getLongSetting(R.string.pref_key_first_launch_time, -1);
        if(firstLaunchTime != -1 && firstLaunchTime <= currentTime) {
            shouldProceed = currentTime - firstLaunchTime >= MINIMUM_PLAY_TIME;
        }

        if(!shouldProceed) {
            AnalyticsManager.getInstance().reportEvent("ZAPPING", "SHOULD_NOT_SHOW", "did not play enough yet", 0);
            return;
        }

        final long interstitialInterval = calcInterstitialInterval();
        long lastInterstitialDismissedTime = Preferences.getLongSetting(R.string.pref_key_other_last_interstitial_dismissed, 0);
        long lastTimedInterstitialDismissedTime = Preferences.getLongSetting(R.string.pref_key_other_last_timed_interstitial_dismissed, 0);

        // When no timed dismissal is stored yet, the timed clock starts now, so the first timed
        // show waits a full interval.
        if(lastTimedInterstitialDismissedTime == 0) {
            lastTimedInterstitialDismissedTime = currentTime;
            Preferences.setLongSetting(R.string.pref_key_other_last_timed_interstitial_dismissed, lastTimedInterstitialDismissedTime);
        }

        final int clickNeededForInterstitial = AdManager.getInstance().getClicksNeededForZapping();
        long secondsMissing = interstitialInterval - (currentTime - lastTimedInterstitialDismissedTime);
        int clicksMissing = clickNeededForInterstitial - currentClicksCount;

        Log.e(TAG, String.format(Locale.US, "Still %d seconds or %d clicks missing", secondsMissing < 0 ? 0 : secondsMissing, clicksMissing));

        // A timed dismiss time in the future, for example after the clock was set back, also
        // allows a timed show.
        boolean okTimed = currentTime - lastTimedInterstitialDismissedTime >= interstitialInterval || lastTimedInterstitialDismissedTime > currentTime;
        // Both cooldown flags use the dismissal time of any ad. With a 120 s interval, a timed
        // dismissal 150 s ago and a zapping dismissal 30 s ago, okTimed is true but the cooldown
        // still blocks the show.
        boolean cooledDownTimed = currentTime - lastInterstitialDismissedTime < COOLDOWN_TIME;
        boolean showTimed = okTimed && !cooledDownTimed;

        boolean okZapping = currentClicksCount >= clickNeededForInterstitial;
        boolean cooledDownZapping = currentTime - lastInterstitialDismissedTime < COOLDOWN_TIME;
        boolean showZapping = okZapping && !cooledDownZapping;

        boolean ignore = !showTimed && !showZapping;

        if(ignore) {
            AnalyticsManager.getInstance().reportEvent("ZAPPING", "SHOULD_NOT_SHOW", "", 0);

        } else {
            // When both triggers hold, Zapping wins. During a load the origin is stored and
            // onLoadSuccess shows the ad. When NotLoaded, a missed show is reported only if the
            // network is available, and no show is queued.
            if(mLoadingState == LoadingState.Loading) {
                mNextToShowOrigin = showZapping ? InterstitialBase.Origin.Zapping : InterstitialBase.Origin.Timer;
            } else if(mLoadingState == LoadingState.NotLoaded) {
                if(MyApplication.getInstance().isNetworkAvailable()) {
                    AnalyticsManager.getInstance().reportEvent("ZAPPING", "DID_NOT_SHOW", "", 0);
                    AnalyticsManager.getInstance().reportEvent("NO_AD_SERVED", "INTERSTITIAL", "", 0);
                    AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "NO_INTERSTITIAL_TO_SHOW", null, null, 0);
                }
                mNextToShowOrigin = InterstitialBase.Origin.None;
            } else {
                mNextToShowOrigin = InterstitialBase.Origin.None;
                // The origin is set before showing so that onDismiss can tell whether the timer
                // caused this show.
                mInterstitial.setOrigin(showZapping ? InterstitialBase.Origin.Zapping : InterstitialBase.Origin.Timer);
                showInterstitial(mInterstitial);
            }
        }
    }

    public synchronized void onCreate() {
        AnalyticsManager.getInstance().reportEvent("INTERSTITIAL_WRAPPER", "ON_CREATE", "", 0);
        mIsRunning = false;
    }

    public synchronized void onDestroy() {
        AnalyticsManager.getInstance().reportEvent("INTERSTITIAL_WRAPPER", "ON_DESTROY", "", 0);
        destroyInterstitial();
        resetState(true);
        mRetryHandler.removeCallbacksAndMessages(null);
        mIsRunning = false;
    }

    /**
     * Every dismissal restarts the cooldown, but only a Timer-origin dismissal restarts the timed
     * interval, so a zapping show leaves the timed clock running. A new ad is then force-fetched.
     */
    @Override
    public void onDismiss() {

        long now = System.currentTimeMillis();

        Preferences.setLongSetting(R.string.pref_key_other_last_interstitial_dismissed, now);
        if (mInterstitial != null && mInterstitial.getOrigin() == InterstitialBase.Origin.Timer) {
            Preferences.setLongSetting(R.string.pref_key_other_last_timed_interstitial_dismissed, now);
        }

        fetchInterstitial(true);
    }

    @Override
    public void onLoadError() {
        // Errors that arrive while not Loading, for example from an ad that was already replaced,
        // are ignored.
        if(mActivity != null && !mCurrentPrioritiesList.isEmpty() && mLoadingState == LoadingState.Loading) {

            AnalyticsManager.getInstance().reportEvent("INTERSTITIAL_REQUESTS", mCurrentPrioritiesList.get(mCurrentTypeIndex), "FAILED", 0);

            // Moves to the next engine and wraps to the start. With three engines, a failure at
            // index 0 loads engine 1; a failure at index 2 wraps to 0, sets NotLoaded and leaves
            // the next attempt to the retry timer. Restarting the timer gives each new engine a
            // full 10 s to load.
            mCurrentTypeIndex = mCurrentTypeIndex >= mCurrentPrioritiesList.size()-1 ? 0 : mCurrentTypeIndex + 1;
            if(mCurrentTypeIndex != 0) {
                startRetryTimer();
                load();
            } else {
                mLoadingState = LoadingState.NotLoaded;
                startRetryTimer();
            }
        }
    }

    @Override
    public void onLoadSuccess() {
        // A pending show request is served once and then cleared; without one, the loaded ad waits
        // for forceShowInterstitial.
        if(mActivity != null && !mCurrentPrioritiesList.isEmpty() && mInterstitial != null) {

            mLoadingState = LoadingState.Loaded;
            AnalyticsManager.getInstance().reportEvent("INTERSTITIAL_REQUESTS", mCurrentPrioritiesList.get(mCurrentTypeIndex), "SUCCEEDED", 0);

            Log.e(TAG, String.format(Locale.US, "Interstitial for \"%s\" loaded", mCurrentPrioritiesList.get(mCurrentTypeIndex)));

            if(mNextToShowOrigin != InterstitialBase.Origin.None && mIsRunning) {
                mInterstitial.setOrigin(mNextToShowOrigin);
                showInterstitial(mInterstitial);
                mNextToShowOrigin = InterstitialBase.Origin.None;
            }
        }
    }

    /**
     * The non-forced fetch keeps an ad that stayed Loaded across onStop. Seeding the timed
     * dismissal time makes a fresh install wait a full interval before a timed show.
     */
    public synchronized void onStart(Activity activity, String[] priorities) {
        AnalyticsManager.getInstance().reportEvent("INTERSTITIAL_WRAPPER", "ON_START", "", 0);
        setup(activity, priorities);
        mIsRunning = true;
        long lastTimedDismissTime = Preferences.getLongSetting(R.string.pref_key_other_last_timed_interstitial_dismissed, 0);
        if(lastTimedDismissTime == 0) {
            Preferences.setLongSetting(R.string.pref_key_other_last_timed_interstitial_dismissed, System.currentTimeMillis());
        }
        fetchInterstitial(false);
        startRetryTimer();
    }

    /**
     * The loaded ad is kept for the next onStart; only the engine index, the pending show and the
     * retry loop are cleared.
     */
    public synchronized void onStop() {
        AnalyticsManager.getInstance().reportEvent("INTERSTITIAL_WRAPPER", "ON_STOP", "", 0);
        resetState(false);
        mRetryHandler.removeCallbacksAndMessages(null);
        mIsRunning = false;
    }

    /**
     * The working list in mCurrentPrioritiesList is rebuilt from these priorities only on the next
     * fetch.
     */
    public void setup(Activity activity, String[] priorities) {
        mActivity = activity;
        mPriorities = priorities;
    }

    private enum LoadingState {
        NotLoaded,
        Loading,
        Loaded
    }
}
