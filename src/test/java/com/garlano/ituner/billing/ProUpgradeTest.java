/*
 * Tests the pro purchase and checks that, as long as the purchase isn't completed, the app keeps
 * its free-version limits. Both tests reach the home screen through FromSplash.home and use
 * SettingsScreenTest's helpers to open and tap settings. The first buys pro from settings and from
 * the player's button, then checks the app is still free, the buy entry remains and the equalizer
 * entry is absent. The second removes the billing public key from the manifest meta-data before
 * start and checks that no buy entry is offered.
 */
package com.garlano.ituner.billing;

import android.content.pm.PackageInfo;

import com.garlano.ituner.TestHost;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.activities.DrawerMainActivity;
import com.garlano.ituner.application.activities.FromSplash;
import com.garlano.ituner.application.fragments.navigation.PreferencesFragment;
import com.garlano.ituner.application.fragments.navigation.SettingsScreenTest;
import com.garlano.itunerlib.R;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pro upgrade against the billing stand-in, which answers unpaid, and the player's pro button.
 */
@RunWith(RobolectricTestRunner.class)
public class ProUpgradeTest {

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server, which tearDown stops.
        TestHost.startServer();
    }

    @After
    public void tearDown() {
        StandinServer.stop();
    }

    @Test
    public void buyingProReportsNotPurchasedAndKeepsTheLimits() throws Exception {
        DrawerMainActivity home = FromSplash.home();
        assertTrue(BillingManager.getInstance().shouldUseInApp());
        PreferencesFragment settings = SettingsScreenTest.settings(home);
        SettingsScreenTest.tap(settings, R.string.pref_key_buy_pro);
        // The purchase runs on the looper, so the looper is idled for 1000 ms before the result is
        // read.
        TestHost.idle(1000);
        assertTrue(AppSettingsManager.getInstance().isFree());
        assertNotNull(settings.findPreference(settings.getString(R.string.pref_key_buy_pro)));
        // The equalizer entry is still hidden, since the app remains free.
        assertNull(settings.findPreference(settings.getString(R.string.pref_key_eq)));

        // The player's pro button starts the same purchase while badges and invite are undone.
        home.findViewById(R.id.ib_icon_pro).performClick();
        TestHost.idle(500);
        assertTrue(AppSettingsManager.getInstance().isFree());
    }

    @Test
    public void withoutABillingKeyThereIsNoInAppPurchaseToOffer() throws Exception {
        // Robolectric's stored package info is edited in place before FromSplash.home, and
        // BillingManager then reports that there is no in-app purchase.
        PackageInfo app = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        app.applicationInfo.metaData.remove("com.garlano.ituner.billing.public_key");
        DrawerMainActivity home = FromSplash.home();
        assertFalse(BillingManager.getInstance().shouldUseInApp());
        PreferencesFragment settings = SettingsScreenTest.settings(home);
        assertNull(settings.findPreference(settings.getString(R.string.pref_key_buy_pro)));
    }
}
