package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garlano.ituner.TestHost;
import com.garlano.ituner.ad.AdsTestHost;
import com.garlano.ituner.application.activities.DrawerMainActivity;
import com.garlano.itunerlib.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The banner in the main screen's banner_container: every network in the server's order reports no
 * fill here, and the container is left empty.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerWrapperTest {

    /**
     * Null until a test builds a screen; AdsTestHost.leave skips a null screen but still stops the
     * server.
     */
    private ActivityController<? extends Activity> mScreen;

    @After
    public void leave() throws Exception {
        AdsTestHost.leave(mScreen);
    }

    /** BannerWrapper's log: "admob" for each network it loaded, "-" when none filled. */
    private static List<String> steps() {
        List<String> steps = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BannerWrapper")) {
            if (item.msg.startsWith("Loading banner for \"")) {
                // The prefix `Loading banner for "` is 20 characters, and the last character is
                // the closing quote, so `Loading banner for "admob"` gives admob; this relies on
                // the message ending in that quote.
                steps.add(item.msg.substring(20, item.msg.length() - 1));
            } else if (item.msg.startsWith("No banner")) {
                steps.add("-");
            }
        }
        return steps;
    }

    /**
     * Only the last tail.size() entries count, so earlier runs in the log are ignored; a list
     * shorter than the tail is false. Example: [amazon, -, no_such_network, mopub, -] ends with
     * [mopub, -].
     */
    private static boolean endsWith(List<String> list, List<String> tail) {
        return list.size() >= tail.size() && list.subList(list.size() - tail.size(), list.size()).equals(tail);
    }

    @Test
    public void triesTheServersOrderAndLeavesTheContainerEmpty() throws Exception {
        TestHost.startServer();
        mScreen = Robolectric.buildActivity(DrawerMainActivity.class).setup();
        Activity activity = mScreen.get();

        List<String> server = Arrays.asList("admob", "admob_cross_selling", "facebook", "-");
        // The log is rebuilt on every poll, for up to 180 seconds; on failure the message shows
        // the steps read when the assertion ran.
        assertTrue(steps().toString(), TestHost.idleUntil(() -> endsWith(steps(), server), 180000));
        ViewGroup container = activity.findViewById(R.id.banner_container);
        // The container stays visible with no child views even though no network filled.
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void orderGivenWhileRunningStartsOverAndBadNamesAreSkipped() throws Exception {
        TestHost.startServer();
        mScreen = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = mScreen.get();
        ViewGroup container = new LinearLayout(activity);
        final BannerWrapper wrapper = new BannerWrapper();
        wrapper.onCreate();
        wrapper.onStart(activity, container, new String[]{"amazon"});
        // The first order, amazon alone, must finish with "-" before the new order is given, so
        // the restart is seen as a fresh run.
        assertTrue(TestHost.idleUntil(() -> endsWith(steps(), Arrays.asList("amazon", "-")), 10000));

        // As AdManager does when the ad settings arrive: on the network thread.
        Thread answer = new Thread(() -> wrapper.setup(activity, container, new String[]{"no_such_network", "mopub"}));
        // Joining makes sure setup has returned before the log is polled.
        answer.start();
        answer.join();
        // The unknown name is still logged as a loading step and the run moves on to the next
        // network rather than stopping.
        assertTrue(steps().toString(), TestHost.idleUntil(() ->
                endsWith(steps(), Arrays.asList("amazon", "-", "no_such_network", "mopub", "-")), 10000));
        assertEquals(0, container.getChildCount());
        wrapper.onStop();
    }
}
