/*
 * Gives static access to app settings keyed by string resource ids, delegating every read and
 * write to PreferencesHelpers with the application context. The main logic is the default country
 * code. A stored code is returned unless it is missing or a recalculation is forced. Otherwise a
 * code is derived from the device location, then the device locale, then the US code. The derived
 * code is written back, and that write also sends a change event. The remaining methods wrap
 * specific keys for tokens and the favorites timestamp.
 */
package com.garlano.ituner.preference;

import android.content.Context;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;

import java.util.Locale;

public class Preferences {

    public static boolean getBooleanSetting(int key, boolean def) {
        return PreferencesHelpers.getBooleanSetting(MyApplication.getInstance().getApplicationContext(), key, def);
    }
    public static Country getDefaultCountry() {
		// Looks up the country row for the current default code, recalculating and storing that
		// code first if none is saved.
		return Country.getByCountryCode(MyApplication.getInstance().getDaoSession(), getDefaultCountryCode());
	}

	public static String getDefaultCountryCode() {
		return getDefaultCountryCode(false);
	}

	private static String getDefaultCountryCode(boolean forceRecalc) {

		Context context = MyApplication.getInstance().getApplicationContext();
		// A null default, rather than an empty string, is what lets a missing setting be detected
		// below.
		String defaultCountry = Preferences.getStringSetting(R.string.pref_key_default_country, null);

		String recalcCountryCode = null;
		DaoSession daoSession = MyApplication.getInstance().getDaoSession();

		// Recalculation runs on first use, when nothing is stored, or whenever it is forced. A
		// stored code is then ignored.
		if ((defaultCountry == null) || forceRecalc) {
			Double latitude = MytunerLocationManager.getLatitude();
			Double longitude = MytunerLocationManager.getLongitude();

			// Both coordinates are needed for the closest-country lookup. Otherwise the locale's
			// region is lowercased and looked up, so a locale with region "DE" is searched as
			// "de".
			if ((latitude != null) && (longitude != null)) {
				Country country = Country.getClosestCountry(daoSession, latitude, longitude);
				recalcCountryCode = country != null ? country.getCode() : null;
			} else {
				Country currentCountry = Country.getByCountryCode(
						daoSession, context.getResources().getConfiguration().locale.getCountry().toLowerCase(Locale.US)
				);
				recalcCountryCode = currentCountry != null ? currentCountry.getCode() : null;
			}

			if (recalcCountryCode == null) {
				// Locale.US.getCountry() is "US", so the last fallback is "us".
				recalcCountryCode = Locale.US.getCountry().toLowerCase(Locale.US);
			}

			// This setter also sends the change event, so every recalculation sends it, even when
			// the code has not changed.
			Preferences.setDefaultCountryCode(recalcCountryCode);
		}

		// Returns the stored code when one exists and recalculation was not forced. Otherwise
		// returns the freshly derived code.
		return defaultCountry != null && !forceRecalc ? defaultCountry : recalcCountryCode;
	}

    public static String getDeviceToken() {
        // Returns an empty string when no token was ever saved.
        return getStringSetting(R.string.pref_key_other_device_token);
    }

    public static long getFavoritesTimestamp() {
        // Returns 0 when favorites were never timestamped.
        return getLongSetting(R.string.pref_key_other_favorites_timestamp, 0);
    }

    public static int getIntSetting(int key, int def) {
        return PreferencesHelpers.getIntSetting(MyApplication.getInstance().getApplicationContext(), key, def);
    }

    public static long getLongSetting(int key, long def) {
        return PreferencesHelpers.getLongSetting(MyApplication.getInstance().getApplicationContext(), key, def);
    }

    public static String getPushToken() {
        return getStringSetting(R.string.pref_key_push_token);
    }

    public static String getStringSetting(int key) {
        return getStringSetting(key, "");
    }

    public static String getStringSetting(int key, String def) {
        return PreferencesHelpers.getStringSetting(MyApplication.getInstance().getApplicationContext(), key, def);
    }

    public static void recalcDefaultCountryCode() {
        // The return value is dropped. The call exists to store the new code and send the change
        // event.
        getDefaultCountryCode(true);
    }

    public static void setBooleanSetting(int key, boolean value) {
        PreferencesHelpers.setBooleanSetting(MyApplication.getInstance().getApplicationContext(), key, value);
    }

    public static void setDefaultCountryCode(String value) {
        setStringSetting(R.string.pref_key_default_country, value);
        EventsHelper.sendEvent(MyApplication.getInstance().getApplicationContext(), "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED");
    }

    public static void setDeviceToken(String token) {
        // A null or empty token is ignored, so the previously saved device token stays in place.
        if ((token != null) && !token.isEmpty()) {
            setStringSetting(R.string.pref_key_other_device_token, token);
        }
    }

    public static void setFavoritesTimestmap(long value) {
        setLongSetting(R.string.pref_key_other_favorites_timestamp, value);
    }

    public static void setIntSetting(int key, int value) {
        PreferencesHelpers.setIntSetting(MyApplication.getInstance().getApplicationContext(), key, value);
    }

    public static void setLongSetting(int key, long value) {
        PreferencesHelpers.setLongSetting(MyApplication.getInstance().getApplicationContext(), key, value);
    }

    public static void setPushToken(String token) {
        // Unlike the device token, the push token is stored without checking for null or empty.
        setStringSetting(R.string.pref_key_push_token, token);
    }

    public static void setStringSetting(int key, String value) {
        PreferencesHelpers.setStringSetting(MyApplication.getInstance().getApplicationContext(), key, value);
    }

}
