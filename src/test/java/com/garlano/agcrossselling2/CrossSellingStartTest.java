/*
 * Robolectric tests that start the main activity against a local test server and check the pings
 * the cross-selling library sends. The pings are read back from server.getPings() and filtered by
 * their "p" field. setUp starts the server and clears the library's static looper and manager by
 * reflection, so each start behaves like a new process. Tests that relaunch the app call
 * newProcess themselves between the two launches. Waits use TestHost.idleUntil, which idles the
 * main looper in 100 ms steps while background threads send their pings.
 */
package com.garlano.agcrossselling2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.garlano.ituner.TestHost;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.activities.DrawerMainActivity;
import com.garlano.itunerlib.R;
import com.garlano.standin.StandinServer;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The cross-selling library as the app starts it: MyApplication -> AnalyticsManager ->
 * AGCrossSellingAdapter -> AGCrossSelling2.start on the main screen's start, against the stand-in
 * Ping server.
 */
@RunWith(RobolectricTestRunner.class)
public class CrossSellingStartTest {

    /**
     * Set by each setUp. getPings holds every ping received so far, each one a map from field name
     * to value.
     */
    private StandinServer server;

    @Before
    public void setUp() throws Exception {
        // The server runs before any activity exists, so a test's first ping reaches it.
        server = TestHost.startServer();
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Pings still on their way reach this server, not the next test's.
        newProcess();
        // Gives pings still in flight time to arrive before the server stops.
        Thread.sleep(500);
        StandinServer.stop();
    }

    /** The library keeps its manager in statics; a new process starts without one. */
    private static void newProcess() throws Exception {
        // Reads private statics by name, so renaming agcsLooper or manager in AGCrossSelling2
        // makes every test here fail with NoSuchFieldException.
        Field looper = AGCrossSelling2.class.getDeclaredField("agcsLooper");
        looper.setAccessible(true);
        // quitSafely lets messages already due run and then ends the looper, so the old manager's
        // thread stops handling new work.
        if (looper.get(null) != null) {
            ((Looper) looper.get(null)).quitSafely();
        }
        Field manager = AGCrossSelling2.class.getDeclaredField("manager");
        manager.setAccessible(true);
        // With manager null, the next start builds the manager anew.
        manager.set(null, null);
    }

