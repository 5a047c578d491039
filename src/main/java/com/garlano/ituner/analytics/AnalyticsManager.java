/*
 * Sends analytics calls out to a set of network adapters and keeps session bookkeeping in
 * preferences. init builds the adapters from manifest metadata and must run before events can
 * reach any network. Methods without a Network argument loop over every registered adapter;
 * methods with one go to that adapter alone. Activity resume and pause mark entering and leaving
 * the app, with times kept in seconds. A return after more than two hours away starts a new
 * session, stores events for the session just ended and resets per-session counters. The session
 * count kept here also feeds the TV ad interval.
 */
package com.garlano.ituner.analytics;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.adapters.AGCrossSellingAdapter;
import com.garlano.ituner.analytics.adapters.AmazonAdapter;
import com.garlano.ituner.analytics.adapters.AnalyticsNetworkAdapter;
import com.garlano.ituner.analytics.adapters.FirebaseAdapter;
import com.garlano.ituner.analytics.adapters.GoogleAnalyticsAdapter;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.AppUsageEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mopub.mobileads.MoPubConversionTracker;

import java.util.Date;
import java.util.HashMap;

public class AnalyticsManager {
    public enum Network {
        GoogleAnalytics,
        AGCrossSelling,
        Amazon,
        Firebase
    }

    /**
     * Two hours in seconds, compared against differences between second-based timestamps.
     */
    private static final int SESSION_THRESHOLD = 60 * 60 * 2;
    /**
     * Created lazily on the first getInstance call and kept for the life of the process.
     */
    private static AnalyticsManager sInstance;
    /**
     * One adapter per network. HashMap iteration order is unspecified, so calls that loop over
     * adapters reach them in no fixed order.
     */
    private HashMap<Network, AnalyticsNetworkAdapter> mAnalyticsNetworkAdapters = new HashMap<>();
    /**
     * Second-based start of the current foreground stretch, set in onMainActivityStart and read in
     * onMainActivityStop.
     */
    private long mForegroundStart;

    private AnalyticsManager() {}

    public static AnalyticsManager getInstance() {
        if(sInstance == null) {
            sInstance = new AnalyticsManager();
        }

        return sInstance;
    }

    private void saveLastSession() {
        // Called before the count is incremented, so both events carry the number of the session
        // that just ended.
        int sessionId = getSessionsCount();
        long startedAt = Preferences.getLongSetting(R.string.pref_key_other_started_last_session_at, 0);
        long lastLeftAt = Preferences.getLongSetting(R.string.pref_key_other_last_left_app_at, 0);
        // Stored times are in seconds, so they are multiplied by 1000 to get Date milliseconds.
        AppUsageEvent.createSessionStartupEvent(MyApplication.getInstance().getDaoSession(), String.valueOf(sessionId), new Date(startedAt * 1000));
        AppUsageEvent.createSessionEndEvent(MyApplication.getInstance().getDaoSession(), String.valueOf(sessionId), new Date(lastLeftAt * 1000));
    }

    public void enteredApp(Context context) {
        int sessionsCount = Preferences.getIntSetting(R.string.pref_key_other_sessions_count, 0);

        long lastLeftApp = Preferences.getLongSetting(R.string.pref_key_other_last_left_app_at, 0);
        long now = Utils.getCurrentTimeInSeconds();
        // A stored 0 makes the difference the full current time, which always exceeds the
        // threshold. Example: left at 1000 and back at 8300 gives 7300 > 7200, a new session; back
        // at 8000 stays in the same session.
        if(now - lastLeftApp > SESSION_THRESHOLD) {
            // With a count of 0 there is no earlier session to save.
            if(sessionsCount > 0) {
                saveLastSession();
            }
            // New session!
            sessionsCount++;
            Preferences.setIntSetting(R.string.pref_key_other_sessions_count, sessionsCount);
            Preferences.setLongSetting(R.string.pref_key_other_started_last_session_at, now);
            // Clearing the left time and these per-session values starts the new session from zero
            // for played time, audio-ad time and the rater counters.
            Preferences.setLongSetting(R.string.pref_key_other_last_left_app_at, 0);
            Preferences.setLongSetting(R.string.pref_key_other_session_played_time, 0);
            Preferences.setLongSetting(R.string.pref_key_other_last_audio_ad_time, 0);
            Preferences.setIntSetting(R.string.pref_key_other_rater_successfull_plays, 0);
            Preferences.setBooleanSetting(R.string.pref_key_other_rater_errors, false);
            Preferences.setBooleanSetting(R.string.pref_key_other_rater_interstitials, false);

            // Copies the new count to a Firebase user property.
            FirebaseAnalytics.getInstance(context).setUserProperty("SessionsCount", String.valueOf(sessionsCount));
        }

        // The last-started time is written on every entry, whether or not a new session began.
        now = Utils.getCurrentTimeInSeconds();
        Preferences.setLongSetting(R.string.pref_key_other_last_started_app_at, now);
    }

