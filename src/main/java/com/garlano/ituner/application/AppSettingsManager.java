package com.garlano.ituner.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garlano.ituner.BuildConfig;
import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.activities.RaterActivity;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Radio;

import java.util.ArrayList;
import java.util.List;

/**
 * What the build is and what the server configures for it. The flags follow the build's flavour:
 * "classical" (com.garlano.itunerclassical) is a free classical-music app on Google Play, selling
 * pro through the in-app purchase.
 */
public class AppSettingsManager {

    private static final String FLAVOR = BuildConfig.FLAVOR;

    private static final String KEY_APPTURBO_MESSAGE_SHOWN = "appturbo_message_shown";

    private static AppSettingsManager sInstance;

    private Context mContext;
    private volatile List<APIResponse.HomeTab> mRemoteTabs = new ArrayList<>();

    private AppSettingsManager() {
    }

    public static synchronized AppSettingsManager getInstance() {
        if (sInstance == null) {
            sInstance = new AppSettingsManager();
        }
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Blocking: asks the server for the home tabs of the default country. On failure the tabs known
     * so far stay (none at first, so the built-in tabs show).
     */
    public void initHomeConfiguration(Context context) {
        List<APIResponse.HomeTab> tabs = API.getHomeTabs(getAppCodename(), Preferences.getDefaultCountryCode());
        if (tabs != null) {
            mRemoteTabs = tabs;
        }
    }

    public List<APIResponse.HomeTab> getRemoteTabs() {
        return mRemoteTabs;
    }

    /*
     * The build
     */

    public String getAppCodename() {
        return FLAVOR;
    }

    public String getAppUrl() {
        return "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID;
    }

    /**
     * Empty: pro is bought in-app (Utils.buyPro), not as another app.
     */
    public String getProUrl() {
        return "";
    }

    /**
     * The expansion file of the offline songs is named after the version code.
     */
    public int getExpansionVersion() {
        return BuildConfig.VERSION_CODE;
    }

    /**
     * 0: this build carries its offline songs in its assets, so no expansion file is expected.
     */
    public long getExpansionFilesize() {
        return 0L;
    }

    /**
     * Ads show until pro is bought in-app or was given by an AppTurbo promotion.
     */
    public boolean isFree() {
        return !Preferences.getBooleanSetting(R.string.pref_key_other_did_buy_inapp, false)
                && !Preferences.getBooleanSetting(R.string.pref_key_is_appturbo_install, false);
    }

    /**
     * The radio apps with the car head-unit (mySPIN) screen; this build is one of them.
     */
    public boolean isRadioPro() {
        return "pro".equals(FLAVOR) || "classical".equals(FLAVOR);
    }

    /**
     * Genre music apps: the song tops are the genre's (R.integer.genreid), no podcasts.
     */
    public boolean isMusicApp() {
        return "classical".equals(FLAVOR);
    }

    public boolean isRelax() {
        return "relax".equals(FLAVOR);
    }

    /**
     * Apps of one country's radios; this build is not one.
     */
    public boolean isCountryRadioApp() {
        return false;
    }

    public boolean isAmazonRadio() {
        return "amazon".equals(FLAVOR);
    }

    public boolean isSamsungRadio() {
        return "samsung".equals(FLAVOR);
    }

    /**
     * The free app sold on Google Play (not the pro app, nor the Amazon or Samsung store builds).
     */
    public boolean isRadioFreeGooglePlayStore() {
        return !isRadioPro() && !isAmazonRadio() && !isSamsungRadio();
    }

    /**
     * Builds other than release are for internal testing and do not sync with the server.
     */
    public boolean isInternalTestingVersion() {
        return !"release".equals(BuildConfig.BUILD_TYPE);
    }

    /**
     * A radio limited to some countries (its geolocation codes) plays only in those: the country
     * of the user's location, or else the default country. Anything else always plays.
     */
    public boolean isGeolocationPermited(Playable playable) {
        String codes = playable instanceof Radio ? ((Radio) playable).getGeolocationCodes() : null;
        if (codes == null || codes.trim().isEmpty()) {
            return true;
        }
        Country here = Country.getClosestCountry(MyApplication.getInstance().getDaoSession(),
                MytunerLocationManager.getLatitude(), MytunerLocationManager.getLongitude());
        String userCountry = here != null ? here.getCode() : Preferences.getDefaultCountryCode();
        for (String code : codes.split("[,;\\s]+")) {
            if (code.equalsIgnoreCase(userCountry)) {
                return true;
            }
        }
        return false;
    }

    /*
     * Messages
     */

    public void showRater(Activity activity) {
        if (!Preferences.getBooleanSetting(R.string.pref_key_other_rater_dismissed, false)) {
            activity.startActivity(new Intent(activity, RaterActivity.class));
        }
    }

    /**
     * Tells an AppTurbo install, once, that pro is unlocked.
     */
    public void showAppTurboMessage(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (Preferences.getBooleanSetting(R.string.pref_key_is_appturbo_install, false)
                && !prefs.getBoolean(KEY_APPTURBO_MESSAGE_SHOWN, false)) {
            prefs.edit().putBoolean(KEY_APPTURBO_MESSAGE_SHOWN, true).apply();
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.app_name)
                    .setMessage("Thanks to AppTurbo, you have the pro version: no ads.")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
