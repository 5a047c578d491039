/*
 * Checks how resume and pause on a screen drive AnalyticsManager's session count and the
 * AppUsageEvent rows it stores. A pause followed at once by a resume keeps the same session and
 * stores nothing. When the stored time of leaving the app is moved back past two hours, the next
 * resume opens session 2 and stores two rows for session 1.
 */
package com.garlano.ituner.analytics;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.TestHost;
import com.garlano.ituner.application.activities.SearchActivity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.AppUsageEvent;
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * AnalyticsManager's session bookkeeping, as a screen's resume and pause report to it.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsSessionsTest {

    @After
    public void tearDown() {
        // The server is stopped even when an assertion failed, so the next test can start its own.
        StandinServer.stop();
    }

    @Test
    public void sessionsAreCountedAndTheClosedOneIsStored() throws Exception {
        TestHost.startServer();
        ActivityController<SearchActivity> screen = Robolectric.buildActivity(SearchActivity.class).setup();
        // setup() resumes the screen, which counts the first session.
        assertEquals(1, AnalyticsManager.getInstance().getSessionsCount());

        // Back within two hours: the same session.
        screen.pause().resume();
        assertEquals(1, AnalyticsManager.getInstance().getSessionsCount());
        // Nothing is stored while the first session is still open.
        assertTrue(AppUsageEvent.getAll(MyApplication.getInstance().getDaoSession()).isEmpty());

        // Back after more than two hours: a new session, and the first one is stored.
        screen.pause();
        // The start of session 1, in seconds, is read before the resume replaces it.
        long startedFirst = Preferences.getLongSetting(R.string.pref_key_other_started_last_session_at, 0);
        // 7201 seconds is two hours and one second, just past the two-hour gap that starts a new
        // session.
        Preferences.setLongSetting(R.string.pref_key_other_last_left_app_at, Utils.getCurrentTimeInSeconds() - 7201);
        screen.resume();

        assertEquals(2, AnalyticsManager.getInstance().getSessionsCount());
        List<AppUsageEvent> stored = AppUsageEvent.getAll(MyApplication.getInstance().getDaoSession());
        // Closing session 1 stores two rows, both with session id "1": first a startup row dated
        // at the session's start, then a row that is not a startup.
        assertEquals(2, stored.size());
        assertEquals("1", stored.get(0).getSessionId());
        assertTrue(stored.get(0).getStartup());
        // The stored start is in seconds, so it is multiplied by 1000 for Date, which takes
        // milliseconds.
        assertEquals(DateTimeHelpers.formatDateToServer(new Date(startedFirst * 1000)), stored.get(0).getDate());
        assertEquals("1", stored.get(1).getSessionId());
        assertFalse(stored.get(1).getStartup());
    }
}
