/*
 * Shows a splash screen and moves on to the next screen only once four conditions hold: the
 * activity is resumed, a 2-second timer has fired, the background initialization task has
 * finished, and the dynamic-link step is done. Each of those events sets its flag and then calls
 * openMainActivity, which returns early until every flag is set, so whichever event arrives last
 * performs the navigation. The background task sets up the database, records crash-report keys,
 * registers the device (blocking up to 2.5 seconds) and loads the home configuration. The target
 * screen is the car screen when mySPIN is connected, the TV screen on TV, and otherwise the drawer
 * screen, and the radio id from the launch intent is also sent to the media service.
 */
package com.garlano.ituner.application.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.tv.activities.TVActivity;
import com.garlano.ituner.utils.MySpinUtils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.garlano.mytuner.dataprovider.db.DatabaseManager;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.Setting;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Splash activity for iTuner.
 */
public class SplashActivity extends FragmentActivity
        implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    // Constants
    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Minimum time in milliseconds the splash stays up; only after it elapses is mHandlerFinished
     * set.
     */
    private static final int SPLASH_DELAY_TIME = 2000;
    /**
     * Longest time in milliseconds the background task waits for the registration response; after
     * that a TimeoutException is caught, no token is stored, and the next launch tries again.
     */
    private static final int REGISTER_DEVICE_TIMEOUT = 2500;
    public static final String INTENT_RADIO_EXTRA = "intent_radio_id";
    public static final String INTENT_PODCAST_EXTRA = "intent_podcast_id";

    // Vars
    private GoogleApiClient mGoogleApiClient;
    /**
     * A no-argument Handler binds to the Looper of the thread creating the activity, the main
     * thread, so the delayed runnable runs on the same thread as the lifecycle callbacks.
     */
    private final Handler mHandler = new Handler();
    /**
     * Readiness flags; each is only ever set to true, and openMainActivity reads all three.
     */
    private boolean mHandlerFinished = false, mInitTaskFinished = false, mIsDynamicLinkProcessed = false;
    /**
     * Starts false, so nothing opens before the first onResume; onPause and onResume toggle it.
     */
    private boolean mShouldOpenMainActivity = false;
    /**
     * An AsyncTask can execute only once, and this one is created once per activity instance;
     * onStart checks its status before executing it.
     */
    private AsyncTask<Void, Void, Void> mAppInitAsyncTask = new AsyncTask<Void, Void, Void>() {
        @Override
        protected Void doInBackground(Void... params) {

            // A database setup failure is reported and swallowed, so the remaining steps still run
            // and onPostExecute still sets its flag.
            try{
                DatabaseManager.initializeDatabase(SplashActivity.this);
            }
            catch (Exception e) {
                Crashlytics.log(Log.ERROR, TAG, e.getMessage());
                Crashlytics.logException(e);
            }

            Crashlytics.setInt("currentSchemaVersion", 1020000);

            // Reads the stored database version through the application's DAO session and attaches
            // it to crash reports.
            String dbVersion = Setting.getStringSetting(MyApplication.getInstance().getDaoSession(), "setting_key.database_version");
            Crashlytics.setString("currentDbVersion", dbVersion);

            // Register device
            registerDevice();

            // Runs last, after the blocking registration call has returned or timed out.
            AppSettingsManager.getInstance().initHomeConfiguration(SplashActivity.this);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.e(TAG, "mInitTaskFinished set to true");
            // onPostExecute runs on the main thread, so this flag and the check in
            // openMainActivity are not touched concurrently with the other callers.
            mInitTaskFinished = true;
            openMainActivity();

            super.onPostExecute(result);
        }
    };

    /**
     * Without Play Services the step counts as done at once; with them, the flag is set by
     * whichever GoogleApiClient callback arrives first.
     */
    private void processDynamicLink() {

        // Try to process dynamic link if Play Services are available
        if (MyApplication.getInstance().playServicesAvailable()) {
            // enableAutoManage ties the client's connection to this activity's lifecycle;
            // onDestroy undoes it with stopAutoManage.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .enableAutoManage(this, this)
                    .addApi(AppInvite.API)
                    .build();
            mGoogleApiClient.connect();
        }
        // Otherwise, fulfill flag
        else {
            mIsDynamicLinkProcessed = true;
            openMainActivity();
        }
    }

    /**
     * Runs on the background thread and blocks it. It calls the API only when no token is stored;
     * a null future, a null response or a null token leaves the stored preference unchanged.
     */
    private void registerDevice() {
        String currentToken = Preferences.getDeviceToken();
        if (currentToken == null || currentToken.isEmpty()) {
            ListenableFuture<APIResponse.RegisterDevice> registerRequest = API.registerDevice(AppSettingsManager.getInstance().getAppCodename(),
                    MyApplication.getInstance().getVersionName());
            try {
                APIResponse.RegisterDevice response = registerRequest != null ? registerRequest.get(REGISTER_DEVICE_TIMEOUT, TimeUnit.MILLISECONDS) : null;
                if (response != null && response.mDeviceToken != null) {
                    Preferences.setDeviceToken(response.mDeviceToken);
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // All three failures are only printed, so initialization continues without a
                // token.
                e.printStackTrace();
            }
        }
    }

    /*
     * Utils methods
     */
    public static long getPodcastIdFromIntent(Intent intent) {
        // -1 means no podcast. The extra takes priority, and the URI path is parsed only when the
        // extra is absent; for example /local_search/podcast/42 gives 42. Missing data or a
        // non-numeric id throws, which is caught before any assignment, so the result stays -1.
        long podcastId = intent.getLongExtra(INTENT_PODCAST_EXTRA, -1);

        // Preferred options with dynamic links

        // If intent data is of length 3 containing podcast -> from dynamic link
        if (podcastId == -1) {
            try {
                List<String> pathSegments = intent.getData().getPathSegments();
                if (pathSegments.size() == 3 && "local_search".equals(pathSegments.get(0)) && "podcast".equals(pathSegments.get(1))) {
                    podcastId = Long.parseLong(pathSegments.get(2));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return podcastId;
    }

    /**
     * Returns -1 when nothing matches. It tries the extra first, then a voice-search query for
     * play-from-search intents, then the URI path.
     */
    public static long getRadioIdFromIntent(Intent radioIntent) {

        // Basic case
        if (radioIntent == null) {
            return -1;
        }

        // Search is limited to the default country; without one, a play-from-search intent yields
        // -1.
        Country currentCountry = Preferences.getDefaultCountry();
        long radioId = radioIntent.getLongExtra(INTENT_RADIO_EXTRA, -1);
        String action = radioIntent.getAction();

        if (radioId == -1) {
            if (MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH.equalsIgnoreCase(action) && currentCountry != null) {

                // Get query parameter
                String query = radioIntent.getStringExtra(SearchManager.QUERY);
                // Takes the first search match; an empty or null result keeps -1.
                List<Radio> mFilteredData = Radio.searchForString(MyApplication.getInstance().getDaoSession(), query, currentCountry.getId());
                Radio searchedRadio = (mFilteredData == null || mFilteredData.isEmpty()) ? null : mFilteredData.get(0);
                if (searchedRadio != null) {
                    radioId = (int) searchedRadio.getId();
                }
            }
            else {

                // Preferred options with dynamic links

                // If intent data is of length 3 containing radio -> from dynamic link
                try {
                    // Intents without data throw here, and the catch keeps -1.
                    List<String> pathSegments = radioIntent.getData().getPathSegments();
                    if (pathSegments.size() == 3 && "local_search".equals(pathSegments.get(0)) && "radio".equals(pathSegments.get(1))) {
                        // Example paths: /local_search/radio/7 and /x/7 give 7. Other paths, such as
                        // /local_search/podcast/7, keep -1.
                        radioId = Long.parseLong(pathSegments.get(2));
                    }
                    else if (pathSegments.size() == 2) {
                        // With two segments, the second is taken as the id whatever the first
                        // segment is.
                        radioId = Long.parseLong(pathSegments.get(1));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return radioId;
    }


    /*
     * Interfaces
     */
    /* Connection callbacks */
    @Override
    public void onConnected(Bundle bundle) {

        // Get deep link params
        if (mGoogleApiClient != null) {
            // The invitation result is not awaited; the step counts as done as soon as the request
            // is issued.
            AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, this);
        }

        mIsDynamicLinkProcessed = true;
        openMainActivity();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Failure and suspension also count as done, so Play Services problems never hold back
        // navigation.
        mIsDynamicLinkProcessed = true;
        openMainActivity();
    }

    @Override
    public void onConnectionSuspended(int i) {
        mIsDynamicLinkProcessed = true;
        openMainActivity();
    }


    /*
     * Overrides
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The ad manager is driven by this activity's create, start, stop and destroy callbacks.
        AdManager.getInstance().onCreate(this, 0);
        MySpinUtils.registerApplication(getApplication());

        // Phones are held in portrait; tablets and TVs follow the sensor.
        if (!MyApplication.getInstance().isTablet() && !MyApplication.getInstance().isTV()) {
            //noinspection ResourceType
            setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
        else {
            //noinspection ResourceType
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        // Try to process dynamic link if Play Services are available
        processDynamicLink();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        AdManager.getInstance().onDestroy();
        if (mGoogleApiClient != null) {
            // Releases the client that enableAutoManage bound to this activity.
            mGoogleApiClient.stopAutoManage(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Do not open the main activity while paused
        mShouldOpenMainActivity = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Allow opening the main activity again
        mShouldOpenMainActivity = true;
        // Covers the case where all other flags were set while the activity was paused.
        openMainActivity();
    }

    @Override
    protected void onStart() {
        super.onStart();

        AdManager.getInstance().onStart(this, 0);

        // Set next activity
        mHandler.postDelayed(new Runnable() {
            // Posted on each onStart; setting an already-true flag again changes nothing.
            public void run() {
                Log.e(TAG, "mHandlerFinished set to true");
                mHandlerFinished = true;
                openMainActivity();
            }
        }, SPLASH_DELAY_TIME);

        // Run the initialization
        if (mAppInitAsyncTask.getStatus() == AsyncTask.Status.PENDING) {
            // The PENDING check keeps a later onStart from executing the task again, which
            // AsyncTask rejects with an exception.
            mAppInitAsyncTask.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        AdManager.getInstance().onStop();
    }


    /*
 * Public methods
 */
    public void openMainActivity() {

        // Should open after resume
        if (!mShouldOpenMainActivity) {
            // The gates are checked in order: resumed, then timer and init task, then the dynamic
            // link.
            Log.e(TAG, "mShouldOpenMainActivity");
            return;
        }

        // Timer and initialization task finished
        if (!mHandlerFinished || !mInitTaskFinished) {
            Log.e(TAG, "handler or task did not finish yet");
            return;
        }

        // Dynamic link processing finished
        if (!mIsDynamicLinkProcessed) {
            Log.e(TAG, "did not finish processing the dynamic link yet");
            return;
        }

        // Ids are read from the launch intent at navigation time; -1 means none was found.
        long radioId = getRadioIdFromIntent(getIntent());
        long podcastId = getPodcastIdFromIntent(getIntent());

        // If app is connected to mySPIN, open CarActivity
        if (MySpinUtils.isConnected()) {
            // The car screen gets no ids, but the radio id still reaches the media service below.
            startActivity(new Intent(this, CarActivity.class));
        }
        // On TV, open TVActivity with the radio and podcast ids
        else if (MyApplication.getInstance().isTV()) {
            Intent tvIntent = new Intent(this, TVActivity.class);
            tvIntent.putExtra(INTENT_RADIO_EXTRA, radioId);
            tvIntent.putExtra(INTENT_PODCAST_EXTRA, podcastId);
            startActivity(tvIntent);
        }
        else {
            Intent mainIntent = new Intent(this, DrawerMainActivity.class);
            mainIntent.putExtra(INTENT_RADIO_EXTRA, radioId);
            mainIntent.putExtra(INTENT_PODCAST_EXTRA, podcastId);
            startActivity(mainIntent);
        }

        // Start media service playing specified station
        MediaServiceCommandHelper.issueStartRadioFromIntentCommand(this, radioId);

        // Finishing removes the splash from the back stack, so Back does not return here.
        finish();
    }
}
