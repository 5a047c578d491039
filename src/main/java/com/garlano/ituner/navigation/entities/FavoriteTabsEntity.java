/*
 * Builds and holds the set of tab entities shown by the favorites pager. This class is only a
 * container: it supplies a fragment and passes filters on, and its item, layout, title and
 * capability queries throw Error. Factory.createTabsFromConfig picks the tabs in one of two ways.
 * If the remote tab list in AppSettingsManager is empty, it uses a built-in list. Otherwise each
 * remote tab is filled with stations looked up in the local database and podcasts taken straight
 * from the response. The resulting array is stored once, returned as is by getEntitiesList, and
 * reaches the pager through the instance handed to FavoritesPagerFragment.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.favorites.FavoritesPagerFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;

import java.util.ArrayList;
import java.util.List;

public class FavoriteTabsEntity extends NavigationEntity<NavigationEntityItem> {
    private static final long serialVersionUID = -7061051319879149511L;

    /**
     * One sub-entity per tab, in display order; it is null only if a caller passes null, which is
     * why both setFilters overrides check it.
     */
    private final FavoriteEntity[] mEntities;

    public FavoriteTabsEntity(FavoriteEntity[] entities) {
        super();
        mEntities = entities;
    }

    public FavoriteEntity[] getEntitiesList() {
        return mEntities;
    }

    @Override
    public List<NavigationEntityItem> getEntityItems(Context context, Bundle savedInstanceState) {
        // This container has no list of its own, so this and the other overrides that throw Error
        // must not be called on it; only getFragment, getEntitiesList and setFilters are usable.
        throw new Error("Not supported here!");
    }

    @Override
    public Fragment getFragment() {
        return FavoritesPagerFragment.newInstance(this);
    }

    @Override
    public int getItemLayoutId() {
        throw new Error("Not supported here!");
    }

    @Override
    public String getTitle(Context context) {
        throw new Error("Not supported here!");
    }

    @Override
    public boolean isFilterable() {
        throw new Error("Not supported here!");
    }

    @Override
    public boolean isRefreshable() {
        throw new Error("Not supported here!");
    }

    @Override
    public void setFilters(NavigationEntity<? extends NavigationEntityItem> other) {
        // The base one-argument setFilters forwards to the two-argument form, which this class
        // overrides, so one request here reaches each tab through both overloads before the base
        // map merges other's filters.
        if (mEntities != null) {
            for (FavoriteEntity subEntity : mEntities) {
                subEntity.setFilters(other);
            }
        }

        super.setFilters(other);
    }

    @Override
    public void setFilters(NavigationEntity<? extends NavigationEntityItem> other, NavigationEntityItem item) {
        // Every tab receives the same source filters and item before this container updates its
        // own map, so all tabs filter on the same keys.
        if (mEntities != null) {
            for (FavoriteEntity subEntity : mEntities) {
                subEntity.setFilters(other, item);
            }
        }

        super.setFilters(other, item);
    }

    public static class Factory {
        public static FavoriteTabsEntity createTabsFromConfig(Context context) {
            // Short form for callers that do not restrict the tabs, so the near-me tab is kept.
            return createTabsFromConfig(context, false);
        }

        public static FavoriteTabsEntity createTabsFromConfig(Context context, boolean forcePodcast) {
            FavoriteEntity[] result;

            // favorite types: radios and podcasts
            int[] radiosAndPodcasts = new int[] {UserSelectedEntity.TYPE_RADIO, UserSelectedEntity.TYPE_PODCAST};

            List<APIResponse.HomeTab> remoteTabs = AppSettingsManager.getInstance().getRemoteTabs();

            // An empty remote list selects the built-in tabs: forcePodcast false yields FAVORITES,
            // RECENTS, NEAR_ME, COUNTRY_TOP, and true yields the same three without NEAR_ME.
            if (remoteTabs.isEmpty()) {
                // No remote config, use internal tabs list
                FavoriteEntity favoritesEntity = new FavoriteEntity(new String[] {"FAVORITES"},
                        radiosAndPodcasts,
                        context.getString(R.string.TRANS_HOME_HEADER_FAVORITES));

                FavoriteEntity recentsEntity = new FavoriteEntity(new String[] {"RECENTS"},
                        radiosAndPodcasts,
                        context.getString(R.string.TRANS_HOME_HEADER_RECENTS));

                FavoriteEntity nearMeEntity = new FavoriteEntity(new String[] {"NEAR_ME"},
                        radiosAndPodcasts,
                        context.getString(R.string.TRANS_HOME_HEADER_NEAR_ME));

                FavoriteEntity localTopsEntity = new FavoriteEntity(new String[] {"COUNTRY_TOP"},
                        radiosAndPodcasts,
                        context.getString(R.string.TRANS_HOME_HEADER_TOP));

                List<FavoriteEntity> list = new ArrayList<>();

                list.add(favoritesEntity);
                list.add(recentsEntity);

                if (!forcePodcast) {
                    list.add(nearMeEntity);
                }

                list.add(localTopsEntity);

                result = new FavoriteEntity[list.size()];
                result = list.toArray(result);
            } else {
                DaoSession daoSession = MyApplication.getInstance().getDaoSession();

                List<FavoriteEntity> list = new ArrayList<>();
                for (APIResponse.HomeTab tab : remoteTabs) {
                    // The near-me tab is dropped from remote tabs under the same condition that
                    // drops it from the built-in list.
                    if (forcePodcast && "NEAR_ME".equals(tab.mKey)) {
                        continue;
                    }

                    List<UserSelectable> items = new ArrayList<>();
                    if (tab.mTabItems != null) {
                        // ord only advances for items that are actually added, so positions stay
                        // dense: entries of missing station, found station, podcast give the
                        // station ord 0 and the podcast position 1.
                        int ord = 0;
                        for (APIResponse.HomeTabItem tabItem : tab.mTabItems) {
                            if (tabItem.mRadioId != null) {
                                // Remote station entries carry only an id, so the station must
                                // already exist in the local database; unknown ids are skipped
                                // without using up a position.
                                Radio station = Radio.get(daoSession, tabItem.mRadioId);
                                if (station != null) {
                                    station.setOrd((long) ord++);
                                    items.add(station);
                                }
                            } else if (tabItem.mPodcast != null) {
                                // Podcasts arrive whole in the response and are used as given,
                                // with only their position overwritten.
                                Podcast podcast = tabItem.mPodcast;
                                podcast.setPosition(ord++);
                                items.add(tabItem.mPodcast);
                            }
                        }
                    }

                    // A tab whose remote entries all failed to resolve is skipped, but a tab with
                    // a null or empty entry list is kept with an empty item list.
                    if (tab.mTabItems != null && !tab.mTabItems.isEmpty() && items.isEmpty()) {
                        continue;
                    }

                    FavoriteEntity favoritesEntity = new FavoriteEntity(new String[]{tab.mKey},
                            radiosAndPodcasts,
                            tab.mName);

                    // Remote tabs get their items set explicitly, even an empty list; the built-in
                    // tabs above are created without any.
                    favoritesEntity.setItems(items);

                    list.add(favoritesEntity);
                }

                result = new FavoriteEntity[list.size()];
                result = list.toArray(result);
            }

            return new FavoriteTabsEntity(result);
        }
    }
}
