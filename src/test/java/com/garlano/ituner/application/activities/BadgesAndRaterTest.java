/*
 * Checks the badge flow and the rater, both driven from the home screen reached through
 * FromSplash. Setting an alarm completes its task, which shows a snackbar; the snackbar's action
 * opens the badges list with only the alarm drawn as done. The rater opens on a SHOW_RATER event.
 * Answering yes twice opens the store link, while answering no only dismisses it; either way the
 * answer is stored so the rater is not shown again.
 */
package com.garlano.ituner.application.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garlano.ituner.TestHost;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.navigation.SettingsScreenTest;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The badges a task completes, and the rater the media service asks the main screen to show.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgesAndRaterTest {

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
    }

    @After
    public void tearDown() {
        StandinServer.stop();
    }

    @Test
    public void aCompletedTaskShowsAndTheBadgesListMarksItDone() throws Exception {
        DrawerMainActivity home = FromSplash.home();
        // Tapping the alarm setting completes the alarm task; the message names that badge inside
        // the badge string.
        SettingsScreenTest.tap(SettingsScreenTest.settings(home), R.string.pref_key_alarm);
        TestHost.idle(500);
        String message = home.getString(R.string.TRANS_BADGE_MESSAGE, home.getString(R.string.TRANS_BADGE_ALARM));
        assertTrue(TestHost.visibleText(home.getWindow().getDecorView()).contains(message));

        // The snackbar's action view opens the badges screen.
        home.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Activity badges = FromSplash.next(home);
        assertTrue(badges instanceof BadgesActivity);
        // Only the alarm task is done, so the count left is the total number of badges minus one.
        assertEquals(home.getString(R.string.TRANS_TASKS_MISSING, BadgesHelpers.BADGES.length - 1),
                ((TextView) badges.findViewById(R.id.tv_tasks_left)).getText().toString());
        ListView rows = badges.findViewById(R.id.lv_badges);
        for (int i = 0; i < BadgesHelpers.BADGES.length; i++) {
            boolean alarm = BadgesHelpers.BADGES[i] == R.string.badge_alarm;
            // Each row is built fresh from the adapter: the done badge is drawn at alpha 1 and the
            // others at 0.4, compared within 0.01.
            assertEquals(alarm ? 1f : 0.4f, rows.getAdapter().getView(i, null, rows).getAlpha(), 0.01f);
        }
    }

    @Test
    public void tappingTheSidePanelOpensTheBadges() throws Exception {
        DrawerMainActivity home = FromSplash.home();
        ((View) home.findViewById(R.id.tv_tasks_left).getParent()).performClick();
        assertTrue(FromSplash.next(home) instanceof BadgesActivity);
    }

    @Test
    public void raterAsksAndRecordsTheAnswer() throws Exception {
        DrawerMainActivity home = FromSplash.home();
        // An app is registered for the store link so the package manager resolves the view intent
        // the rater starts.
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse(AppSettingsManager.getInstance().getAppUrl()));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "store.app";
        storeApp.activityInfo.name = "Store";
        shadowOf(home.getPackageManager()).addResolveInfoForIntent(store, storeApp);

        EventsHelper.sendEvent(home, "com.garlano.mytuner.events.SHOW_RATER");
        Activity rater = FromSplash.next(home);
        assertTrue(rater instanceof RaterActivity);
        // The same view is tapped twice with a pause between: once for the first question, and
        // again after the rater moves on to the next one.
        rater.findViewById(R.id.tv_rater_yes).performClick();
        TestHost.idle(500);
        rater.findViewById(R.id.tv_rater_yes).performClick();
        TestHost.idle(300);
        // Only the data URI is compared, since the started intent may differ from the test's
        // intent in other fields.
        assertEquals(store.getData(), shadowOf(rater).getNextStartedActivity().getData());
        assertTrue(rater.isFinishing());
        assertTrue(Preferences.getBooleanSetting(R.string.pref_key_other_rater_dismissed, false));

        // Once answered, it is not asked again.
        EventsHelper.sendEvent(home, "com.garlano.mytuner.events.SHOW_RATER");
        // With the answer stored, the event opens no new screen.
        assertNull(FromSplash.next(home));
    }

    @Test
    public void notEnjoyingDismissesTheRaterWithoutTheStore() throws Exception {
        DrawerMainActivity home = FromSplash.home();
        EventsHelper.sendEvent(home, "com.garlano.mytuner.events.SHOW_RATER");
        Activity rater = FromSplash.next(home);
        // Answering no closes the rater without starting the store, yet still marks it dismissed.
        rater.findViewById(R.id.tv_rater_no).performClick();
        TestHost.idle(300);
        assertTrue(rater.isFinishing());
        assertNull(shadowOf(rater).getNextStartedActivity());
        assertTrue(Preferences.getBooleanSetting(R.string.pref_key_other_rater_dismissed, false));
    }
}
