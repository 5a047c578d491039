/*
 * Runs the app's main drawer screen. For each menu option it builds a navigation entity, hands it
 * to NavigationManager to show in the container, and sets the toolbar title from the drawer
 * fragment. Lifecycle callbacks pair each start with its stop: ads, billing, analytics, the
 * media-service binding and two broadcast receivers. The network receiver lives from onCreate to
 * onDestroy, and the event receiver from onStart to onStop. First-run onboarding in onStart can
 * set mShouldRecalcCountry, which the event receiver clears on the next location update. A car
 * connection reported while resumed hands over to CarActivity for pro users.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.NavigationListener;
import com.garlano.ituner.application.fragments.drawer.NavigationDrawerFragment;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.BundledMusicEntity;
import com.garlano.ituner.navigation.entities.FavoriteTabsEntity;
import com.garlano.ituner.navigation.entities.FavoritesMenuEntity;
import com.garlano.ituner.navigation.entities.MusicTopsEntity;
import com.garlano.ituner.navigation.entities.MusicTopsMenuEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.PodcastEntity;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.navigation.entities.PreferencesEntity;
import com.garlano.ituner.navigation.entities.RadioEntity;
import com.garlano.ituner.navigation.entities.RadiosMenuEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.ituner.utils.MySpinUtils;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class DrawerMainActivity extends BaseActivity implements ServiceConnection, NavigationListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks, MySpinServerSDK.ConnectionStateListener {
    /**
     * Assigned in onCreate only after the first showFragmentForOption call. onBackPressed and
     * onStart use it without a null check, while other methods check it.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Returned by bindToService in onCreate and released in onDestroy.
     */
    private Utils.ServiceToken mServiceToken;
    /**
     * Set only by onboarding behavior 0. The first LOCATION_UPDATED event clears it, so the
     * default country code is recalculated once per onboarding.
     */
    private boolean mShouldRecalcCountry;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it still reacts while the activity
     * is stopped. If connected, it dismisses the no-network dialog; otherwise it shows the dialog.
     */
    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Utils.isNetworkConnected(context)) {
                MyApplication.getInstance().dismissNoNetworkDialog();
                // A null message means no snackbar, though the dialog is still dismissed.
                String networkMessage = Utils.getNetworkChangedMessage(context);
                if (networkMessage != null) {
                    Utils.showSnackbar(DrawerMainActivity.this, networkMessage);
                }
            } else {
                MyApplication.getInstance().showNoNetworkDialog(DrawerMainActivity.this);
            }
        }
    };

    /**
     * Handles the three actions registered in onStart. A null intent, a null action or any other
     * action is ignored.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent != null ? intent.getAction() : null;
            Bundle extras = intent != null ? intent.getExtras() : null;

            if (event != null) {
                switch (event) {
                    case "com.garlano.mytuner.location.LOCATION_UPDATED":
                        // Works as a one-shot flag: later location updates leave the country code
                        // alone until onboarding sets the flag again.
                        if (mShouldRecalcCountry) {
                            mShouldRecalcCountry = false;
                            Preferences.recalcDefaultCountryCode();
                        }
                        break;

                    case "com.garlano.mytuner.events.SHOW_RATER":
                        AppSettingsManager.getInstance().showRater(DrawerMainActivity.this);
                        break;

                    case "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED":
                        // A badge event without extras is dropped. If the key is missing,
                        // Bundle.getInt returns 0, and that value is still mapped to a title and
                        // an icon resource.
                        if (extras != null) {
                            int badge = extras.getInt("com.garlano.mytuner.badge.BADGE_TASK_COMPLETED.BADGE");
                            String type = getString(BadgesHelpers.getBadgeTitleRes(badge));
                            String message = getString(R.string.TRANS_BADGE_MESSAGE, type);
                            int iconId = BadgesHelpers.getBadgeIconRes(badge);

                            // The action opens BadgesActivity; dismissing the snackbar does
                            // nothing.
                            Utils.showSnackbar(DrawerMainActivity.this, message, "See progress", iconId, new Utils.SnackbarCallback() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    Intent intent = new Intent(DrawerMainActivity.this, BadgesActivity.class);
                                    startActivity(intent);
                                }

                                @Override
                                public void onDismissed(Snackbar snackbar) {

                                }
                            });
                        }
                        break;
                }
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AnalyticsManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views looked up below (toolbar, drawer fragment, sliding panel, banner container)
        // must exist in this layout.
        setContentView(R.layout.activity_drawer_main);

        // The drawer fragment is not assigned yet, so this first call sets an empty title;
        // OPTION_HOME also reports no screen view.
        showFragmentForOption(NavigationManager.OPTION_HOME, false);

        BadgesHelpers.setupInitialBadges(MyApplication.getInstance().getDaoSession());

        MySpinUtils.registerApplication(getApplication());

        // Tablets and TVs rotate freely; every other device is locked to portrait.
        if (MyApplication.getInstance().isTablet() || MyApplication.getInstance().isTV()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // AD MANAGER
        AdManager.getInstance().onCreate(this, R.id.banner_container);

        // BIND TO SERVICE
        if (mServiceToken != null) {
            Utils.unbindFromService(mServiceToken);
        }
        // Passes this activity as the ServiceConnection, so onServiceConnected below decides
        // whether the player panel is enabled.
        mServiceToken = Utils.bindToService(this, this);

        // APP BAR
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The built-in title stays empty because setupActionBar writes the title into the separate
        // toolbar_title view.
        toolbar.setTitle("");
        // Any Throwable from setSupportActionBar is swallowed. getSupportActionBar may then return
        // null, which setupActionBar tolerates.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable e) {
            // Do nothing
        }

        // UI: NavigationDrawerFragment
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // SLIDING PANEL
        SlidingUpPanelLayout layout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        // Hands the panel to BaseActivity, which later serves isPanelClosed, closePanel and
        // setSlidingUpPanelEnabled.
        setSlidingUpPanel(layout);

        // Paired with the unregister call in onDestroy.
        EventsHelper.registerNetworkConnectivityListener(this, mNetworkStateReceiver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Utils.unbindFromService(mServiceToken);

        AdManager.getInstance().onDestroy();

        EventsHelper.unregisterNetworkConnectivityListener(this, mNetworkStateReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Billing sees the result first, then the drawer fragment, if it is attached.
        BillingManager.getInstance().handleBillingActivityResult(requestCode, resultCode, data);

        if (mNavigationDrawerFragment != null) {
            mNavigationDrawerFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackClicked(Fragment fragment) {
        // Handle default back behavior
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onBackPressed() {
        // Back works in three tiers: close an open drawer, otherwise collapse an open player
        // panel, otherwise run default back. Only the last tier changes the screen, so only it
        // resets the drawer selection, analytics and title to home.
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();

        } else if (!isPanelClosed()) {
            closePanel();

        } else {
            // Pops the fragment back stack, or finishes the activity when it is empty. The code
            // that follows runs in both cases.
            super.onBackPressed();

            // Show main menu
            String title = mNavigationDrawerFragment.getOptionTitle(NavigationManager.OPTION_HOME);
            mNavigationDrawerFragment.setCurrentOption(NavigationManager.OPTION_HOME);
            reportScreen(NavigationManager.OPTION_HOME);
            setupActionBar(title);
        }
    }

    @Override
    public void onCloseClicked(Fragment fragment) {
        // Any call to this listener method throws.
        throw new RuntimeException("Should never be called!");
    }

    @Override
    public void onConnectionStateChanged(boolean isConnected) {
        // Acts only on a connect while radio pro is enabled; a disconnect does nothing. The
        // listener is registered only between onResume and onPause.
        if (isConnected && AppSettingsManager.getInstance().isRadioPro()) {
            Intent intent = new Intent(this, CarActivity.class);

            // Intent.FLAG_ACTIVITY_CLEAR_TOP Clears other instances so there isn't two carActivities in the same task
            // Intent.FLAG_ACTIVITY_NEW_TASK Aborting First radio player instance
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Finishing removes this screen, so the car activity runs alone.
            finish();
        }
    }

    @Override
    public void onItemClicked(Fragment fragment, NavigationEntityItem item) {
        // Do nothing
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Main menu item selected

        if (mNavigationDrawerFragment != null) {
            // Clear backstack
            NavigationManager.clearBackstack(this);

            // Get option for position
            int menuOption = mNavigationDrawerFragment.getItemOption(position);

            // Show fragment for option
            boolean mustAddFragmentToBackstack = menuOption != NavigationManager.OPTION_HOME;
            showFragmentForOption(menuOption, mustAddFragmentToBackstack);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with onMainActivityResume in onResume.
        AnalyticsManager.getInstance().onMainActivityPause(this);

        // Paired with registerConnectionStateListener in onResume, so car events reach this
        // activity only while it is in the foreground.
        MySpinUtils.unregisterConnectionStateListener(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Location permission results go to the location manager after the base class handles
        // them.
        MytunerLocationManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsManager.getInstance().onMainActivityResume(this);

        MySpinUtils.registerConnectionStateListener(this);
    }

    @Override
    public void onScroll(Fragment fragment) {
        // Do nothing
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Enable sliding panel only if service started ok
        setSlidingUpPanelEnabled(MediaService.sService != null && MediaService.sService.getCurrentPlayable() != null);

        // If service already started simulate a service update (used to display current broadcast data)
        EventsHelper.sendEvent(this, "com.garlano.mytuner.events.EVENT_PLAYER_UPDATE_RELATED");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Do nothing
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Billing, analytics and ads started here are stopped in onStop.
        BillingManager.getInstance().onStart(this);

        MyApplication.getInstance().startUpdateService();

        AnalyticsManager.getInstance().onMainActivityStart(this);

        AdManager.getInstance().onStart(this, R.id.banner_container);

        // If launched from radio find, load intent extra info

        boolean isShowingRadio = false;

        // A missing intent or extra yields -1. Any other id means the screen was opened to show a
        // radio, which is passed to the drawer setup and skips onboarding.
        long id = getIntent() != null ? getIntent().getLongExtra("intent_radio_id", -1) : -1;
        if (id != -1) {
            isShowingRadio = true;
        }

        // Runs on every onStart, passing whether a radio is being shown.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout),
                isShowingRadio);

        // The three actions handled by mEventReceiver; unregistered in onStop.
        EventsHelper.registerReceiver(this, mEventReceiver,
                "com.garlano.mytuner.location.LOCATION_UPDATED",
                "com.garlano.mytuner.events.SHOW_RATER",
                "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED");

        boolean finishedOnboarding = Preferences.getBooleanSetting(R.string.pref_key_finished_onboarding, false);
        int behavior = Utils.getOnboardingBehavior();

        // Onboarding runs only when no radio is requested, it has not finished yet, and the
        // session count is at most 1.
        if (!isShowingRadio && !finishedOnboarding && AnalyticsManager.getInstance().getSessionsCount() <= 1) {
            String onBoardingType = null;

            // Behavior 0 requests a location fix and arms mShouldRecalcCountry. Behavior 2 shows
            // the country dialog and requests a location fix. Any other value, for example 1,
            // leaves onBoardingType null, so it still marks onboarding finished but reports
            // nothing.
            switch (behavior) {
                case 0: // no onboarding
                    MytunerLocationManager.triggerLocationUpdate(this);
                    mShouldRecalcCountry = true;
                    onBoardingType = "NONE";
                    break;

                case 2: // country list
                    Utils.showCountriesDialog(this, true); // -> Set flag & recalc country code
                    MytunerLocationManager.triggerLocationUpdate(this); // -> Triggers country -> city flow
                    onBoardingType = "COUNTRY_LIST";
                    break;
            }

            // Set whatever the behavior, so onboarding does not run again while this preference
            // stays true.
            Preferences.setBooleanSetting(R.string.pref_key_finished_onboarding, true);

            if (onBoardingType != null) {
                // The same type string goes to both the analytics event and the Firebase user
                // property.
                AnalyticsManager.getInstance().reportEvent("AndroidOnboardingTest", onBoardingType, "", 0);
                FirebaseAnalytics.getInstance(this).setUserProperty("AndroidOnboardingTest", onBoardingType);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        BillingManager.getInstance().onStop();

        AnalyticsManager.getInstance().onMainActivityStop(this);

        AdManager.getInstance().onStop();

        EventsHelper.unregisterReceiver(this, mEventReceiver);
    }

    /**
     * Hides the built-in title and icon and writes the text into the custom toolbar_title view; a
     * null title becomes an empty string.
     */
    public void setupActionBar(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setTitle("");
            actionBar.setIcon(null);
        }

        // If the window lacks toolbar_title, the title is skipped without error.
        TextView toolbarTitle = (TextView) getWindow().findViewById(R.id.toolbar_title);
        if (toolbarTitle != null) {
            toolbarTitle.setText(title != null ? title : "");
        }
    }

    /**
     * Both OPTION_RADIOS and OPTION_RADIOS_MENU report "RADIOS". OPTION_HOME and any unlisted
     * option report nothing.
     */
    private void reportScreen(int menuOption) {
        switch (menuOption) {
            case NavigationManager.OPTION_RADIOS: // radios
                AnalyticsManager.getInstance().reportScreenView("RADIOS");
                break;

            case NavigationManager.OPTION_PODCASTS: // podcasts
                AnalyticsManager.getInstance().reportScreenView("PODCASTS");
                break;

            case NavigationManager.OPTION_TOPS: // tops
                AnalyticsManager.getInstance().reportScreenView("TOPS");
                break;

            case NavigationManager.OPTION_FAVORITES: // favorites
                AnalyticsManager.getInstance().reportScreenView("FAVORITES");
                break;

            case NavigationManager.OPTION_PREFERENCES: // preferences
                AnalyticsManager.getInstance().reportScreenView("PREFERENCES");
                break;

            case NavigationManager.OPTION_BUNDLED_MUSICS: // app songs
                AnalyticsManager.getInstance().reportScreenView("APP_SONGS");
                break;

            case NavigationManager.OPTION_RADIOS_MENU: // radios menu
                AnalyticsManager.getInstance().reportScreenView("RADIOS");
                break;

            default:
                // Do nothing
        }
    }

    /**
     * Reports the screen first, then builds the entity. An option outside the switch leaves it
     * null, so nothing is shown and the title stays, although reportScreen has already run.
     */
    private void showFragmentForOption(int menuOption, boolean addFragmentToBackstack) {
        reportScreen(menuOption);

        NavigationEntity navigationEntity = null;

        // Read once here, but only the home, podcasts, tops and radios-menu branches use it.
        Country country = Preferences.getDefaultCountry();

        switch (menuOption) {
            case NavigationManager.OPTION_HOME: // favorite tabs
                // Favorite tabs, podcasts, tops and radios menu are filtered by the default
                // country; the other options take no filter.
                navigationEntity = FavoriteTabsEntity.Factory.createTabsFromConfig(this);
                navigationEntity.setFilters(null, country);
                break;

            case NavigationManager.OPTION_RADIOS: // radios
                navigationEntity = new RadioEntity();
                break;

            case NavigationManager.OPTION_PODCASTS: // podcasts
                navigationEntity = new PodcastEntity();
                // Chains episodes as the next level, so choosing a podcast leads to its episodes.
                navigationEntity.setNextEntity(new PodcastEpisodeEntity());
                navigationEntity.setFilters(null, country);
                break;

            case NavigationManager.OPTION_BUNDLED_MUSICS: // app songs
                navigationEntity = new BundledMusicEntity();
                break;

            case NavigationManager.OPTION_TOPS: // tops

                // Music apps open today's genre tops directly; other apps open the tops menu.
                if (AppSettingsManager.getInstance().isMusicApp()) {
                    navigationEntity = new MusicTopsEntity(MusicTopsEntity.Type.TodayGenre);
                    navigationEntity.setFilters(null, country);
                } else {
                    navigationEntity = new MusicTopsMenuEntity();
                    navigationEntity.setFilters(null, country);
                }
                break;

            case NavigationManager.OPTION_FAVORITES: // favorites menu
                navigationEntity = new FavoritesMenuEntity();
                break;

            case NavigationManager.OPTION_RADIOS_MENU: // radios menu
                navigationEntity = new RadiosMenuEntity();
                navigationEntity.setFilters(null, country);
                break;

            case NavigationManager.OPTION_PREFERENCES: // preferences
                navigationEntity = new PreferencesEntity();
                break;
        }

        if (navigationEntity != null) {
            NavigationManager.showFragment(this, navigationEntity, R.id.container, addFragmentToBackstack, true);

            // Uses an empty title until the drawer fragment is assigned.
            String title = mNavigationDrawerFragment != null ? mNavigationDrawerFragment.getOptionTitle(menuOption) : "";
            setupActionBar(title);
        }
    }
}
