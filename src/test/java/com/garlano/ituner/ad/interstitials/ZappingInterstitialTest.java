package com.garlano.ituner.ad.interstitials;

import com.garlano.ituner.TestHost;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.ad.AdsTestHost;
import com.garlano.ituner.application.activities.DrawerMainActivity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * AdManager.showInterstitialForZapping, as the player and the lists call it on a station change,
 * with the main screen's interstitial wrapper running and every network reporting no fill.
 */
@RunWith(RobolectricTestRunner.class)
public class ZappingInterstitialTest {

    private static final long MINUTE = 60 * 1000;

    private ActivityController<DrawerMainActivity> mScreen;

    @Before
    public void startMainScreen() throws Exception {
        TestHost.startServer();
        mScreen = Robolectric.buildActivity(DrawerMainActivity.class).setup();
        // Running, with the server's ad settings.
        List<String> server = Arrays.asList("admob", "facebook");
        TestHost.idleUntil(() -> Collections.indexOfSubList(AdsTestHost.tried("InterstitialWrapper"), server) >= 0, 60000);
    }

    @After
    public void leave() throws Exception {
        AdsTestHost.leave(mScreen);
    }

    /** One zapping click; returns the ZAPPING analytics events it sent ("" when it went on to show). */
    private static String click() {
        int before = ShadowLog.getLogsForTag("GoogleAnalyticsAdapter").size();
        AdManager.getInstance().showInterstitialForZapping();
        StringBuilder events = new StringBuilder();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GoogleAnalyticsAdapter");
        for (ShadowLog.LogItem item : logs.subList(before, logs.size())) {
            int at = item.msg.indexOf("event ZAPPING/");
            if (at >= 0) {
                events.append(item.msg.substring(at + 14, item.msg.lastIndexOf(" = "))).append(';');
            }
        }
        return events.toString().replace("DID_NOT_SHOW/;", "");
    }

    private static void set(int key, long value) {
        Preferences.setLongSetting(key, value);
    }

    @Test
    public void countsClicksWaitsAfterFirstLaunchAndCoolsDown() {
        Preferences.setIntSetting(R.string.pref_key_other_zapping_click_count, 0);
        set(R.string.pref_key_first_launch_time, System.currentTimeMillis() - 9 * MINUTE);
        assertEquals("SHOULD_NOT_SHOW/did not play enough yet;", click());
        assertEquals(1, Preferences.getIntSetting(R.string.pref_key_other_zapping_click_count, 0));

        // Ten minutes after the first launch; the timed interval has not passed.
        set(R.string.pref_key_first_launch_time, System.currentTimeMillis() - 11 * MINUTE);
        set(R.string.pref_key_other_last_timed_interstitial_dismissed, System.currentTimeMillis());
        assertEquals("SHOULD_NOT_SHOW/;", click());
        // The third click: enough clicks, but an interstitial was dismissed 10 s ago.
        set(R.string.pref_key_other_last_interstitial_dismissed, System.currentTimeMillis() - 10000);
        assertEquals("SHOULD_NOT_SHOW/;", click());
        assertEquals(3, Preferences.getIntSetting(R.string.pref_key_other_zapping_click_count, 0));
        // A blocked click keeps the cooldown for the next one.
        assertEquals("SHOULD_NOT_SHOW/;", click());
        // Cooled down: it goes on to show (no network has an ad, so nothing is shown).
        set(R.string.pref_key_other_last_interstitial_dismissed, System.currentTimeMillis() - 61000);
        assertEquals("", click());
        assertEquals(5, Preferences.getIntSetting(R.string.pref_key_other_zapping_click_count, 0));
    }

    @Test
    public void timedShowRules() {
        Preferences.setIntSetting(R.string.pref_key_other_zapping_click_count, 0);
        set(R.string.pref_key_first_launch_time, System.currentTimeMillis() - 60 * MINUTE);
        set(R.string.pref_key_other_last_interstitial_dismissed, 0);
        // First session: the interval is the longest, 5 minutes, not the shortest 2.
        Preferences.setIntSetting(R.string.pref_key_other_sessions_count, 0);
        set(R.string.pref_key_other_last_timed_interstitial_dismissed, System.currentTimeMillis() - 3 * MINUTE);
        assertEquals("SHOULD_NOT_SHOW/;", click());
        set(R.string.pref_key_other_last_timed_interstitial_dismissed, System.currentTimeMillis() - 6 * MINUTE);
        assertEquals("", click());

        // A timed dismissal in the future (the clock was set back) allows a timed show.
        set(R.string.pref_key_other_last_timed_interstitial_dismissed, System.currentTimeMillis() + 60 * MINUTE);
        Preferences.setIntSetting(R.string.pref_key_other_zapping_click_count, 0);
        assertEquals("", click());
    }
}
