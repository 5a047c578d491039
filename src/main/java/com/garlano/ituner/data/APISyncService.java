/*
 * A started service that runs one background sync per service instance on two AsyncTasks in the
 * thread pool. One task refreshes radio data 20 seconds after the first start; the other starts at
 * once to sync favorites, renew the push token and upload playback statistics. Each task sets its
 * finished flag under a lock on the service and calls stopSelf if the other flag is already set,
 * so the service stops only after both tasks have finished. Internal testing builds skip the sync,
 * and updateRadios throttles server requests with timestamps stored as settings.
 */
package com.garlano.ituner.data;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Setting;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class APISyncService extends Service {

    private static final String TAG = APISyncService.class.getSimpleName();

    /**
     * Both limits are in seconds, matching the second-based timestamps in updateRadios;
     * UPDATE_INTERVAL is only the default used when no interval setting is stored.
     */
    private static final int NEW_UPDATE_DELAY = 2 * 60; // 2 minutes
    private static final long UPDATE_INTERVAL = 8 * 60 * 60; // 8 hours
    /**
     * Milliseconds, as postDelayed expects.
     */
    private static final int START_DELAY_TIME = 20 * 1000; // 20 seconds

    /**
     * Set on the first qualifying start so later start commands to the same instance do not run
     * the sync twice.
     */
    private boolean mIntentHandled = false;
    /**
     * Written and read only inside the lock on the service, so exactly one of the two tasks sees
     * both flags set and stops the service.
     */
    private boolean mRadiosUpdateFinished = false;
    private boolean mOtherUpdatesFinished = false;

    private Handler mUpdateHandler;
    private AsyncTask<Void, Void, Void> mRadiosUpdateAsyncTask;
    private AsyncTask<Void, Void, Void> mOtherUpdatesAsyncTask;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mIntentHandled && !AppSettingsManager.getInstance().isInternalTestingVersion()) {
            mIntentHandled = true;

            mRadiosUpdateAsyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    Log.e(TAG, "radiosAsyncTask doInBackground()");
                    updateRadios();
                    synchronized (APISyncService.this) {
                        mRadiosUpdateFinished = true;
                        if (mOtherUpdatesFinished) {
                            stopSelf();
                        }
                    }
                    return null;
                }
            };

            if (mUpdateHandler == null) {
                // The handler binds to the looper of the thread running onStartCommand, so the
                // delayed runnable runs there and starts the radio task from it.
                mUpdateHandler = new Handler();
            }
            // Clears any pending delayed start before posting, so only one is queued.
            mUpdateHandler.removeCallbacksAndMessages(null);
            mUpdateHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "mUpdateHandler.postDelayed()");
                    mRadiosUpdateAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }, START_DELAY_TIME);

            mOtherUpdatesAsyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    syncFavorites();
                    updatePushToken();
                    sendPlaybackStatistics();
                    synchronized (APISyncService.this) {
                        mOtherUpdatesFinished = true;
                        if (mRadiosUpdateFinished) {
                            stopSelf();
                        }
                    }
                    return null;
                }
            };
            mOtherUpdatesAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void sendPlaybackStatistics() {
        API.sendStatistics(MyApplication.getInstance().getDaoSession(),
                AppSettingsManager.getInstance().getAppCodename(),
                MyApplication.getInstance().getVersionName(),
                Preferences.getDeviceToken(),
                LoginUtils.getUserToken());
    }

    private void syncFavorites() {
        API.syncAndImportFavorites(MyApplication.getInstance().getDaoSession(),
                AppSettingsManager.getInstance().getAppCodename());
    }

    private void updatePushToken() {

        // A new registration id is requested when none is stored or it was saved under a different
        // app version code.
        String pushToken = Preferences.getPushToken();
        int appVersionCode = MyApplication.getInstance().getVersionCode();
        int tokenVersionCode = Preferences.getIntSetting(R.string.pref_key_push_token_app_version, -1);

        if (pushToken == null || pushToken.isEmpty() || appVersionCode != tokenVersionCode) {

            String appCodename = AppSettingsManager.getInstance().getAppCodename();
            String senderId = MyApplication.getInstance().getMetadataBundle()
                    .getString(MyApplication.getInstance().getString(R.string.manifest_key_analytics_cross_selling_sender_id), "").replace("L", "");
            String deviceToken = Preferences.getDeviceToken();

            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            try {
                String regid = gcm.register(senderId);
                // get() blocks this background thread until the server answers; the id and version
                // are stored only for error code 0, so any failure leaves them unchanged and the
                // next run tries again.
                APIResponse.BaseResponse response = API.registerPushToken(appCodename, deviceToken, regid).get();
                if (response != null && response.mErrorCode == 0) {
                    Preferences.setIntSetting(R.string.pref_key_push_token_app_version, MyApplication.getInstance().getVersionCode());
                    Preferences.setPushToken(regid);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The request goes out if the saved locale differs, or if at least NEW_UPDATE_DELAY seconds
     * passed since the last request and at least updateInterval since data was last received.
     * Example with the default interval: a request 100 s ago is skipped by the first check; a
     * request 10 minutes ago with data received 3 hours ago is skipped by the second; a locale
     * change bypasses both. Math.abs makes a clock set back count by distance. Errors are printed
     * and swallowed.
     */
    private void updateRadios() {

        if (!Utils.isTakingScreenshots()) {

            try {

                long currentTimestamp = System.currentTimeMillis() / 1000;

                DaoSession daoSession = MyApplication.getInstance().getDaoSession();

                long localeTimestamp = Setting.getLongSetting(daoSession, "setting_key.server_timestamp", 0L);
                long lastRequestTime = Setting.getLongSetting(daoSession, "setting_key.network_requests.last_requested", 0L);
                long lastReceivedTime = Setting.getLongSetting(daoSession, "setting_key.network_requests.last_received", 0L);
                long updateInterval = Setting.getLongSetting(daoSession, "setting_key.network_requests.updated_data.time_interval", UPDATE_INTERVAL);

                String localeString = getResources().getConfiguration().locale.toString();
                String localeStringSaved = Setting.getStringSetting(daoSession, "setting_key.current_locale", null);
                // A missing saved locale counts as a change, so a run with no stored locale always
                // requests data.
                boolean localeChanged = localeStringSaved == null || !localeStringSaved.equals(localeString);

                if (!localeChanged && Math.abs(currentTimestamp - lastRequestTime) < NEW_UPDATE_DELAY) {
                    Log.d(TAG, "Less then 2 minutes since last request!");
                } else if (!localeChanged && Math.abs(currentTimestamp - lastReceivedTime) < updateInterval) {
                    Log.d(TAG, "Less then " + (updateInterval / 3600) + " hours since last request!");
                } else {

                    API.updateRadios(
                            daoSession,
                            localeTimestamp,
                            AppSettingsManager.getInstance().getAppCodename(),
                            MyApplication.getInstance().getVersionName(),
                            localeString);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
