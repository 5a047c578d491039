/*
 * Tests the settings screen reached from the main screen that FromSplash.home returns. drawerRow
 * clicks a drawer row by its title string. settings opens the settings row and finds the
 * PreferencesFragment through nested fragment managers, and tap clicks a preference row by its
 * key. Tests then check saved Preferences, the latest AlertDialog, screens started from settings,
 * and the requests recorded by the StandinServer kept in mServer.
 */
package com.garlano.ituner.application.fragments.navigation;

import android.app.Activity;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.preference.ExpandableListPreference;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;

import com.garlano.ituner.TestHost;
import com.garlano.ituner.application.activities.FromSplash;
import com.garlano.ituner.application.activities.OnboardingActivity;
import com.garlano.ituner.application.fragments.onboarding.OnboardingLoginFragment;
import com.garlano.ituner.application.activities.SuggestRadioActivity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen, opened from the drawer of the main screen the splash leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    /**
     * Kept from setUp so tests can read the events the server recorded under a name, such as
     * "suggestions" or "invites".
     */
    private StandinServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestHost.startServer();
    }

    @After
    public void tearDown() {
        StandinServer.stop();
    }

    /**
     * Compares the drawer items with the resolved title string, so it works only if the adapter's
     * items are those strings. The loop does not stop at a match, so every matching row is
     * clicked. With no match nothing is clicked and no error is raised.
     */
    public static void drawerRow(FragmentActivity home, int titleRes) throws Exception {
        ListView rows = home.findViewById(R.id.drawer_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (home.getString(titleRes).equals(rows.getAdapter().getItem(i))) {
                rows.performItemClick(null, i, i);
            }
        }
        TestHost.idle(1000);
    }

    /**
     * Returns null when no PreferencesFragment is found. Tests call it again after a change rather
     * than reuse an earlier result.
     */
    public static PreferencesFragment settings(FragmentActivity home) throws Exception {
        drawerRow(home, R.string.TRANS_DRAWER_ROW_PREFERENCES);
        return find(home.getSupportFragmentManager().getFragments());
    }

    private static PreferencesFragment find(java.util.List<Fragment> fragments) {
        // Searches depth-first: each fragment is checked before its children, and the first
        // PreferencesFragment in list order wins.
        for (Fragment f : fragments) {
            PreferencesFragment found = f instanceof PreferencesFragment ? (PreferencesFragment) f
                    : find(f.getChildFragmentManager().getFragments());
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row of the preference with the key, as the list does. */
    public static void tap(PreferencesFragment settings, int keyRes) throws Exception {
        // The fragment's root view is the preference list. Items that are not a Preference fail
        // the instanceof check and are skipped.
        ListView list = (ListView) settings.getView();
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) instanceof Preference && settings.getString(keyRes).equals(((Preference) rows.getItem(i)).getKey())) {
                // The row view is built from the adapter and passed with its position and id, as a
                // real tap would. Only the first matching row is clicked.
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
                TestHost.idle(300);
                return;
            }
        }
        throw new AssertionError("no row " + settings.getString(keyRes));
    }

    @Test
    public void defaultCountryChangesAndTheHomeTabsFollow() throws Exception {
        FragmentActivity home = FromSplash.home();
        PreferencesFragment settings = settings(home);
        // Tapping the row opens the list dialog. clickOnItem picks "gb" at the index
        // findIndexOfValue gives, so the test does not depend on the order of the entries.
        tap(settings, R.string.pref_key_default_country);
        ListPreference country = (ListPreference) settings.findPreference(settings.getString(R.string.pref_key_default_country));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(country.findIndexOfValue("gb"));
        TestHost.idle(500);
        assertEquals("gb", Preferences.getDefaultCountryCode());
        assertEquals("United Kingdom", String.valueOf(country.getSummary()));

        // Back on Home, the tabs must now show a station of the new country; the text of the whole
        // window is searched.
        drawerRow(home, R.string.ui_drawer_row_home);
        TestHost.idle(3000);
        String text = TestHost.visibleText(home.getWindow().getDecorView());
        assertTrue(text, text.contains("Thames Classical"));
    }

    @Test
    public void nightModeAndEqualizer() throws Exception {
        FragmentActivity home = FromSplash.home();
        PreferencesFragment settings = settings(home);
        // The equalizer preference is absent at first, and choosing item 1 for night mode must set
        // MODE_NIGHT_NO as the default night mode.
        assertNull(settings.findPreference(settings.getString(R.string.pref_key_eq)));
        tap(settings, R.string.pref_key_night_mode);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestHost.idle(500);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());

        // The presets are offered once every badge is done.
        for (int badge : BadgesHelpers.BADGES) {
            BadgesHelpers.setTaskCompleted(badge);
        }
        // The fragment is fetched again after the badges change, and the equalizer list must now
        // exist with "-1" as its first value.
        settings = settings(home);
        assertEquals("-1", String.valueOf(((ListPreference) settings.findPreference(settings.getString(R.string.pref_key_eq))).getEntryValues()[0]));
    }

    @Test
    public void logoutClearsTheUser() throws Exception {
        FragmentActivity home = FromSplash.home();
        // The user is logged in by setting the name and token directly, so the logout row must be
        // shown.
        LoginUtils.setUserName("ann@example.org");
        LoginUtils.setUserToken(home, "user-1");
        PreferencesFragment settings = settings(home);
        assertNotNull(settings.findPreference(settings.getString(R.string.pref_key_logout)));
        tap(settings, R.string.pref_key_logout);
        // After logout the user is cleared, the logout row is gone from the same fragment, and the
        // main screen's login button is visible.
        assertFalse(LoginUtils.isLogged());
        assertNull(LoginUtils.getUserName());
        assertNull(settings.findPreference(settings.getString(R.string.pref_key_logout)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_login).getVisibility());
    }

    @Test
    public void alarmRadioListSkipsGoneRadios() throws Exception {
        FragmentActivity home = FromSplash.home();
        DaoSession session = MyApplication.getInstance().getDaoSession();
        UserSelectedEntity.create(home, session, 2, UserSelectedEntity.TYPE_RADIO, UserSelectedEntity.SUBTYPE_FAVORITE, 1L);
        UserSelectedEntity.create(home, session, 999, UserSelectedEntity.TYPE_RADIO, UserSelectedEntity.SUBTYPE_FAVORITE, 2L);
        Preferences.setStringSetting(R.string.pref_key_alarm_radio, "999"); // chosen before it left the catalogue
        PreferencesFragment settings = settings(home);
        tap(settings, R.string.pref_key_alarm);
        tap(settings, R.string.pref_key_alarm_radio);
        ExpandableListPreference radio = (ExpandableListPreference) settings.findPreference(settings.getString(R.string.pref_key_alarm_radio));
        // Only 0 and 2 are offered. 999 is left out even though it is both a favorite and the
        // saved choice, and the dialog still opens.
        assertEquals("[0, 2]", Arrays.toString(radio.getEntryValues()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** The tutorial login page's registered login receivers. */
    private static int loginListeners() {
        // Counts receivers whose class is declared directly inside OnboardingLoginFragment, such
        // as an inner or anonymous class; receivers of any other class add nothing.
        int count = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            count += receiver.getBroadcastReceiver().getClass().getEnclosingClass() == OnboardingLoginFragment.class ? 1 : 0;
        }
        return count;
    }

    @Test
    public void tutorialPagesThroughAndFinishes() throws Exception {
        FragmentActivity home = FromSplash.home();
        tap(settings(home), R.string.pref_key_tutorial);
        TestHost.idle(300);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), intent.getComponent().getClassName());
        // The controller is kept so the test can drive pause, stop, restart and resume itself.
        ActivityController<OnboardingActivity> screen = Robolectric.buildActivity(OnboardingActivity.class, intent).setup();
        Activity tutorial = screen.get();
        ViewPager pages = tutorial.findViewById(R.id.pager);
        // Next is clicked three times, and each click must advance exactly one page, from 1 to 3,
        // without finishing.
        for (int page = 1; page <= 3; page++) {
            tutorial.findViewById(R.id.btn_next).performClick();
            TestHost.idle(500);
            assertEquals(page, pages.getCurrentItem());
            assertFalse(tutorial.isFinishing());
        }
        // The login page listens for a login only while the tutorial is shown.
        screen.pause().stop();
        // Once stopped, the tutorial must have unregistered its login receiver. Back in front,
        // exactly one must be registered again, not a second copy.
        assertEquals(0, loginListeners());
        screen.restart().start().resume();
        assertEquals(1, loginListeners());
        // A fourth Next, on the last page, finishes the tutorial and saves the onboarding as done.
        tutorial.findViewById(R.id.btn_next).performClick();
        TestHost.idle(500);
        assertTrue(tutorial.isFinishing());
        assertTrue(Preferences.getBooleanSetting(R.string.pref_key_finished_onboarding, false));
    }

    @Test
    public void suggestionWithoutANameIsRefusedAndAFullOneReachesTheServer() throws Exception {
        FragmentActivity home = FromSplash.home();
        tap(settings(home), R.string.pref_key_suggest_radio);
        // FromSplash.next returns the screen the settings row started, already resumed.
        Activity suggest = FromSplash.next(home);
        assertTrue(suggest instanceof SuggestRadioActivity);
        ((TextInputLayout) suggest.findViewById(R.id.et_radio_website_wrapper)).getEditText().setText("http://radio.example");
        suggest.findViewById(R.id.btn_ok).performClick();
        TestHost.idle(1000);
        assertEquals(suggest.getString(R.string.TRANS_SUGGESTION_FIELDS_ERROR),
                String.valueOf(((TextInputLayout) suggest.findViewById(R.id.et_radio_name_wrapper)).getError()));
        assertTrue(mServer.getEvents("suggestions").isEmpty());

        ((TextInputLayout) suggest.findViewById(R.id.et_radio_name_wrapper)).getEditText().setText("Harbour FM");
        suggest.findViewById(R.id.btn_ok).performClick();
        // Once a name is given, the screen must close, and the server's first suggestion event
        // must carry that name.
        assertTrue(TestHost.idleUntil(suggest::isFinishing, 10000));
        assertEquals("Harbour FM", mServer.getEvents("suggestions").get(0).get("name").getAsString());
    }

    @Test
    public void invitesSentFromTheInviteScreenReachTheServer() throws Exception {
        FragmentActivity home = FromSplash.home();
        tap(settings(home), R.string.pref_key_invite_friend);
        // The invite intent is only recorded, not run. receiveResult then returns OK with two
        // invitation ids, as if the invite screen had answered.
        Intent invite = shadowOf(home).getNextStartedActivity();
        assertEquals("com.google.android.gms.appinvite.ACTION_APP_INVITE", invite.getAction());
        shadowOf(home).receiveResult(invite, Activity.RESULT_OK, new Intent()
                .putExtra("com.google.android.gms.appinvite.RESULT_INVITATION_IDS", new String[]{"inv-1", "inv-2"}));
        assertTrue(TestHost.idleUntil(() -> !mServer.getEvents("invites").isEmpty(), 10000));
        // The ids must reach the server as a JSON array, in the order they were sent.
        assertEquals("[\"inv-1\",\"inv-2\"]", mServer.getEvents("invites").get(0).get("invitation_ids").toString());
    }
}