    /**
     * Read from preferences on each call so it survives restarts; it is 0 before the first
     * session.
     */
    public int getSessionsCount() {
        return Preferences.getIntSetting(R.string.pref_key_other_sessions_count, 0);
    }

    public void init(Context context) {
        // Without metadata, no adapter is added at all.
        Bundle metadataBundle = MyApplication.getInstance().getMetadataBundle();
        if(metadataBundle != null) {
            // Each containsKey check stops a second init from replacing an adapter already built.
            if(!mAnalyticsNetworkAdapters.containsKey(Network.GoogleAnalytics)) {
                String googleID = metadataBundle.getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_google_analytics), "");
                if (googleID != null && !googleID.isEmpty()) {
                    mAnalyticsNetworkAdapters.put(Network.GoogleAnalytics, new GoogleAnalyticsAdapter(context, googleID));
                }
            }

            if(!mAnalyticsNetworkAdapters.containsKey(Network.AGCrossSelling)) {
                String agCrossSellingID = metadataBundle.getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_cross_selling), "");
                String agSenderID = metadataBundle.getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_cross_selling_sender_id), "");
                // Cross-selling needs both IDs to be present.
                if (agCrossSellingID != null && !agCrossSellingID.isEmpty() &&
                        agSenderID != null && !agSenderID.isEmpty()) {
                    // The first character of each value is dropped before use. The rest of the ID
                    // must parse as a long, or parseLong throws NumberFormatException.
                    long id = Long.parseLong(agCrossSellingID.substring(1));
                    String senderID = agSenderID.substring(1);
                    mAnalyticsNetworkAdapters.put(Network.AGCrossSelling, new AGCrossSellingAdapter(id, senderID));
                }
            }

            if(!mAnalyticsNetworkAdapters.containsKey(Network.Amazon)) {
                String amazonID = metadataBundle.getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_amazon), "");
                if(amazonID != null && !amazonID.isEmpty()) {
                    mAnalyticsNetworkAdapters.put(Network.Amazon, new AmazonAdapter(amazonID));
                }
            }

            // Firebase is added whenever metadata exists, needs no ID, and is replaced on a
            // repeated init.
            mAnalyticsNetworkAdapters.put(Network.Firebase, new FirebaseAdapter(context));
        }
    }

    public void leftApp(Context context) {
        long now = Utils.getCurrentTimeInSeconds();
        // This becomes the reference point that enteredApp compares against the two-hour
        // threshold.
        Preferences.setLongSetting(R.string.pref_key_other_last_left_app_at, now);
    }

    public void onActivityPause(Activity activity) {
        for(Network network : mAnalyticsNetworkAdapters.keySet()) {
            mAnalyticsNetworkAdapters.get(network).onActivityPause(activity);
        }

        // Adapters are notified before the left time is saved.
        leftApp(activity);
    }

    public void onActivityResume(Activity activity) {
        for(Network network : mAnalyticsNetworkAdapters.keySet()) {
            mAnalyticsNetworkAdapters.get(network).onActivityResume(activity);
        }

        // enteredApp runs on every resume, so a new session is detected as soon as any activity
        // returns after the threshold.
        enteredApp(activity);
    }

    public void onActivityStart(Activity activity) {
        for(Network network : mAnalyticsNetworkAdapters.keySet()) {
            mAnalyticsNetworkAdapters.get(network).onActivityStart(activity);
        }
    }

    public void onActivityStop(Activity activity) {
        for(Network network : mAnalyticsNetworkAdapters.keySet()) {
            mAnalyticsNetworkAdapters.get(network).onActivityStop(activity);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for(Network network : mAnalyticsNetworkAdapters.keySet()) {
            mAnalyticsNetworkAdapters.get(network).onConfigChanged(newConfig);
        }
    }

    public void onMainActivityPause(Activity activity) {
        this.onActivityPause(activity);
    }

    public void onMainActivityResume(Activity activity) {
        this.onActivityResume(activity);
    }

    public void onMainActivityStart(Activity activity) {
        // The static service field is checked for null because the service may not be running.
        MediaService service = MediaService.sService;
        if(service != null && service.isPlaying()) {
            getInstance().reportEvent("BACKGROUND_STATE", "CAME_FROM_BACKGROUND", "", 0);
        }

        // The start time recorded here is what onMainActivityStop later subtracts.
        mForegroundStart = Utils.getCurrentTimeInSeconds();
        new MoPubConversionTracker().reportAppOpen(activity);
        AppSettingsManager.getInstance().showAppTurboMessage(activity);

        this.onActivityStart(activity);
    }

    public void onMainActivityStop(Activity activity) {
        MediaService service = MediaService.sService;
        if(service != null && service.isPlaying()) {
            getInstance().reportEvent("BACKGROUND_STATE", "PLAYING_IN_BACKGROUND", "", 0);
        }

        // Foreground time is measured in whole seconds and then converted to milliseconds, so a
        // stay shorter than one second counts as 0.
        getInstance().reportTimedEvent("TIME_ON_FOREGROUND", "TIME_ON_FOREGROUND", "", (Utils.getCurrentTimeInSeconds() - mForegroundStart) * 1000);

        this.onActivityStop(activity);
    }

    public void onServiceCreate(Service service) {
        for(Network network : mAnalyticsNetworkAdapters.keySet()) {
            mAnalyticsNetworkAdapters.get(network).onServiceCreate(service);
        }
    }

    public void onServiceDestroy(Service service) {
        for(Network network : mAnalyticsNetworkAdapters.keySet()) {
            mAnalyticsNetworkAdapters.get(network).onServiceDestroy(service);
        }
    }

    public void reportEcommerceCheckoutStep(int step) {
        for(Network network : mAnalyticsNetworkAdapters.keySet()) {
            mAnalyticsNetworkAdapters.get(network).reportEcommerceCheckoutStep(step);
        }
    }

    /**
     * Per-network variants require init to have registered that network's adapter; otherwise get
     * returns null and the call throws NullPointerException.
     */
    public void reportEcommerceCheckoutStep(Network network, int step) {
        mAnalyticsNetworkAdapters.get(network).reportEcommerceCheckoutStep(step);
    }

    public void reportEcommerceTransaction(Network network, String transactionID, String affiliation, String storeID,
                                    double totalMonetary, String currencyCode) {
        mAnalyticsNetworkAdapters.get(network).reportEcommerceTransaction(transactionID, affiliation, storeID, totalMonetary, currencyCode);
    }

    public void reportEcommerceTransaction(String transactionID, String affiliation, String storeID,
                                    double totalMonetary, String currencyCode) {
        for(Network network : mAnalyticsNetworkAdapters.keySet()) {
            mAnalyticsNetworkAdapters.get(network).reportEcommerceTransaction(transactionID, affiliation, storeID, totalMonetary, currencyCode);
        }
    }

    public void reportEvent(Network network, String category, String action, String param, long value) {
        mAnalyticsNetworkAdapters.get(network).reportEvent(category, action, param, value);
    }

    public void reportEvent(String category, String action, String param, long value) {
        for(Network network : mAnalyticsNetworkAdapters.keySet()) {
            mAnalyticsNetworkAdapters.get(network).reportEvent(category, action, param, value);
        }
    }

    /** Report Goal event only if it hasn't been reached yet. */
    public void reportGoalReached(Network network, String goal, int value, int key) {
        // This method only reads the flag stored under the key and never sets it, so the goal is
        // reported on every call until that flag is true.
        if(!Preferences.getBooleanSetting(key, false)) {
            mAnalyticsNetworkAdapters.get(network).reportGoal(goal, value);
        }
    }

    /** Report Goal event only if it hasn't been reached yet. */
    public void reportGoalReached(String goal, int value, int key) {
        if(!Preferences.getBooleanSetting(key, false)) {
            for(Network network : mAnalyticsNetworkAdapters.keySet()) {
                mAnalyticsNetworkAdapters.get(network).reportGoal(goal, value);
            }
        }
    }

    public void reportScreenView(Network network, String screenName) {
        mAnalyticsNetworkAdapters.get(network).reportScreenView(screenName);
    }

    public void reportScreenView(String screenName) {
        for(Network network : mAnalyticsNetworkAdapters.keySet()) {
            mAnalyticsNetworkAdapters.get(network).reportScreenView(screenName);
        }
    }

    public void reportTimedEvent(Network network, String category, String action, String param, long valueMillis) {
        AnalyticsNetworkAdapter adapter = mAnalyticsNetworkAdapters.get(network);
        // Each adapter receives the value twice: once as a timed event and once as a plain event
        // with the same milliseconds.
        adapter.reportTimedEvent(category, action, param, valueMillis);
        adapter.reportEvent(category, action, param, valueMillis);
    }

    public void reportTimedEvent(String category, String action, String param, long valueMillis) {
        for(Network network : mAnalyticsNetworkAdapters.keySet()) {
            AnalyticsNetworkAdapter adapter = mAnalyticsNetworkAdapters.get(network);
            adapter.reportTimedEvent(category, action, param, valueMillis);
            adapter.reportEvent(category, action, param, valueMillis);
        }
    }

    /**
     * dimension is passed through unchanged to every adapter.
     */
    public void setProperty(int dimension, String property, String value) {
        for(Network network : mAnalyticsNetworkAdapters.keySet()) {
            mAnalyticsNetworkAdapters.get(network).setProperty(dimension, property, value);
        }
    }
}
