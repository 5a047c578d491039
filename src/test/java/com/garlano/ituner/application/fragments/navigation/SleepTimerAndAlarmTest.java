/*
 * Tests that the sleep timer and the alarm, once set, schedule real alarms, show or clear
 * notifications and start or stop playback. setUp has to run in a fixed order: it starts the
 * server, creates the MediaService and then attaches the settings fragment to a bare
 * FragmentActivity. Each test sets a preference, reads Robolectric's AlarmManager shadow to see
 * what was booked, and fires a booked alarm itself. The sleep-timer test sets its value through
 * the fragment's picker. The alarm test writes the preferences directly and finds its slots by the
 * action and weekday extra of each alarm's saved intent.
 */
package com.garlano.ituner.application.fragments.navigation;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.TestHost;
import com.garlano.ituner.application.activities.AlarmActivity;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.ServiceHost;
import com.garlano.ituner.preference.NumberPickerPreference;
import com.garlano.ituner.utils.AlarmScheduler;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.standin.StandinServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sleep timer and the alarm, set on the settings screen as a user does. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerAndAlarmTest {

    /**
     * Application used both for system-service lookups and for resolving preference keys from
     * string resources.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    private MediaService mService;
    private PreferencesFragment mSettings;

    @Before
    public void setUp() throws Exception {
        TestHost.startServer();
        mService = ServiceHost.create();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mSettings = new PreferencesFragment();
        // commitNow attaches the fragment synchronously, so findPreference in a test sees the
        // inflated preferences at once rather than after the main looper runs.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mSettings).commitNow();
    }

    @After
    public void tearDown() {
        StandinServer.stop();
    }

    /**
     * Takes a new shadow on each call, so each caller sees the alarms scheduled at that moment.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    private Radio radio(long id) {
        return Radio.get(MyApplication.getInstance().getDaoSession(), id);
    }

    @Test
    public void sleepTimerStopsPlaybackWhenItFires() throws Exception {
        mService.open(radio(4), "LIST");
        // Playback starts asynchronously; this idles for up to 60 seconds until isPlaying holds,
        // and the timer is only checked once something plays.
        assertTrue(ServiceHost.idleUntil(mService::isPlaying, 60000));
        NumberPickerPreference timer = (NumberPickerPreference) mSettings.findPreference(mApp.getString(R.string.pref_key_sleep_timer));
        assertTrue(timer.isEnabled());
        // 15 minutes.
        timer.setValue(15);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // A few milliseconds pass between setValue and this line, so the remaining time must lie
        // in (840000, 900000] ms rather than equal 900000.
        long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(in > 14 * 60000 && in <= 15 * 60000);
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(PreferencesFragment.SLEEP_TIMER_NOTIFICATION_ID));

        // Changing station, once the settings are left, keeps the timer and its notice.
        mSettings.getFragmentManager().beginTransaction().remove(mSettings).commitNow();
        // The service is asked to play a different radio, and the test then checks that the
        // sleep-timer notification is still shown.
        mService.open(radio(6), "LIST");
        assertTrue(ServiceHost.idleUntil(mService::isPlaying, 60000));
        assertNotNull(shadowOf(nm).getNotification(PreferencesFragment.SLEEP_TIMER_NOTIFICATION_ID));

        // fireAlarm sends the alarm's pending intent, and deliver runs the queued work, so the
        // service has reacted before the checks.
        alarms().fireAlarm(alarm);
        ServiceHost.deliver();
        assertTrue(mService.isStoped());
        // Firing the timer removes its notification as well as stopping playback.
        assertNull(shadowOf(nm).getNotification(PreferencesFragment.SLEEP_TIMER_NOTIFICATION_ID));
    }

    /** The weekdays of the alarm slots booked: 1..7, -1 for the one-shot/snooze slot. */
    private List<Integer> bookedDays() {
        List<Integer> days = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Each PendingIntent keeps the intent it was made with; only start actions count, and
            // a missing weekday extra reads as 0.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("AlarmScheduler.ACTION_ALARM_START".equals(intent.getAction())) {
                days.add(intent.getIntExtra("AlarmScheduler.EXTRA_WEEK_DAY", 0));
            }
        }
        return days;
    }

    @Test
    public void alarmBooksTheDaysFiresOpensTheRadioAndSnoozes() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Radio id and time are stored as strings ("7", "07:30"), and days as a string set of
        // Calendar weekday numbers.
        prefs.edit().putString(mApp.getString(R.string.pref_key_alarm_radio), "7").commit();
        prefs.edit().putString(mApp.getString(R.string.pref_key_alarm_time), "07:30").commit();
        prefs.edit().putStringSet(mApp.getString(R.string.pref_key_alarm_days), new HashSet<>(Arrays.asList("2", "4"))).commit();
        // Switched off, the alarm books nothing.
        assertTrue(bookedDays().isEmpty());

        // Radio, time and days are all in place before the switch turns on, and turning it on
        // books one slot per chosen day.
        prefs.edit().putBoolean(mApp.getString(R.string.pref_key_alarm), true).commit();
        List<Integer> days = bookedDays();
        // Sorting by natural order makes the comparison independent of the order of the scheduled
        // alarms.
        days.sort(null);
        assertEquals(Arrays.asList(2, 4), days);
        // Calendar numbers SUNDAY as 1, so day 2 is Monday and day 4 is Wednesday.
        ShadowAlarmManager.ScheduledAlarm monday = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("AlarmScheduler.ACTION_ALARM_START".equals(intent.getAction()) && intent.getIntExtra("AlarmScheduler.EXTRA_WEEK_DAY", 0) == 2) {
                monday = alarm;
            }
        }
        // The trigger time is read back in the default time zone, the zone in which "07:30" is
        // expected.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(monday.getTriggerAtMs());
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // One fired slot both plays radio 7 and starts AlarmActivity, which the next lines check
        // separately.
        alarms().fireAlarm(monday);
        assertTrue(ServiceHost.idleUntil(mService::isPlaying, 60000));
        assertEquals(7, mService.getCurrentPlayable().getObjectId());
        Intent shown = shadowOf(mApp).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), shown.getComponent().getClassName());

        // The activity is built from the intent that was actually started, so it gets the same
        // extras.
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, shown).setup().get();
        assertTrue(TestHost.visibleText(screen.getWindow().getDecorView()).contains("Thames Classical"));
        // The snooze delay is measured from just before the click, and the window is 599000 to
        // 605000 ms, which is 10 minutes minus 1 s to plus 5 s.
        long pressed = System.currentTimeMillis();
        screen.findViewById(R.id.btn_snooze_alarm).performClick();
        assertTrue(ServiceHost.idleUntil(mService::isStoped, 5000));
        assertTrue(bookedDays().contains(-1));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getIntExtra("AlarmScheduler.EXTRA_WEEK_DAY", 0) == -1 && "AlarmScheduler.ACTION_ALARM_START".equals(intent.getAction())) {
                long in = alarm.getTriggerAtMs() - pressed;
                assertTrue(in >= 10 * 60000 - 1000 && in <= 10 * 60000 + 5000);
            }
        }
    }
}
