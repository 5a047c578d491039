package com.garlano.ituner;

import android.support.v7.media.MediaRouter;

import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.car.CarPlaylistManager;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.media.service.MediaService;

import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own Application on this test host (robolectric.properties names it); each test is a new
 * process of the app. The host has no Google Play services: their advertising-id service can't be
 * bound, from the process's first moment, before the app's SDKs ask for it on their threads.
 */
public class HostApplication extends MyApplication {

    @Override
    public void onCreate() {
        // A new process has no media service and no singletons yet; the JVM still holds the last
        // test's, with its state and framework objects of its sandbox.
        MediaService.sService = null;
        for (Class<?> singleton : new Class<?>[]{AdManager.class, AnalyticsManager.class, AppSettingsManager.class,
                BillingManager.class, CarPlaylistManager.class, ChromecastManager.class}) {
            ReflectionHelpers.setStaticField(singleton, "sInstance", null);
        }
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        ReflectionHelpers.setStaticField(AdManager.class, "mInterstitialPriorities", ReflectionHelpers.getStaticField(AdManager.class, "INTERSTITIAL_PRIORITIES"));
        ReflectionHelpers.setStaticField(AdManager.class, "mBannerPriorities", ReflectionHelpers.getStaticField(AdManager.class, "BANNER_PRIORITIES"));
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
