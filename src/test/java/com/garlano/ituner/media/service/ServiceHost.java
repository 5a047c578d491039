package com.garlano.ituner.media.service;

import android.app.Application;
import android.content.Intent;

import android.support.v7.media.MediaRouter;

import com.garlano.ituner.TestHost;
import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.mytuner.dataprovider.db.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for MediaService under Robolectric: creates the service and hands it
 * every command the app starts it with, as the system would.
 */
public final class ServiceHost {

    private ServiceHost() {
    }

    /**
     * Lays the database down as the splash screen does, then creates the service. The cast
     * singletons are dropped first: they hold framework objects of an earlier test's sandbox.
     */
    public static MediaService create() throws Exception {
        ReflectionHelpers.setStaticField(ChromecastManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        DatabaseManager.initializeDatabase(RuntimeEnvironment.getApplication());
        return Robolectric.buildService(MediaService.class).create().get();
    }

    /** Delivers the commands sent to MediaService so far. */
    public static void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (MediaService.sService != null && intent.getComponent() != null
                    && MediaService.class.getName().equals(intent.getComponent().getClassName())) {
                MediaService.sService.onStartCommand(intent, 0, 0);
            }
        }
    }

    /** Idles, delivering service commands, until the condition holds. */
    public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        return TestHost.idleUntil(() -> {
            deliver();
            return condition.call();
        }, millis);
    }
}
