/*
 * Arms a weekly alarm for each chosen weekday, plus a one-shot snooze slot, through AlarmManager,
 * and receives its own broadcasts to act on them. Each slot owns two wake-up broadcasts: the
 * alarm, and an earlier reminder that posts a notification with a Dismiss action. A fired alarm
 * starts the media service's alarm and re-arms the same weekday a week later, while dismissing the
 * reminder skips that occurrence. Slots differ only by request code, so arming and cancelling a
 * slot must pass the same weekDay.
 */
package com.garlano.ituner.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateFormat;

import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.itunerlib.R;

import java.text.Format;
import java.util.Calendar;
import java.util.Set;

public class AlarmScheduler extends BroadcastReceiver
{
	/**
	 * One id serves every slot, so a newer reminder replaces the one showing and any dismiss
	 * clears it.
	 */
	private static final int    NOTIFICATION_ID          = 1;
	private static final String EXTRA_WEEK_DAY           = "AlarmScheduler.EXTRA_WEEK_DAY";
	private static final String EXTRA_CALENDAR           = "AlarmScheduler.EXTRA_CALENDAR";
	private static final String EXTRA_CANCEL             = "AlarmScheduler.EXTRA_CANCEL";
	private static final String ACTION_ALARM_START       = "AlarmScheduler.ACTION_ALARM_START";
	private static final String ACTION_ALARM_NOTIF_SHOW  = "AlarmScheduler.ACTION_ALARM_NOTIF_SHOW";
	private static final String ACTION_ALARM_NOTIF_DISMISS = "AlarmScheduler.ACTION_ALARM_NOTIF_DISMISS";
	/**
	 * The weekday is added to each base, so Sunday (1) uses 0x1001 and 0x2001 and the snooze slot
	 * (-1) uses 0x0FFF and 0x1FFF, which keeps the two kinds apart.
	 */
	private static final int    REQUEST_CODE_ALARM       = 0x1000;
	private static final int    REQUEST_CODE_ALARM_NOTIF = 0x2000;
	private static final int    SNOOZE_DAY               = -1;

	private static void cancelAlarm(Context context, int weekDay, Calendar calendar)
	{
		scheduleAlarm(context, weekDay, calendar, false, true);
	}

	private static void dismissAlarmNotification(Context context)
	{
		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		nm.cancel(NOTIFICATION_ID);
	}

	private static void scheduleAlarm(Context context, int weekDay, Calendar calendar, boolean nextWeek)
	{
		scheduleAlarm(context, weekDay, calendar, nextWeek, false);
	}

