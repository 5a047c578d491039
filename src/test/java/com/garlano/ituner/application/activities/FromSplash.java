package com.garlano.ituner.application.activities;

import android.app.Activity;
import android.content.Intent;

import com.garlano.ituner.TestHost;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device does (the splash first) and opens the screen the splash routes to,
 * and then the screens that a tap starts.
 */
public final class FromSplash {

    private FromSplash() {
    }

    /** Splash, then the main screen it opens, created and resumed, with nothing started yet. */
    public static DrawerMainActivity home() throws Exception {
        DrawerMainActivity home = (DrawerMainActivity) open(TestHost.runSplash(new Intent()));
        TestHost.idle(1000);
        // What the main screen asked on its own (the location permission) is not under test.
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    /** The activity the given one started last, created and resumed (null when none). */
    public static Activity next(Activity from) throws Exception {
        TestHost.idle(300);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : open(intent);
    }

    public static Activity open(Intent intent) throws Exception {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }
}