    /**
     * The type is matched exactly. A ping with no "p" field never matches, because equals(null) is
     * false.
     */
    private List<Map<String, String>> pings(String type) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> ping : server.getPings()) {
            if (type.equals(ping.get("p"))) {
                result.add(ping);
            }
        }
        return result;
    }

    private List<Map<String, String>> sessionPingsWithIdid() {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> ping : pings("ps")) {
            // A session ping with an empty "i" was sent before the id was known. Only one that
            // carries the id shows the start has completed.
            if (!ping.get("i").isEmpty()) {
                result.add(ping);
            }
        }
        return result;
    }

    private ActivityController<DrawerMainActivity> startApp() throws Exception {
        ActivityController<DrawerMainActivity> app = Robolectric.buildActivity(DrawerMainActivity.class).setup();
        // setup() runs create, start and resume. Then the looper is idled until a session ping
        // carries an id, for up to 30000 ms in 100 ms steps.
        assertTrue(TestHost.idleUntil(() -> !sessionPingsWithIdid().isEmpty(), 30000));
        return app;
    }

    private Map<String, String> tracking(String message) {
        for (Map<String, String> ping : pings("pt")) {
            if (message.equals(ping.get("m"))) {
                return ping;
            }
        }
        return null;
    }

    /** The showing dialog that has the view, holding the text if one is given. */
    private Dialog dialogWith(int viewId, String text) throws Exception {
        // An array, so the lambda can store its result.
        final Dialog[] found = new Dialog[1];
        TestHost.idleUntil(() -> {
            // Scans every dialog ever shown and keeps the last one still showing that matches, so
            // a dismissed dialog with the same view is passed over.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View view = dialog.isShowing() ? dialog.findViewById(viewId) : null;
                if (view != null && (text == null || TestHost.visibleText(view).contains(text))) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        }, 60000);
        // The result of idleUntil is ignored, so a timeout is reported here as a null dialog.
        assertNotNull(found[0]);
        return found[0];
    }

    @Test
    public void firstStartSendsInitialPingAndStoresIdid() throws Exception {
        startApp();

        assertEquals(1, pings("pi").size());
        // The first ping has an empty "i", because no id exists before the server answers.
        assertEquals("", pings("pi").get(0).get("i"));
        assertEquals("1001", pings("pi").get(0).get("a"));
        assertEquals(Build.VERSION.RELEASE, pings("pi").get(0).get("ot"));
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), pings("pi").get(0).get("oi"));
        Map<?, ?> state;
        // The state file is JSON. Gson reads its numbers into a raw Map as Double, which is why
        // the id is parsed and compared with a delta of 0.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(
                RuntimeEnvironment.getApplication().getFileStreamPath("agcs2_v5_state")))) {
            state = new Gson().fromJson(in, Map.class);
        }
        String idid = sessionPingsWithIdid().get(0).get("i");
        assertEquals(Double.parseDouble(idid), (Double) state.get("i"), 0);
    }

    @Test
    public void laterStartSendsSessionPing() throws Exception {
        // The first run is closed completely, and sessions counts its session pings before the
        // relaunch.
        startApp().pause().stop().destroy();
        int sessions = pings("ps").size();
        newProcess();

        Robolectric.buildActivity(DrawerMainActivity.class).setup();
        // Waits for the new session ping, then idles 3 s more so that a duplicate would have time
        // to arrive before counting.
        assertTrue(TestHost.idleUntil(() -> pings("ps").size() > sessions, 30000));
        TestHost.idle(3000);

        // There is still one initial ping, so the relaunch did not send another.
        assertEquals(1, pings("pi").size());
        assertEquals(sessions + 1, pings("ps").size());
        // The relaunch's session ping carries the id from the first run.
        assertEquals(sessionPingsWithIdid().get(0).get("i"), pings("ps").get(sessions).get("i"));
    }

    @Test
    public void messagesShowAsDialogsAndTheirButtonsSendTrackingPings() throws Exception {
        startApp();

        // Message "1" is an AlertDialog. Its negative button must be tracked as "no".
        AlertDialog system = (AlertDialog) dialogWith(android.R.id.message, "Rate it in the store");
        system.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(TestHost.idleUntil(() -> tracking("1") != null, 10000));
        assertEquals("no", tracking("1").get("mb"));
        assertEquals("0", tracking("1").get("mt"));

        // Waited for only after message "1" was answered. Tapping its image is tracked as "open".
        Dialog image = dialogWith(com.garlano.agcrossselling2.R.id.image, null);
        image.findViewById(com.garlano.agcrossselling2.R.id.image).performClick();
        assertTrue(TestHost.idleUntil(() -> tracking("2") != null, 10000));
        assertEquals("open", tracking("2").get("mb"));

        Dialog html = dialogWith(com.garlano.agcrossselling2.R.id.webview_container, null);
        WebView page = (WebView) ((ViewGroup) html.findViewById(com.garlano.agcrossselling2.R.id.webview_container)).getChildAt(0);
        // A link that java.net.URI refuses is left to the page; the dialog stays.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://agcs2.radio-app.example/a b"));
        // The refused link neither closes the dialog nor sends a tracking ping.
        assertTrue(html.isShowing());
        // The page script rewrites each link's host to agcs2.<host>; a tap then reaches the client.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://agcs2.radio-app.example/podcasts");
        assertTrue(TestHost.idleUntil(() -> tracking("3") != null, 10000));
        TestHost.idle(2000);

        // The tracked value is the tapped link with the "agcs2." prefix removed from its host.
        assertEquals("https://radio-app.example/podcasts", tracking("3").get("mb"));
        // Exactly three tracking pings, which also confirms the refused link sent none.
        assertEquals(3, pings("pt").size());
        // Following the link closes the dialog.
        assertFalse(html.isShowing());
    }

    @Test
    public void goalReachedSendsOneGoalPing() throws Exception {
        startApp();

        // The same goal is reported twice with the same preference key, and the second call must
        // send nothing.
        AnalyticsManager.getInstance().reportGoalReached("USED_SEARCH", 9, R.string.pref_key_goal_used_search);
        AnalyticsManager.getInstance().reportGoalReached("USED_SEARCH", 9, R.string.pref_key_goal_used_search);
        assertTrue(TestHost.idleUntil(() -> !pings("pg").isEmpty(), 10000));
        TestHost.idle(2000);

        // The extra 2 s of idling above gives a duplicate goal ping time to arrive before this
        // count.
        assertEquals(1, pings("pg").size());
        assertEquals("9", pings("pg").get(0).get("gi"));
    }
    @Test
    public void remindLaterKeepsTheMessageAndShowsItAgainWithoutThatButton() throws Exception {
        ActivityController<DrawerMainActivity> app = startApp();
        ((AlertDialog) dialogWith(android.R.id.message, "Rate it in the store")).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // On the first showing, the neutral button is tracked as "later".
        assertTrue(TestHost.idleUntil(() -> tracking("1") != null, 10000));
        assertEquals("later", tracking("1").get("mb"));
        app.pause().stop().destroy();
        newProcess();

        Robolectric.buildActivity(DrawerMainActivity.class).setup();
        // After a new process, the same message shows again.
        AlertDialog again = (AlertDialog) dialogWith(android.R.id.message, "Rate it in the store");

        assertEquals("Rate now", again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("No, thanks", again.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // On the second showing "Rate now" stays, "No, thanks" moves to the neutral button and the
        // negative button is hidden.
        assertEquals(View.GONE, again.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void aResumeHintsASessionOnlyAfterFifteenMinutes() throws Exception {
        ActivityController<DrawerMainActivity> app = startApp();
        TestHost.idle(2000);
        int sessions = pings("ps").size();

        // A pause and resume within a few seconds must not add a session ping.
        app.pause().resume();
        TestHost.idle(2000);
        assertEquals(sessions, pings("ps").size());

        // Moves Robolectric's clock 16 minutes, past the 15 the test name gives, before the next
        // resume.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(16));
        app.pause().resume();
        assertTrue(TestHost.idleUntil(() -> pings("ps").size() > sessions, 10000));
        TestHost.idle(2000);
        // Exactly one extra session ping for the late resume.
        assertEquals(sessions + 1, pings("ps").size());
    }
}
