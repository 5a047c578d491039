package com.garlano.ituner.media.service;

import android.app.Application;
import android.content.Intent;


import com.garlano.ituner.TestHost;
import com.garlano.mytuner.dataprovider.db.DatabaseManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the system's part for MediaService under Robolectric: creates the service and hands it
 * every command the app starts it with, as the system would.
 */
public final class ServiceHost {

    private ServiceHost() {
    }

    /** Lays the database down as the splash screen does, then creates the service. */
    public static MediaService create() throws Exception {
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
