package com.garlano.ituner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlano.ituner.application.activities.SplashActivity;
import com.garlano.standin.StandinServer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;


/**
 * The host the tests and the start run the app on: the stand-in server on this machine, no Google
 * Play services, and a clock that moves while background threads do their work.
 */
public final class TestHost {

    private TestHost() {
    }

    static {
        // As on a device, URL.getContent() gives an image's bytes as a stream: this JVM's own
        // image content handlers (java.desktop) would give an AWT image source instead.
        try {
            URLConnection.setContentHandlerFactory(mimeType -> !mimeType.startsWith("image/") ? null : new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // Set once per JVM: another sandbox's TestHost did it already.
        }
    }

    /** Starts the stand-in server on its default port, the one the seeded streams name. */
    public static StandinServer startServer() throws Exception {
        return StandinServer.start(StandinServer.DEFAULT_PORT);
    }

    /** Launches the splash with the intent, as a device does; returns the intent of the screen it opens. */
    public static Intent runSplash(Intent launch) throws Exception {
        return nextStarted(Robolectric.buildActivity(SplashActivity.class, launch).setup().get());
    }

    /** Idles until the splash starts its next screen; returns that screen's intent. */
    public static Intent nextStarted(final Activity splash) throws Exception {
        final Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 30000);
        if (next[0] == null) {
            throw new AssertionError("the splash opened no screen");
        }
        return next[0];
    }

    /** Runs the main looper for the given time in steps, giving background threads time too. */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Idles until the condition holds or the (simulated) time runs out; returns whether it held. */
    public static boolean idleUntil(Callable<Boolean> condition, long millis) throws Exception {
        for (long t = 0; t < millis; t += 100) {
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            idle(100);
        }
        return Boolean.TRUE.equals(condition.call());
    }

    /** The text of every visible TextView under the view, one per line. */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        visibleText(view, text);
        return text.toString();
    }

    private static void visibleText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
