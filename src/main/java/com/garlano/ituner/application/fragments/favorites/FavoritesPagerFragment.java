/*
 * Shows a tabbed home screen of favorite lists: a ViewPager is fed by the inner
 * FragmentPagerAdapter, which builds one page fragment per FavoriteEntity from the
 * FavoriteTabsEntity in the arguments, and a TabLayout is bound to that pager. Once the view is
 * built, the pager jumps to the tab whose list type matches the stored home-tab preference. Every
 * later page selection writes its list type back to that preference and reports a screen view.
 * While started, a broadcast receiver pushes default-country changes into every tab entity, and
 * tab custom views switch between bold and regular as tabs are selected.
 */
package com.garlano.ituner.application.fragments.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.navigation.entities.FavoriteTabsEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.ui.view.QuickSandTextView;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FavoritesPagerFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Bundle key under which newInstance stores the serialized tab entity and onCreate reads it
     * back.
     */
    private static final String ARG_ENTITY = "entity";

    /**
     * Stays null unless the arguments carry an entity, yet onCreateView dereferences it, so the
     * fragment has to be created through newInstance.
     */
    private FavoriteTabsEntity mEntity;

    /**
     * Created anew in every onCreateView; both the receiver and onPageSelected use it, so they
     * assume the view has already been built.
     */
    private PagerAdapter mPagerAdapter;

    /**
     * Reacts only between onStart and onStop, where it is registered and unregistered. On the
     * country-changed action it passes the current default country to the adapter, which ignores a
     * null country.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED":
                        mPagerAdapter.setCountry(Preferences.getDefaultCountry());
                        break;
                }
            }
        }
    };

    /**
     * Putting the entity in the arguments lets the framework rebuild the fragment through the
     * empty constructor and still find it in onCreate.
     */
    public static FavoritesPagerFragment newInstance(FavoriteTabsEntity entity) {

        Bundle args = new Bundle();
        args.putSerializable(ARG_ENTITY, entity);

        FavoritesPagerFragment fragment = new FavoritesPagerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public FavoritesPagerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEntity = (FavoriteTabsEntity) getArguments().getSerializable(ARG_ENTITY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_favorites_pager, container, false);

        // The child fragment manager is used because the pages are nested fragments owned by this
        // one.
        mPagerAdapter = new PagerAdapter(getChildFragmentManager());
        // setEntities copies the array into the adapter's own list; a null array gives an empty
        // pager.
        mPagerAdapter.setEntities(mEntity.getEntitiesList());

        ViewPager viewPager = (ViewPager) v.findViewById(R.id.pager);
        viewPager.setAdapter(mPagerAdapter);
        viewPager.addOnPageChangeListener(this);

        TabLayout tabLayout = (TabLayout) v.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Replaces the listener installed by setupWithViewPager with the subclass below, whose
        // overrides call super, so tab taps still move the pager and also restyle the tab view.
        tabLayout.setOnTabSelectedListener(new ViewPagerOnTabSelectedListener(viewPager));

        // Set quick sand text view
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            // Every tab gets the same custom layout; the listener restyles it only when the
            // inflated view is a QuickSandTextView.
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(R.layout.fragment_favorites_page_tab);
            }
        }


        // Read before any jump, so it holds the page the pager starts on.
        int currentItem = viewPager.getCurrentItem();
        String defaultHomeTab;
        // The stored preference wins when present; otherwise the fallback is COUNTRY_TOP normally
        // and NEAR_ME in relax mode.
        if (!AppSettingsManager.getInstance().isRelax()) {
            defaultHomeTab = Preferences.getStringSetting(R.string.pref_key_other_home_tab_key, "COUNTRY_TOP");
        } else {
            defaultHomeTab = Preferences.getStringSetting(R.string.pref_key_other_home_tab_key, "NEAR_ME");
        }
        // Picks the first tab whose list type equals the preferred one. Example: tabs typed
        // [COUNTRY_TOP, NEAR_ME] with preference NEAR_ME jump to index 1. If no tab matches, the
        // pager stays put and no screen view is reported here.
        for (int cpt = 0; cpt < mPagerAdapter.getCount(); cpt++) {
            String listType = mPagerAdapter.getListType(cpt);
            if (listType != null) {
                if (listType.equals(defaultHomeTab)) {
                    // Moving to another page fires onPageSelected, which reports the screen view.
                    // When the target is already current no selection event fires, so the view is
                    // reported directly to avoid skipping or doubling it.
                    if (currentItem != cpt)
                        viewPager.setCurrentItem(cpt);
                    else {
                        AnalyticsManager.getInstance().reportScreenView(String.format("HOME_%s", listType));
                    }
                    break;
                }
            }
        }

        return v;
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Saving the selected tab's list type makes it the starting tab the next time onCreateView
        // runs.
        Preferences.setStringSetting(R.string.pref_key_other_home_tab_key, mPagerAdapter.getListType(position));
        AnalyticsManager.getInstance().reportScreenView(String.format("HOME_%s", mPagerAdapter.getListType(position)));
    }

    @Override
    public void onStart() {
        super.onStart();
        EventsHelper.registerReceiver(getContext(), mEventReceiver, "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getContext(), mEventReceiver);
    }

    /**
     * Pager Adapter
     */

    private static class PagerAdapter extends FragmentPagerAdapter {

        /**
         * Backing list for the adapter, changed only through setEntities.
         */
        private final List<FavoriteEntity> mEntities;

        PagerAdapter(FragmentManager fm) {
            super(fm);
            mEntities = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return mEntities.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when it has no fragment stored for the
            // position yet, so existing pages are reused.
            return FavoritesPageFragment.newInstance(mEntities.get(position));
        }

        String getListType(int position) {
            // A tab's list type is the first entry of its list order, so each entity needs at
            // least one entry there.
            return mEntities.get(position).getListOrder()[0];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mEntities.get(position).getTabTitle();
        }

        /**
         * Calls setFilters with a null first argument and the country on every entity. It does not
         * notify the pager, so pages already built are not recreated by this call.
         */
        public void setCountry(Country country) {
            if (country != null) {
                for (NavigationEntity entity : mEntities) {
                    entity.setFilters(null, country);
                }
            }
        }

        public void setEntities(FavoriteEntity[] entities) {
            mEntities.clear();
            if (entities != null) {
                Collections.addAll(mEntities, entities);
            }
            // Makes the pager re-read getCount and the page titles after the list is replaced.
            notifyDataSetChanged();
        }
    }

    private static class ViewPagerOnTabSelectedListener extends TabLayout.ViewPagerOnTabSelectedListener {

        public ViewPagerOnTabSelectedListener(ViewPager viewPager) {
            super(viewPager);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            super.onTabReselected(tab);
            View view = tab.getCustomView();
            if (view instanceof QuickSandTextView) {
                ((QuickSandTextView) view).setStyle(QuickSandTextView.STYLE_BOLD);
            }
        }

        /**
         * Selected and reselected tabs are drawn bold and unselected ones regular, so exactly the
         * current tab stands out.
         */
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            super.onTabSelected(tab);
            View view = tab.getCustomView();
            if (view instanceof QuickSandTextView) {
                ((QuickSandTextView) view).setStyle(QuickSandTextView.STYLE_BOLD);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            super.onTabUnselected(tab);
            View view = tab.getCustomView();
            if (view instanceof QuickSandTextView) {
                ((QuickSandTextView) view).setStyle(QuickSandTextView.STYLE_REGULAR);
            }
        }


    }
}
