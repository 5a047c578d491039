/*
 * Hosts the tablet layout, which has a tab menu fragment in a secondary container and a content
 * area whose fragments stack on the support back stack. An overlay view is shown while any content
 * is stacked. showFragmentForOption turns a menu option into a navigation entity and shows it as
 * the only content. Tapping the overlay, pressing close or going back at the root clears that
 * stack, hides the overlay and resets mCurrentOption. Lifecycle callbacks forward to the
 * analytics, ad, billing, cast and location managers and register broadcast receivers for
 * connectivity and app events.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.NavigationListener;
import com.garlano.ituner.billing.BillingManager;
import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.BundledMusicEntity;
import com.garlano.ituner.navigation.entities.FavoriteTabsEntity;
import com.garlano.ituner.navigation.entities.FavoritesMenuEntity;
import com.garlano.ituner.navigation.entities.MusicTopsMenuEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.PodcastEntity;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.navigation.entities.PreferencesEntity;
import com.garlano.ituner.navigation.entities.RadioEntity;
import com.garlano.ituner.navigation.entities.RadiosMenuEntity;
import com.garlano.ituner.navigation.entities.SearchEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The Tablet's main activity
 */
public class TabletMainActivity extends AppCompatActivity implements NavigationListener {

    /**
     * Option passed to the last showFragmentForOption call that produced an entity; reset to 0
     * whenever all content is closed.
     */
    private int mCurrentOption = 0;
    private View mOverlay;
    /**
     * Set in onStart only for onboarding behavior 0, then consumed by the first LOCATION_UPDATED
     * broadcast, so the default country is recalculated at most once per set.
     */
    private boolean mShouldRecalcCountry;
    /**
     * Binding token from Utils.bindToService in onCreate, released in onDestroy; null until the
     * first bind.
     */
    private Utils.ServiceToken mServiceToken;

