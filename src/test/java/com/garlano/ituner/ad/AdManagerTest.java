package com.garlano.ituner.ad;

import android.app.Activity;
import android.view.View;

import com.garlano.ituner.TestHost;
import com.garlano.ituner.application.activities.DrawerMainActivity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AdManager as the main screen runs it: the free build takes the network order from the server's
 * ad settings, a bought pro shows no ads, and a failed request keeps the built-in order.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @After
    public void stopServer() {
        StandinServer.stop();
    }

    /** The networks a wrapper started loading, in order, from its log. */
    static List<String> tried(String tag) {
        List<String> engines = new ArrayList<>();
        Pattern loading = Pattern.compile("Loading \\w+ for \"(\\w+)\"");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            Matcher m = loading.matcher(item.msg);
            if (m.matches()) {
                engines.add(m.group(1));
            }
        }
        return engines;
    }

    @Test
    public void freeBuildTriesTheServersInterstitialOrder() throws Exception {
        TestHost.startServer();
        Robolectric.buildActivity(DrawerMainActivity.class).setup();

        // The data file's order; the built-in one has no facebook and ends with amazon.
        List<String> server = Arrays.asList("admob", "facebook", "amazon", "mopub");
        assertTrue(tried("InterstitialWrapper").toString(), TestHost.idleUntil(() ->
                Collections.indexOfSubList(tried("InterstitialWrapper"), server) >= 0, 60000));
    }

    @Test
    public void boughtProShowsNoAds() throws Exception {
        TestHost.startServer();
        Preferences.setBooleanSetting(R.string.pref_key_other_did_buy_inapp, true);
        Activity activity = Robolectric.buildActivity(DrawerMainActivity.class).setup().get();
        TestHost.idle(10000);

        assertEquals(View.GONE, activity.findViewById(R.id.banner_container).getVisibility());
        assertEquals(Collections.emptyList(), tried("InterstitialWrapper"));
        assertEquals(Collections.emptyList(), tried("BannerWrapper"));
    }

    @Test
    public void withoutAnAnswerTheBuiltInOrderStays() throws Exception {
        // No stand-in server: the ad-settings request fails.
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        Robolectric.buildActivity(DrawerMainActivity.class).setup();

        List<String> interstitials = Arrays.asList("admob", "admob_2", "admob_3", "admob_4", "admob_5", "amazon");
        List<String> banners = Arrays.asList("amazon", "admob", "admob_2", "admob_3", "admob_4", "admob_5");
        assertTrue(TestHost.idleUntil(() -> Collections.indexOfSubList(tried("InterstitialWrapper"), interstitials) >= 0
                && Collections.indexOfSubList(tried("BannerWrapper"), banners) >= 0, 60000));
    }
}
