/*
 * Builds the drawer's option rows when the view is created, based on the kind of app and the
 * assets it bundles. It keeps that option list so row positions, titles and the host's option
 * numbers stay in step. The host calls setUp on each start to hook the drawer layout and toolbar
 * toggle, then drives the drawer with isDrawerOpen, closeDrawer and setCurrentOption. A row tap
 * checks the row, closes the drawer and reports the position to the attached activity. Activity
 * results reaching this fragment are passed on to the side login child fragment.
 */
package com.garlano.ituner.application.fragments.drawer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main menu drawer: the side login panel above the option rows. Row positions map to the
 * NavigationManager.OPTION_* numbers the host shows.
 */
public class NavigationDrawerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Implemented by the hosting activity; it receives the tapped row position, which
     * getItemOption turns into an option number.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks mCallbacks;
    private ActionBarDrawerToggle mDrawerToggle;
    private DrawerLayout mDrawerLayout;
    private View mFragmentContainerView;
    private ListView mDrawerListView;
    /**
     * Maps row position to option number; its order is the order of the rows and titles, so
     * positions differ between app types.
     */
    private final List<Integer> mOptions = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the callbacks leaves this null, and taps then only check the row and
        // close the drawer.
        if (context instanceof NavigationDrawerCallbacks) {
            mCallbacks = (NavigationDrawerCallbacks) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so no tap reaches an activity the fragment has left.
        mCallbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // Country apps list all their stations; the others open the stations menu. Music apps
        // have no podcasts, and offline songs show only when the app bundles them.
        AppSettingsManager settings = AppSettingsManager.getInstance();
        // Cleared because the view can be created again, and appending again would list every
        // option twice.
        mOptions.clear();
        mOptions.add(NavigationManager.OPTION_HOME);
        mOptions.add(settings.isCountryRadioApp() ? NavigationManager.OPTION_RADIOS : NavigationManager.OPTION_RADIOS_MENU);
        if (!settings.isMusicApp()) {
            mOptions.add(NavigationManager.OPTION_PODCASTS);
        }
        mOptions.add(NavigationManager.OPTION_TOPS);
        mOptions.add(NavigationManager.OPTION_FAVORITES);
        if (hasBundledMusic()) {
            mOptions.add(NavigationManager.OPTION_BUNDLED_MUSICS);
        }
        // For example, a non-music app with bundled songs gets seven rows with preferences at
        // position 6, while a music app without them gets five with preferences at 4.
        mOptions.add(NavigationManager.OPTION_PREFERENCES);

        List<String> titles = new ArrayList<>();
        for (int option : mOptions) {
            titles.add(getOptionTitle(option));
        }

        mDrawerListView = (ListView) root.findViewById(R.id.drawer_list);
        mDrawerListView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_activated_1, android.R.id.text1, titles));
        mDrawerListView.setOnItemClickListener(this);
        // Home, always the first option, starts checked.
        mDrawerListView.setItemChecked(0, true);
        return root;
    }

    private boolean hasBundledMusic() {
        try {
            // Looks for music.json at the top level of the assets; a failed listing counts as no
            // bundled music.
            return Arrays.asList(getContext().getAssets().list("")).contains("music.json");
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Called on every start of the host; a toggle from an earlier call is replaced. On the very
     * first launch the drawer opens to introduce itself, unless a station is being opened.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, boolean isShowingRadio) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        // Removes the earlier toggle so repeated setUp calls leave only one toggle listening to
        // the drawer.
        if (mDrawerLayout != null && mDrawerToggle != null) {
            mDrawerLayout.removeDrawerListener(mDrawerToggle);
        }
        mDrawerLayout = drawerLayout;

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.ui_drawer_open, R.string.ui_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Matches the toolbar indicator to the drawer's current open or closed state.
        mDrawerToggle.syncState();

        // The onboarding flag defaults to false, so the drawer keeps opening on start until that
        // setting is stored as true.
        if (!isShowingRadio && !Preferences.getBooleanSetting(R.string.pref_key_finished_onboarding, false)) {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    public boolean isDrawerOpen() {
        // Reports closed before setUp has supplied a layout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    /**
     * The row label, also used as the toolbar title of the option's screen.
     */
    public String getOptionTitle(int option) {
        Context context = getContext();
        // Without a context, such as while detached, every option gets an empty title.
        if (context == null) {
            return "";
        }
        switch (option) {
            case NavigationManager.OPTION_HOME:
                return context.getString(R.string.ui_drawer_row_home);
            case NavigationManager.OPTION_RADIOS:
            case NavigationManager.OPTION_RADIOS_MENU:
                return context.getString(R.string.TRANS_DRAWER_ROW_STATIONS);
            case NavigationManager.OPTION_PODCASTS:
                return context.getString(R.string.TRANS_DRAWER_ROW_PODCASTS);
            case NavigationManager.OPTION_TOPS:
                return context.getString(R.string.TRANS_DRAWER_ROW_TOPS);
            case NavigationManager.OPTION_FAVORITES:
                return context.getString(R.string.TRANS_HOME_HEADER_FAVORITES);
            case NavigationManager.OPTION_PREFERENCES:
                return context.getString(R.string.TRANS_DRAWER_ROW_PREFERENCES);
            case NavigationManager.OPTION_BUNDLED_MUSICS:
                return context.getString(R.string.TRANS_HEADER_TITLE_OFFLINE_SONGS);
            default:
                return "";
        }
    }

    public void setCurrentOption(int option) {
        // An option with no row, such as podcasts in a music app, gives -1 and changes nothing; so
        // does a call before the list view exists.
        int position = mOptions.indexOf(option);
        if (mDrawerListView != null && position >= 0) {
            mDrawerListView.setItemChecked(position, true);
        }
    }

    /**
     * -1 for a position that has no row.
     */
    public int getItemOption(int position) {
        // Pairs with the position sent to onNavigationDrawerItemSelected; in a music app without
        // bundled songs, position 3 gives OPTION_FAVORITES.
        return position >= 0 && position < mOptions.size() ? mOptions.get(position) : -1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Checked here as well, since a tap does not go through setCurrentOption.
        mDrawerListView.setItemChecked(position, true);
        closeDrawer();
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle exists only after setUp.
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The host passes its results on; the side login panel gets them too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The side login panel sits in this fragment's layout; when it is not found, the result is
        // not passed on.
        Fragment sideLogin = getChildFragmentManager().findFragmentById(R.id.side_login_fragment);
        if (sideLogin != null) {
            sideLogin.onActivityResult(requestCode, resultCode, data);
        }
    }
}
