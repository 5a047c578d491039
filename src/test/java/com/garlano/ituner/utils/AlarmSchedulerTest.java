package com.garlano.ituner.utils;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    @Test
    public void oneShotAlarmRingsAtTheNextOccurrenceOfItsTime() {
        Application app = RuntimeEnvironment.getApplication();
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 90);
        AlarmScheduler.scheduleAlarmForWeek(app, Collections.<String>emptySet(),
                soon.get(Calendar.HOUR_OF_DAY), soon.get(Calendar.MINUTE), false);

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        int oneShots = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("AlarmScheduler.ACTION_ALARM_START".equals(intent.getAction())) {
                assertEquals(-1, intent.getIntExtra("AlarmScheduler.EXTRA_WEEK_DAY", 0));
                long in = alarm.getTriggerAtMs() - System.currentTimeMillis();
                assertTrue(in > 88 * 60000 && in <= 90 * 60000);
                oneShots++;
            }
        }
        assertEquals(1, oneShots);
    }
}