    private final FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    // Keeps the overlay in step with the back stack: one or more entries shows it,
                    // so popping the last entry hides it without an explicit call.
                    toggleOverlay(getSupportFragmentManager().getBackStackEntryCount() > 0);
                }
            };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // A tap on the overlay, the area outside the content, dismisses every stacked content
            // fragment.
            if (view.getId() == R.id.tablet_container_secondary_overlay) {
                closeAllContentFragments();
            }
        }
    };

    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // When connected, any no-network dialog is dismissed and a snackbar may be shown; when
            // disconnected, the dialog is shown over this activity.
            if (Utils.isNetworkConnected(context)) {
                MyApplication.getInstance().dismissNoNetworkDialog();
                final String msg = Utils.getNetworkChangedMessage(context);
                // getNetworkChangedMessage can return null, and then no snackbar is shown.
                if (msg != null) {
                    Utils.showSnackbar(TabletMainActivity.this, msg);
                }
            } else {
                MyApplication.getInstance().showNoNetworkDialog(TabletMainActivity.this);
            }
        }
    };

    private final BroadcastReceiver mEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or null action falls through without doing anything.
            String action = (intent != null ? intent.getAction() : null);
            Bundle extras = (intent != null ? intent.getExtras() : null);
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.location.LOCATION_UPDATED":
                        if (mShouldRecalcCountry) {
                            // The flag is cleared before recalculating, so later location updates
                            // leave the chosen country alone.
                            mShouldRecalcCountry = false;
                            Preferences.recalcDefaultCountryCode();
                        }
                        break;
                    case "com.garlano.mytuner.events.SHOW_RATER":
                        AppSettingsManager.getInstance().showRater(TabletMainActivity.this);
                        break;
                    case "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED":
                        // With no extras nothing is shown. Bundle.getInt returns 0 when the badge
                        // key is missing, so that id is looked up.
                        if (extras != null) {
                            int badgeId = extras.getInt("com.garlano.mytuner.badge.BADGE_TASK_COMPLETED.BADGE");
                            int badgeTitleId = BadgesHelpers.getBadgeTitleRes(badgeId);
                            String badgeTitle = getString(badgeTitleId);
                            String message = getString(R.string.TRANS_BADGE_MESSAGE, badgeTitle);
                            int badgeIconId = BadgesHelpers.getBadgeIconRes(badgeId);
                            // The snackbar's action opens BadgesActivity; dismissal needs no
                            // handling.
                            Utils.showSnackbar(TabletMainActivity.this, message, "See progress", badgeIconId, new Utils.SnackbarCallback() {
                                @Override
                                public void onActionClicked(Snackbar snackbar) {
                                    Intent intent = new Intent(TabletMainActivity.this, BadgesActivity.class);
                                    startActivity(intent);
                                }

                                @Override
                                public void onDismissed(Snackbar snackbar) {

                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Shared by the overlay tap, the close button and back at the root. The overlay is hidden here
     * directly instead of relying only on the back stack listener.
     */
    private void closeAllContentFragments() {
        // Clear backstack
        NavigationManager.clearBackstack(this);
        // hide overlay
        toggleOverlay(false);
        // Reset the select option
        mCurrentOption = 0;
    }

    private void setupViews() {
        // init overlay
        mOverlay = findViewById(R.id.tablet_container_secondary_overlay);
        // The overlay view may be absent from the layout, so it is only wired when found;
        // toggleOverlay repeats the null check.
        if (mOverlay != null) {
            mOverlay.setOnClickListener(mOnClickListener);
        }
    }

    /**
     * Each known option reports a screen view and builds a fresh entity. An unknown option leaves
     * currentEntity null, so the screen, back stack and mCurrentOption stay as they were.
     */
    private void showFragmentForOption(final int option) {
        final Country defaultCountry = Preferences.getDefaultCountry();
        NavigationEntity currentEntity = null;
        switch (option) {
            case NavigationManager.OPTION_BUNDLED_MUSICS:
                AnalyticsManager.getInstance().reportScreenView("APP_SONGS");
                currentEntity = new BundledMusicEntity();
                break;
            case NavigationManager.OPTION_PODCASTS:
                AnalyticsManager.getInstance().reportScreenView("PODCASTS");
                currentEntity = new PodcastEntity();
                // Podcasts drill down to their episodes through the chained next entity.
                currentEntity.setNextEntity(new PodcastEpisodeEntity());
                // Podcasts, the radios menu and tops are filtered by the default country read once
                // at the top.
                currentEntity.setFilters(null, defaultCountry);
                break;
            case NavigationManager.OPTION_FAVORITES:
                AnalyticsManager.getInstance().reportScreenView("FAVORITES");
                currentEntity = new FavoritesMenuEntity();
                break;
            case NavigationManager.OPTION_RADIOS:
                AnalyticsManager.getInstance().reportScreenView("RADIOS");
                currentEntity = new RadioEntity();
                break;
            case NavigationManager.OPTION_SEARCH:
                AnalyticsManager.getInstance().reportScreenView("SEARCH");
                currentEntity = new SearchEntity();
                break;
            case NavigationManager.OPTION_RADIOS_MENU:
                // OPTION_RADIOS and OPTION_RADIOS_MENU both report the "RADIOS" screen name.
                AnalyticsManager.getInstance().reportScreenView("RADIOS");
                currentEntity = new RadiosMenuEntity();
                currentEntity.setFilters(null, defaultCountry);
                break;
            case NavigationManager.OPTION_TOPS:
                AnalyticsManager.getInstance().reportScreenView("TOPS");
                currentEntity = new MusicTopsMenuEntity();
                currentEntity.setFilters(null, defaultCountry);
                break;
            case NavigationManager.OPTION_PREFERENCES:
                AnalyticsManager.getInstance().reportScreenView("PREFERENCES");
                currentEntity = new PreferencesEntity();
                break;
        }

        // The stack is cleared before attaching, so the new content replaces rather than stacks.
        // For example, choosing tops while podcasts are open leaves only tops.
        if (currentEntity != null) {
            // Clear backstack
            NavigationManager.clearBackstack(this);
            // Attach new content
            NavigationManager.showFragment(this, currentEntity, R.id.container, true, false);
            mCurrentOption = option;
            // Show overlay for content
            toggleOverlay(true);
        }
    }

    private void toggleOverlay(boolean visible) {
        if (mOverlay != null) {
            mOverlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // The cast manager gets each key event first; if it returns true the event is consumed and
        // the normal dispatch is skipped.
        return ChromecastManager.getInstance().dispatchKeyEvent(e) ||
                super.dispatchKeyEvent(e);
    }

    public void goToSettings() {
        showFragmentForOption(NavigationManager.OPTION_PREFERENCES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Billing results are forwarded after the superclass so fragments still receive their own
        // results.
        BillingManager.getInstance().handleBillingActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackClicked(Fragment currentFragment) {
        // With two or more entries only the top one is popped; for example, a count of 2 becomes 1
        // and the overlay stays visible. With one or none, all content is closed.
        if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
            getSupportFragmentManager().popBackStackImmediate();
        } else {
            closeAllContentFragments();
        }
    }

    @Override
    public void onBackPressed() {
        // Exactly one entry closes everything, so the overlay and option reset with it. With zero
        // entries the superclass may finish the activity, and with more it pops the top entry.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            closeAllContentFragments();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCloseClicked(Fragment currentFragment) {
        closeAllContentFragments();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AnalyticsManager.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must run before setupViews, since the overlay lookup needs the inflated
        // layout.
        super.onCreate(savedInstanceState);

        // Set tablet view
        setContentView(R.layout.activity_tablet_main);

        // Initialize badges
        BadgesHelpers.setupInitialBadges(MyApplication.getInstance().getDaoSession());

        // Setup views
        setupViews();

        // Load menu fragment
        FavoriteTabsEntity menuEntity = FavoriteTabsEntity.Factory.createTabsFromConfig(this);
        // The tab menu fragment goes in the secondary container and is filtered by the default
        // country.
        Country defaultCountry = Preferences.getDefaultCountry();
        menuEntity.setFilters(null, defaultCountry);
        NavigationManager.showFragment(this, menuEntity, R.id.tablet_container_secondary, false, true, -1);

        // init ads
        AdManager.getInstance().onCreate(this, R.id.banner_container);

        // Bind to service
        if (mServiceToken != null) {
            // Any earlier binding is released before rebinding, so at most one token is held.
            Utils.unbindFromService(mServiceToken);
        }
        mServiceToken = Utils.bindToService(this);

        // Backstack changed listener
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);
        // Register the network connectivity listener
        EventsHelper.registerNetworkConnectivityListener(this, mNetworkStateReceiver);
    }

    @Override
    protected void onDestroy() {
        // Tears down in reverse what onCreate set up: the service binding, ads, the back stack
        // listener and the connectivity receiver.
        super.onDestroy();

        // Unbind from service
        Utils.unbindFromService(mServiceToken);
        // Deattach ads
        AdManager.getInstance().onDestroy();
        // Deattach backstack changed listener
        getSupportFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
        // Unregister the network connectivity listener
        EventsHelper.unregisterNetworkConnectivityListener(this, mNetworkStateReceiver);
    }

    @Override
    public void onItemClicked(Fragment currentFragment, NavigationEntityItem item) {
    }

    @Override
    protected void onPause() {
        super.onPause();

        AnalyticsManager.getInstance().onActivityPause(this);

        ChromecastManager.getInstance().onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are passed on to the location manager, which can start location work
        // once access is granted.
        MytunerLocationManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults, true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsManager.getInstance().onMainActivityResume(this);
        ChromecastManager.getInstance().onResume();
    }

    @Override
    public void onScroll(Fragment currentFragment) {
        // NOOP
    }

    @Override
    protected void onStart() {
        super.onStart();

        BillingManager.getInstance().onStart(this);

        MyApplication.getInstance().startUpdateService();

        AnalyticsManager.getInstance().onMainActivityStart(this);

        AdManager.getInstance().onStart(this, R.id.banner_container);

        // Registered here and unregistered in onStop, so these broadcasts are handled only while
        // the activity is started.
        EventsHelper.registerReceiver(this, mEventsReceiver,
                "com.garlano.mytuner.location.LOCATION_UPDATED",
                "com.garlano.mytuner.events.SHOW_RATER",
                "com.garlano.mytuner.badge.BADGE_TASK_COMPLETED");

        Intent mainActivityIntent = getIntent();
        // A missing intent or extra gives -1, meaning the activity was not opened for a specific
        // radio.
        long preselectedRadio = mainActivityIntent != null ? mainActivityIntent.getLongExtra("intent_radio_id", -1) : -1;
        boolean openingFromDeepLink = preselectedRadio != -1;
        boolean finishedOnboarding = Preferences.getBooleanSetting(R.string.pref_key_finished_onboarding, false);
        int onboardingBehavior = Utils.getOnboardingBehavior();
        // Profile first launch
        boolean firstLaunch = !openingFromDeepLink && !finishedOnboarding;
        // Onboarding runs only when no radio id was passed, onboarding is unfinished and at most
        // one session has been counted.
        if (firstLaunch && AnalyticsManager.getInstance().getSessionsCount() <= 1) {
            // track onboarding AB test
            String onboardingVersion = null;
            // Behavior 0 shows no UI, triggers a location update and flags the country for
            // recalculation. Behavior 2 shows the country list and triggers location without that
            // flag. Any other value does neither and reports no version.
            switch (onboardingBehavior) {
                case 0:
                    onboardingVersion = "NONE";
                    MytunerLocationManager.triggerLocationUpdate(this);
                    mShouldRecalcCountry = true;
                    break;
                case 2:
                    onboardingVersion = "COUNTRY_LIST";
                    Utils.showCountriesDialog(this, true);
                    MytunerLocationManager.triggerLocationUpdate(this);
                    break;
                default:
                    break;
            }
            // Marked finished for every behavior, so this block runs at most once per install.
            Preferences.setBooleanSetting(R.string.pref_key_finished_onboarding, true);
            // Only behaviors 0 and 2 are reported, under the same test name, to both analytics and
            // the Firebase user property.
            if (onboardingVersion != null) {
                final String ABTestName = "AndroidOnboardingTest";
                // Reporting to analytics
                AnalyticsManager.getInstance().reportEvent(ABTestName, onboardingVersion, "", 0);
                // Reporting to Firebase (sets a user property)
                FirebaseAnalytics.getInstance(this).setUserProperty(ABTestName, onboardingVersion);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        BillingManager.getInstance().onStop();

        AnalyticsManager.getInstance().onMainActivityStop(this);

        AdManager.getInstance().onStop();

        // Balances the registration in onStart; the receivers hold a reference to this activity.
        EventsHelper.unregisterReceiver(this, mEventsReceiver);
    }
}
