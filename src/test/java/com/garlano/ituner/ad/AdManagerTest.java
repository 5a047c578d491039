package com.garlano.ituner.ad;

import android.view.View;

import com.garlano.ituner.TestHost;
import com.garlano.ituner.application.activities.DrawerMainActivity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.garlano.ituner.ad.AdsTestHost.tried;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * AdManager as the main screen runs it: the free build takes the network order from the server's
 * ad settings, a bought pro shows no ads, and a failed request keeps the built-in order.
 */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    private ActivityController<DrawerMainActivity> mScreen;

    @After
    public void leave() throws Exception {
        AdsTestHost.leave(mScreen);
    }

    @Test
    public void freeBuildTriesTheServersInterstitialOrder() throws Exception {
        TestHost.startServer();
        mScreen = Robolectric.buildActivity(DrawerMainActivity.class).setup();

        // The data file's order starts so; the built-in one has no facebook.
        List<String> server = Arrays.asList("admob", "facebook");
        assertTrue(tried("InterstitialWrapper").toString(), TestHost.idleUntil(() ->
                Collections.indexOfSubList(tried("InterstitialWrapper"), server) >= 0, 60000));
    }

    @Test
    public void boughtProShowsNoAds() throws Exception {
        TestHost.startServer();
        Preferences.setBooleanSetting(R.string.pref_key_other_did_buy_inapp, true);
        mScreen = Robolectric.buildActivity(DrawerMainActivity.class).setup();
        TestHost.idle(10000);

        assertEquals(View.GONE, mScreen.get().findViewById(R.id.banner_container).getVisibility());
        assertEquals(Collections.emptyList(), tried("InterstitialWrapper"));
        assertEquals(Collections.emptyList(), tried("BannerWrapper"));
    }

    @Test
    public void withoutAnAnswerTheBuiltInOrderStays() throws Exception {
        // No stand-in server: the ad-settings request fails.
        mScreen = Robolectric.buildActivity(DrawerMainActivity.class).setup();

        List<String> interstitials = Arrays.asList("admob", "admob_2", "admob_3", "admob_4", "admob_5", "amazon");
        List<String> banners = Arrays.asList("amazon", "admob", "admob_2", "admob_3", "admob_4", "admob_5");
        assertTrue(TestHost.idleUntil(() -> Collections.indexOfSubList(tried("InterstitialWrapper"), interstitials) >= 0
                && Collections.indexOfSubList(tried("BannerWrapper"), banners) >= 0, 60000));
    }
}