	private static void scheduleAlarm(Context context, int weekDay, Calendar calendar, boolean nextWeek, boolean cancel)
	{
		// Copied because scheduleAlarmForWeek reuses one Calendar for all seven days.
		Calendar alarmCalendar = (Calendar) calendar.clone();
		Calendar now = Calendar.getInstance();
		// A past time moves a week ahead, as does nextWeek; when an alarm fires its stored time
		// has normally passed, so re-arming lands on the same weekday next week.
		if (nextWeek || alarmCalendar.before(now))
		{
			alarmCalendar.add(Calendar.WEEK_OF_YEAR, 1);
		}

		Calendar notifyCalendar = (Calendar) alarmCalendar.clone();
		// The reminder goes an hour early; if that has passed it goes nine minutes early, e.g. a
		// 07:00 alarm armed at 06:30 gets a 06:51 reminder.
		notifyCalendar.add(Calendar.HOUR_OF_DAY, -1);

		if (notifyCalendar.before(now))
		{
			notifyCalendar.add(Calendar.HOUR_OF_DAY, 1);
			notifyCalendar.add(Calendar.MINUTE, -9);
		}

		Intent alarmIntent = new Intent(context, AlarmScheduler.class);
		alarmIntent.setAction(ACTION_ALARM_START);
		alarmIntent.putExtra(EXTRA_WEEK_DAY, weekDay);
		alarmIntent.putExtra(EXTRA_CALENDAR, alarmCalendar);
		alarmIntent.putExtra(EXTRA_CANCEL, cancel);

		Intent alarmNotifIntent = new Intent(context, AlarmScheduler.class);
		alarmNotifIntent.setAction(ACTION_ALARM_NOTIF_SHOW);
		alarmNotifIntent.putExtra(EXTRA_WEEK_DAY, weekDay);
		alarmNotifIntent.putExtra(EXTRA_CALENDAR, alarmCalendar);
		alarmNotifIntent.putExtra(EXTRA_CANCEL, cancel);

		// The matching request code, component and action let the cancel branch find the
		// registered broadcasts, and FLAG_CANCEL_CURRENT replaces the old extras.
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_ALARM + weekDay, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		PendingIntent alarmNotifPendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE_ALARM_NOTIF + weekDay, alarmNotifIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (cancel)
		{
			alarmManager.cancel(alarmPendingIntent);
			alarmManager.cancel(alarmNotifPendingIntent);
			dismissAlarmNotification(context);
		}
		else
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), alarmPendingIntent);
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, notifyCalendar.getTimeInMillis(), alarmNotifPendingIntent);
			}
			else
			{
				alarmManager.set(AlarmManager.RTC_WAKEUP, alarmCalendar.getTimeInMillis(), alarmPendingIntent);
				alarmManager.set(AlarmManager.RTC_WAKEUP, notifyCalendar.getTimeInMillis(), alarmNotifPendingIntent);
			}
		}
	}

	public static void scheduleAlarmForWeek(Context context, Set<String> weekDays, int hour, int min, boolean repeat)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, min);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		for (int i = Calendar.SUNDAY; i <= Calendar.SATURDAY; i++)
		{
			calendar.set(Calendar.DAY_OF_WEEK, i);
			// Weekdays arrive as strings of the Calendar constants, "1" for Sunday to "7" for
			// Saturday; unchosen days, and all days when repeat is off, are cancelled.
			boolean cancel = !weekDays.contains(String.valueOf(i)) || !repeat;
			scheduleAlarm(context, i, calendar, false, cancel);
		}
		// A non-repeating alarm uses the snooze slot
		if (!repeat)
		{
			// The shared calendar still holds Saturday from the last loop pass, so this one-shot
			// alarm falls on the coming Saturday at the chosen time.
			scheduleAlarm(context, SNOOZE_DAY, calendar, false, false);
		}
	}

	private static void showAlarmNotification(Context context, int weekDay, Calendar calendar)
	{
		Format timeFormat = DateFormat.getTimeFormat(context);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_status);
		builder.setContentTitle("Next alarm at " + timeFormat.format(calendar.getTime()));
		Intent intent = new Intent(context, AlarmScheduler.class);
		intent.setAction(ACTION_ALARM_NOTIF_DISMISS);
		intent.putExtra(EXTRA_WEEK_DAY, weekDay);
		intent.putExtra(EXTRA_CALENDAR, calendar);

		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, weekDay, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		builder.addAction(0, "Dismiss", pendingIntent);

		NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		nm.notify(NOTIFICATION_ID, builder.build());
	}

	public static void snoozeAlarm(Context context)
	{
		Calendar calendar = Calendar.getInstance();
		// Seconds are kept, and the hour-early reminder is already past, so snoozing at 07:00
		// gives a 07:10 alarm and a 07:01 reminder.
		calendar.add(Calendar.MINUTE, 10);
		scheduleAlarm(context, SNOOZE_DAY, calendar, false);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		int weekDay = intent.getIntExtra(EXTRA_WEEK_DAY, -1);
		Calendar alarmTime = (Calendar) intent.getSerializableExtra(EXTRA_CALENDAR);
		boolean cancel = intent.getBooleanExtra(EXTRA_CANCEL, false);

		String action = intent.getAction();
		if (action == null)
		{
			return;
		}

		switch (action)
		{
			case ACTION_ALARM_START:
			{
				// The snooze slot is not re-armed, so it fires once.
				dismissAlarmNotification(context);
				MediaServiceCommandHelper.issueAlarmCommand(context);
				if (weekDay != SNOOZE_DAY)
				{
					scheduleAlarm(context, weekDay, alarmTime, false);
				}
				break;
			}
			case ACTION_ALARM_NOTIF_SHOW:
			{
				if (cancel)
				{
					dismissAlarmNotification(context);
				}
				else
				{
					showAlarmNotification(context, weekDay, alarmTime);
				}
				break;
			}
			case ACTION_ALARM_NOTIF_DISMISS:
			{
				dismissAlarmNotification(context);
				// Cancels this occurrence, then nextWeek pushes past it even though its time is
				// still ahead, e.g. a Monday 07:00 reminder dismissed at 06:10 re-arms for the
				// following Monday.
				cancelAlarm(context, weekDay, alarmTime);
				if (weekDay != SNOOZE_DAY)
				{
					scheduleAlarm(context, weekDay, alarmTime, true);
				}
				break;
			}
		}
	}
}
