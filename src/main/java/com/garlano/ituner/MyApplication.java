/*
 * Process-wide Application subclass. On start it publishes itself as a static instance, applies
 * preference defaults, initializes the API, analytics, app settings and third-party SDKs, records
 * first-launch data and swaps a default Typeface by reflection. Other code reaches it through
 * getInstance for a lazily rebuilt database session, device-type checks, network and package
 * information, a single shared no-network dialog and a way to start the sync service. getInstance
 * returns null until onCreate has run.
 */
package com.garlano.ituner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.data.APISyncService;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.DatabaseManager;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Field;

public class MyApplication extends MultiDexApplication {

    /**
     * Cached session, reused across calls until its database is missing or closed.
     */
    private DaoSession mDaoSession;

    /**
     * Set at the start of onCreate; null before that.
     */
    private static MyApplication sInstance;

    /**
     * The single no-network dialog; showNoNetworkDialog dismisses any earlier one before creating
     * another.
     */
    private AlertDialog mNoNetworkDialog;

    public static MyApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before the initializers below, so getInstance already returns this instance
        // while they run.
        sInstance = this;
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // With readAgain false, the XML defaults are applied only once, so values the user has
        // already changed are not overwritten.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Init api
        API.init(this);

        AnalyticsManager.getInstance().init(this);

        AppSettingsManager.getInstance().init(this);

        // Facebook
        FacebookSdk.sdkInitialize(this);
        AppEventsLogger.activateApp(this);

        // Init fabric crashlytics
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());

        // First launch
        if (Preferences.getBooleanSetting(R.string.pref_key_is_first_launch, true)) {
            if (Utils.isAppturboUnlockable(this) && AppSettingsManager.getInstance().isRadioFreeGooglePlayStore()) {
                Preferences.setBooleanSetting(R.string.pref_key_is_appturbo_install, true);
            }

            // Clearing the flag after the checks above makes this block run only on the first
            // launch after install or a data wipe. The launch time stored next is in epoch
            // milliseconds.
            Preferences.setBooleanSetting(R.string.pref_key_is_first_launch, false);
            Preferences.setLongSetting(R.string.pref_key_first_launch_time, System.currentTimeMillis());
        }

        // "SERIF" is the name of a static Typeface field, so views that use the serif family get
        // the asset font for the rest of the process.
        overrideFont(getApplicationContext(), "SERIF", "fonts/quicksandregular.ttf");
    }

    /**
     * Override the font of the app
     * @param context the app context
     * @param defaultFontNameToOverride the font to override
     * @param customFontFileNameInAssets the asset to use to override the font
     */
    public static void overrideFont(Context context, String defaultFontNameToOverride, String customFontFileNameInAssets) {
        // The field is static, hence the null target for set. A missing asset, an absent field or
        // refused access only logs, and the stock font remains.
        try {
            final Typeface customFontTypeface = Typeface.createFromAsset(context.getAssets(), customFontFileNameInAssets);

            final Field defaultFontTypefaceField = Typeface.class.getDeclaredField(defaultFontNameToOverride);
            defaultFontTypefaceField.setAccessible(true);
            defaultFontTypefaceField.set(null, customFontTypeface);
        } catch (Exception e) {
            Log.e("Can not set custom font", customFontFileNameInAssets + " instead of " + defaultFontNameToOverride);
        }
    }

    /**
     * DAO
     */
    public DaoSession getDaoSession() {
        // A session whose database is gone or closed is dropped here, so the next check creates a
        // fresh one through DatabaseManager.
        if (mDaoSession != null
                && (mDaoSession.getDatabase() == null
                || !mDaoSession.getDatabase().isOpen())) {
            mDaoSession = null;
        }
        if (mDaoSession == null) {
            mDaoSession = DatabaseManager.createSession(this);
        }
        return mDaoSession;
    }

    /**
     * Function to check if TV Mode is enabled
     * @return True if TV Mode is enabed, False if disabled
     */
    public boolean isTV() {
        // True when either check holds.
        return isAndroidTV() || isHuaweiTV();
    }

    /**
     * Function to check if Android TV Mode is Enabled
     * @return True if Android TV Mode is Enabled, False if Disabled
     */
    public boolean isAndroidTV() {
        // The mask keeps only the type bits of uiMode, because other bits carry night-mode state.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Function to check if Huawei TV Mode is Enabled
     * @return True if Huawei TV Mode is Enabled, False if Disabled
     */
    public boolean isHuaweiTV() {
        // Read from a boolean resource, so the answer comes from whichever resource variant
        // matches the running configuration.
        return getResources().getBoolean(R.bool.is_huawei_tv);
    }

    /**
     * Function to check if App is Running on Tablet
     * @return True if Running on Tablet, False if running on Smartphone
     */
    public boolean isTablet() {
        return getResources().getBoolean(R.bool.is_tablet);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = ((ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));

        // getActiveNetworkInfo returns null when there is no default network, and isConnected is
        // false while a connection is still being set up.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean playServicesAvailable() {
        // Only SUCCESS counts; any other status, such as an update being required, reads as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    public int getVersionCode() {
        String packageName = getApplicationContext().getPackageName();
        // Stays -1 if the package lookup fails.
        int versionCode = -1;
        try {
            versionCode = getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public String getVersionName() {
        String packageName = getApplicationContext().getPackageName();
        // Stays "" if the package lookup fails.
        String versionName = "";
        try {
            versionName = getApplicationContext().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public Bundle getMetadataBundle() {
        ApplicationInfo appInfo = null;
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Null when the lookup fails or the manifest declares no meta-data.
        return appInfo != null ? appInfo.metaData : null;
    }

    public void showNoNetworkDialog(final Activity activity) {
        // Dismissing first means repeated calls leave only one dialog shown and referenced.
        dismissNoNetworkDialog();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Not cancelable, so back or an outside tap cannot close it and the user must pick one of
        // the two buttons.
        builder.setCancelable(false);
        builder.setTitle(activity.getString(R.string.TRANS_NETWORK_DIALOG_TITLE));
        builder.setMessage(activity.getString(R.string.TRANS_NETWORK_DIALOG_MESSAGE));

        builder.setNegativeButton(activity.getString(R.string.TRANS_NETWORK_DIALOG_NEGATIVE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative button closes the activity that asked for the dialog.
                activity.finish();
            }
        });

        builder.setPositiveButton(activity.getString(R.string.TRANS_NETWORK_DIALOG_POSITIVE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button opens the wireless settings screen. The button click closes
                // the dialog, but mNoNetworkDialog keeps its reference until
                // dismissNoNetworkDialog runs.
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                activity.startActivity(intent);
            }
        });

        mNoNetworkDialog = builder.create();
        mNoNetworkDialog.show();

        // Reported each time the dialog is shown, not once per session.
        AnalyticsManager.getInstance().reportEvent("SAW_NO_NETWORK_DIALOG", "", "", 0L);
    }

    public void dismissNoNetworkDialog() {
        if (mNoNetworkDialog != null) {
            try {
                // The field is cleared only when dismiss returns normally; if dismiss throws, the
                // reference is kept.
                mNoNetworkDialog.dismiss();
                mNoNetworkDialog = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startUpdateService() {
        Intent serviceIntent = new Intent(this, APISyncService.class);
        // Each call sends another start command; a service that is already running receives it
        // rather than a second instance being created.
        startService(serviceIntent);
    }
}
