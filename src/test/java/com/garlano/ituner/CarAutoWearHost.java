package com.garlano.ituner;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.garlano.ituner.application.activities.SplashActivity;
import com.garlano.ituner.media.service.MediaService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a device would for the car, Android Auto and watch tests: the splash first (it
 * sets up the database), then the media service, which gets every start intent the app sends it.
 */
public final class CarAutoWearHost {

    private CarAutoWearHost() {
    }

    /** Launches the splash and returns the intent of the screen it opens. */
    public static Intent runSplash() throws Exception {
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        TestHost.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 30000);
        if (next[0] == null) {
            throw new AssertionError("the splash opened no screen");
        }
        return next[0];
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
        Application app = RuntimeEnvironment.getApplication();
        return TestHost.idleUntil(() -> {
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (MediaService.sService != null && started.getComponent() != null
                        && MediaService.class.getName().equals(started.getComponent().getClassName())) {
                    MediaService.sService.onStartCommand(started, 0, 1);
                }
            }
            return condition.call();
        }, millis);
    }
}
