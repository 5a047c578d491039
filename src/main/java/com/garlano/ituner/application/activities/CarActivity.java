/*
 * Shows the in-car screen: a FragmentTabHost with five tabs, each loading a car fragment, and a
 * banner TextView for player and network errors. The lifecycle ties the pieces together. onCreate
 * registers the application with MySpinServerSDK, binds to the media service and builds the tabs.
 * onStart and onStop register and unregister the two broadcast receivers, and onResume and onPause
 * add and remove the connection-state listener. When the connection drops and the app is not free,
 * playback stops and the phone main activity replaces this one. Both receivers route into
 * showErrorMessage, which uses one shared Handler to hide the banner.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.car.CarFavoriteFragment;
import com.garlano.ituner.application.fragments.car.CarPodcastFragment;
import com.garlano.ituner.application.fragments.car.CarRecentFragment;
import com.garlano.ituner.application.fragments.car.CarSearchFragment;
import com.garlano.ituner.application.fragments.car.CarStationsFragment;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.ui.view.QuickSandTextView;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.bosch.myspin.chinese.PinyinKeyboardFactory;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.MySpinServerSDK;

public class CarActivity extends AppCompatActivity implements MySpinServerSDK.ConnectionStateListener {
    /**
     * One handler holds every pending auto-hide task. showErrorMessage clears it before
     * scheduling, so only the latest message's timer can hide the banner.
     */
    private final Handler mErrorMessageHandler = new Handler();
    private Utils.ServiceToken mServiceToken;

    /**
     * Handles player error broadcasts. The message is shown with auto-hide and force, so it
     * replaces any banner already visible and disappears after three seconds.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent gives a null action, which fails the equals check, so nothing is
            // shown.
            String action = intent != null ? intent.getAction() : null;
            if ("com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE".equals(action)) {
                String errorMessage = intent.getStringExtra("com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE.MESSAGE");
                showErrorMessage(errorMessage, true, false);
            }
        }
    };

    /**
     * Creates an empty, zero-sized placeholder view for a tab; the visible tab content comes from
     * the fragment class passed to addTab.
     */
    private static class CarActivityTabContentFactory implements TabHost.TabContentFactory {
        private final Context mContext;

        public CarActivityTabContentFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }

    }

    /**
     * On a connectivity change it shows the text from Utils.getNetworkChangedMessage. When
     * connected, the text appears only if it is non-null, and it auto-hides. When disconnected, it
     * is always shown and stays until replaced. Both paths force the update, so the newest network
     * state overwrites the current banner.
     */
    private final BroadcastReceiver mNetworkStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String errorMessage = Utils.getNetworkChangedMessage(context);

            if (Utils.isNetworkConnected(context)) {
                if (errorMessage != null) {
                    showErrorMessage(errorMessage, true, true);
                }

            } else {
                showErrorMessage(errorMessage, false, true);
            }
        }
    };

    /**
     * Inflates with attachToRoot false because the tab widget adds the indicator itself; the
     * parent only supplies layout params.
     */
    private View createTabView(final Context context, final ViewGroup parent, int textId) {

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.car_tab_widget_layout, parent, false);

        final QuickSandTextView tabsTV = (QuickSandTextView) view.findViewById(R.id.tabsText);
        tabsTV.setText(textId);

        return view;
    }

    private void registerReceivers() {
        EventsHelper.registerNetworkConnectivityListener(this, mNetworkStateReceiver);
        EventsHelper.registerReceiver(this, mEventReceiver, "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE");
    }

    /**
     * Each tab's tag and its label come from the same string resource, so a tab's tag is its
     * localized title. The addTab calls fix the order as Stations, Favorites, Recents, Podcasts,
     * Search. If the layout has no R.id.tabhost, no tabs are set up.
     */
    private void setupTabs() {
        FragmentTabHost mTabHost = (FragmentTabHost) findViewById(R.id.tabhost);
        if (mTabHost != null) {
            // setup must run before any addTab, because the host needs the fragment manager to
            // attach each tab's fragment.
            mTabHost.setup(CarActivity.this, getSupportFragmentManager());

            TabHost.TabSpec tabSpec1 = mTabHost.newTabSpec(getString(R.string.TRANS_DRAWER_ROW_STATIONS));
            tabSpec1.setIndicator(this.createTabView(this, mTabHost, R.string.TRANS_DRAWER_ROW_STATIONS));
            tabSpec1.setContent(new CarActivityTabContentFactory(CarActivity.this));

            TabHost.TabSpec tabSpec2 = mTabHost.newTabSpec(getString(R.string.TRANS_HOME_HEADER_FAVORITES));
            tabSpec2.setIndicator(this.createTabView(this, mTabHost, R.string.TRANS_HOME_HEADER_FAVORITES));
            tabSpec2.setContent(new CarActivityTabContentFactory(CarActivity.this));

            TabHost.TabSpec tabSpec3 = mTabHost.newTabSpec(getString(R.string.TRANS_HOME_HEADER_RECENTS));
            tabSpec3.setIndicator(this.createTabView(this, mTabHost, R.string.TRANS_HOME_HEADER_RECENTS));
            tabSpec3.setContent(new CarActivityTabContentFactory(CarActivity.this));

            TabHost.TabSpec tabSpec4 = mTabHost.newTabSpec(getString(R.string.TRANS_DRAWER_ROW_PODCASTS));
            tabSpec4.setIndicator(this.createTabView(this, mTabHost, R.string.TRANS_DRAWER_ROW_PODCASTS));
            tabSpec4.setContent(new CarActivityTabContentFactory(CarActivity.this));

            TabHost.TabSpec tabSpec5 = mTabHost.newTabSpec(getString(R.string.TRANS_DRAWER_ROW_SEARCH));
            tabSpec5.setIndicator(this.createTabView(this, mTabHost, R.string.TRANS_DRAWER_ROW_SEARCH));
            tabSpec5.setContent(new CarActivityTabContentFactory(CarActivity.this));

            mTabHost.addTab(tabSpec1, CarStationsFragment.class, null);
            mTabHost.addTab(tabSpec2, CarFavoriteFragment.class, null);
            mTabHost.addTab(tabSpec3, CarRecentFragment.class, null);
            mTabHost.addTab(tabSpec4, CarPodcastFragment.class, null);
            mTabHost.addTab(tabSpec5, CarSearchFragment.class, null);

            mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(String tabId) {
                    // Leaving a tab drops any podcast screens pushed on the back stack
                    getSupportFragmentManager().popBackStackImmediate("FRAGMENT_TAG_PODCASTS", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });

        }
    }

    /**
     * Shows errorMessage unless another message is already visible and force is false. Each shown
     * message cancels any pending hide. With isAutoHide the banner disappears after 3000 ms;
     * otherwise it stays until a later call replaces it. Example: a disconnect message stays up,
     * then a forced reconnect message replaces it and hides three seconds later.
     */
    private void showErrorMessage(final String errorMessage, final boolean isAutoHide, final boolean force) {
        final TextView tvErrorMessage = (TextView) findViewById(R.id.tv_error_message);
        if (tvErrorMessage != null && (tvErrorMessage.getVisibility() != View.VISIBLE || force)) {
            tvErrorMessage.setText(errorMessage);
            tvErrorMessage.setVisibility(View.VISIBLE);
            mErrorMessageHandler.removeCallbacksAndMessages(null);

            if (isAutoHide)
                mErrorMessageHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        tvErrorMessage.setVisibility(View.GONE);
                    }
                }, 3000);
        }
    }

    private void unregisterReceivers() {
        EventsHelper.unregisterNetworkConnectivityListener(this, mNetworkStateReceiver);
        EventsHelper.unregisterReceiver(this, mEventReceiver);
    }

    /**
     * Consumes back presses without calling super, so the back key never closes the car screen.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Called by MySpinServerSDK only while registered, between onResume and onPause. On
     * disconnect, and only when isFree() is false, it stops the shared MediaService if one exists.
     * It then opens TabletMainActivity or DrawerMainActivity, depending on device type, and
     * finishes this activity. When isFree() is true, the screen stays.
     */
    @Override
    public void onConnectionStateChanged(boolean connected) {
        if (!connected) {
            if (!AppSettingsManager.getInstance().isFree()) {
                MediaService service = MediaService.sService;
                if (service != null) {
                    service.stop("JLR");
                }

                Class activityClass = MyApplication.getInstance().isTablet() ? TabletMainActivity.class : DrawerMainActivity.class;
                startActivity(new Intent(CarActivity.this, activityClass));
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car);

        // SDK failures are only logged, so service binding and tab setup below still run.
        try {
            // Don't forget to register your application
            MySpinServerSDK.sharedInstance().registerApplication(getApplication());

            PinyinKeyboardFactory.init();
        } catch (MySpinException e) {
            e.printStackTrace();
        }

        if (mServiceToken != null) {
            Utils.unbindFromService(mServiceToken);
        }

        // Binding here and unbinding in onDestroy keeps the media service bound for the activity's
        // whole life.
        mServiceToken = Utils.bindToService(CarActivity.this);

        setupTabs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Utils.unbindFromService(mServiceToken);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Paired with the registration in onResume, so disconnect callbacks arrive only while
            // this screen is in the foreground.
            MySpinServerSDK.sharedInstance().unregisterConnectionStateListener(this);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            MySpinServerSDK.sharedInstance().registerConnectionStateListener(this);
        } catch (MySpinException e) {
            e.printStackTrace();
        }
    }

    /**
     * Receivers registered here are removed in onStop, giving one registration per start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        registerReceivers();

        MyApplication.getInstance().startUpdateService();

        MediaService service = MediaService.sService;
        // Reopens the last radio only when a service instance exists and is neither playing nor
        // loading, so playback already in progress is not restarted.
        if (service != null && !service.isPlaying() && !service.isLoading()) {
            service.openLastRadio();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceivers();
    }
}
