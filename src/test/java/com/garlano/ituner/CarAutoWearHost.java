package com.garlano.ituner;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.ServiceHost;

import org.robolectric.Robolectric;

/**
 * Runs the app as a device would for the car, Android Auto and watch tests, after the splash
 * (TestHost.runSplash) has set up the database: the media service, which gets every start intent the
 * app sends it.
 */
public final class CarAutoWearHost {

    private CarAutoWearHost() {
    }

    /** Creates the media service, as Android does for the first start or bind. */
    public static MediaService startMediaService() {
        return Robolectric.buildService(MediaService.class).create().get();
    }

    /** Idles, handing each intent started for the media service to it, as Android would. */
    public static void run(long millis) throws Exception {
        runUntil(() -> false, millis);
    }

    public static boolean runUntil(java.util.concurrent.Callable<Boolean> condition, long millis) throws Exception {
        return ServiceHost.idleUntil(condition, millis);
    }
}
