/*
 * Tracks achievement badges as boolean preferences keyed by each badge's string resource id, and
 * maps that same id to its display title, description and icon. setTaskCompleted records a badge
 * once, announces it through an app event and analytics, and counts it toward the all-badges
 * total; setupInitialBadges awards badges for state that already exists. The BADGES array and the
 * three lookup methods must list the same ids, since the lookups throw for any id they do not
 * know.
 */
package com.garlano.ituner.utils;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

public class BadgesHelpers
{
	/**
	 * Every badge id, used both as preference key and as lookup key; allTasksFinished compares the
	 * completed count with its length, nine.
	 */
	public static final Integer[] BADGES =
	{
		com.garlano.itunerlib.R.string.badge_alarm,
		com.garlano.itunerlib.R.string.badge_favs,
		com.garlano.itunerlib.R.string.badge_location,
		com.garlano.itunerlib.R.string.badge_login,
		com.garlano.itunerlib.R.string.badge_one_hour,
		com.garlano.itunerlib.R.string.badge_podcast,
		com.garlano.itunerlib.R.string.badge_search,
		com.garlano.itunerlib.R.string.badge_share,
		com.garlano.itunerlib.R.string.badge_song
	};

	/**
	 * True only when every badge in BADGES has its flag set.
	 */
	public static boolean allTasksFinished()
	{
		return getCompleteTasksCount() == BADGES.length;
	}

	/**
	 * Any id outside the nine known ones reaches the RuntimeException at the end, as do the icon
	 * and title lookups below.
	 */
	public static int getBadgeDescRes(@StringRes int taskTitleRes)
	{
		if (taskTitleRes == com.garlano.itunerlib.R.string.badge_alarm)
		{
			return R.string.TRANS_BADGE_ALARM_DESC;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_favs)
		{
			return R.string.TRANS_BADGE_FAVS_DESC;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_location)
		{
			return R.string.TRANS_BADGE_LOCATION_DESC;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_login)
		{
			return R.string.TRANS_BADGE_LOGIN_DESC;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_one_hour)
		{
			return R.string.TRANS_BADGE_ONE_HOUR_DESC;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_podcast)
		{
			return R.string.TRANS_BADGE_PODCAST_DESC;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_search)
		{
			return R.string.TRANS_BADGE_SEARCH_DESC;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_share)
		{
			return R.string.TRANS_BADGE_SHARE_DESC;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_song)
		{
			return R.string.TRANS_BADGE_SONG_DESC;
		}

		throw new RuntimeException("Unknown badge!");
	}

	public static
	@DrawableRes
	int getBadgeIconRes(@StringRes int taskTitleRes)
	{
		if (taskTitleRes == com.garlano.itunerlib.R.string.badge_alarm)
		{
			return R.drawable.mytuner_vec_badge_alarm;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_favs)
		{
			return R.drawable.mytuner_vec_badge_favorites;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_location)
		{
			return R.drawable.mytuner_vec_badge_location;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_login)
		{
			return R.drawable.mytuner_vec_badge_login;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_one_hour)
		{
			return R.drawable.mytuner_vec_badge_one_hour;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_podcast)
		{
			return R.drawable.mytuner_vec_badge_podcasts;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_search)
		{
			return R.drawable.mytuner_vec_badge_search;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_share)
		{
			return R.drawable.mytuner_vec_badge_share;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_song)
		{
			return R.drawable.mytuner_vec_badge_tops;
		}

		throw new RuntimeException("Unknown badge!");
	}

	public static int getBadgeTitleRes(@StringRes int taskTitleRes)
	{
		if (taskTitleRes == com.garlano.itunerlib.R.string.badge_alarm)
		{
			return R.string.TRANS_BADGE_ALARM;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_favs)
		{
			return R.string.TRANS_BADGE_FAVS;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_location)
		{
			return R.string.TRANS_BADGE_LOCATION;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_login)
		{
			return R.string.TRANS_BADGE_LOGIN;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_one_hour)
		{
			return R.string.TRANS_BADGE_ONE_HOUR;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_podcast)
		{
			return R.string.TRANS_BADGE_PODCAST;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_search)
		{
			return R.string.TRANS_BADGE_SEARCH;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_share)
		{
			return R.string.TRANS_BADGE_SHARE;
		}
		else if (taskTitleRes == com.garlano.itunerlib.R.string.badge_song)
		{
			return R.string.TRANS_BADGE_SONG;
		}

		throw new RuntimeException("Unknown badge!");
	}

	/**
	 * Reads each badge flag in turn, so the result ranges from zero to BADGES.length.
	 */
	public static int getCompleteTasksCount()
	{
		int total = 0;
		for (int badgeRes : BadgesHelpers.BADGES)
		{
			if (BadgesHelpers.isTaskCompleted(badgeRes))
			{
				total++;
			}
		}
		return total;
	}

	/**
	 * An unset flag reads as false, so a badge never recorded counts as not completed.
	 */
	public static boolean isTaskCompleted(@StringRes int taskTitleRes)
	{
		return Preferences.getBooleanSetting(taskTitleRes, false);
	}

	public static void setTaskCompleted(@StringRes int taskTitleRes)
	{
		// Only the first completion acts; later calls for the same badge write, send and report
		// nothing.
		boolean completed = Preferences.getBooleanSetting(taskTitleRes, false);
		if (!completed)
		{
			Preferences.setBooleanSetting(taskTitleRes, true);
			Bundle bundle = new Bundle();
			// Listeners receive the badge's string resource id under this key, not its text.
			bundle.putInt("com.garlano.mytuner.badge.BADGE_TASK_COMPLETED.BADGE", taskTitleRes);
			EventsHelper.sendEvent(MyApplication.getInstance().getApplicationContext(),
					"com.garlano.mytuner.badge.BADGE_TASK_COMPLETED", bundle);

			// The analytics label is the text of the badge's string resource.
			AnalyticsManager.getInstance().reportEvent("ACHIEVEMENTS", "COMPLETED_TASK", MyApplication.getInstance().getString(taskTitleRes), 0);
			// Checked after the flag is written, so the call that records the last badge reports
			// the all-tasks event, and because repeat calls return early it is reported once.
			if (allTasksFinished())
				AnalyticsManager.getInstance().reportEvent("ACHIEVEMENTS", "COMPLETED_ALL_TASKS", "", 0);
		}
	}

	/**
	 * Repeat calls award nothing new, because setTaskCompleted ignores badges already recorded.
	 */
	public static void setupInitialBadges(DaoSession daoSession)
	{
		if (LoginUtils.isLogged())
			setTaskCompleted(com.garlano.itunerlib.R.string.badge_login);

		if (Preferences.getBooleanSetting(R.string.pref_key_alarm, false))
			setTaskCompleted(com.garlano.itunerlib.R.string.badge_alarm);

		long totalPlayedSec = Preferences.getLongSetting(R.string.pref_key_other_played_time, 0);
		// Played time is stored in seconds and must exceed one hour, so exactly 3600 does not earn
		// the badge.
		if (totalPlayedSec > 3600)
			setTaskCompleted(com.garlano.itunerlib.R.string.badge_one_hour);

		// At least one stored favorite earns the favorites badge.
		long favCount = UserSelectedEntity.getFavoriteCount(daoSession);
		if (favCount > 0)
			setTaskCompleted(com.garlano.itunerlib.R.string.badge_favs);
	}
}
