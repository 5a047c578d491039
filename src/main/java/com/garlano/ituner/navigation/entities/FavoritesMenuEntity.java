/*
 * Menu screen listing favorite categories, where each row opens a FavoriteEntity limited to the
 * FAVORITES tag and one group of item types. Rows are rebuilt from localized strings on every
 * getEntityItems call before the superclass is asked. The screen appears in a
 * NavigationListFragment and reports itself as neither filterable nor refreshable.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;

import java.util.List;

public class FavoritesMenuEntity extends MenuEntity {
    private static final long serialVersionUID = 7893808670948872764L;

    private boolean mSearchByCountry = true;

    public FavoritesMenuEntity() {
        super();
        mSearchByCountry = true;
    }

    public FavoritesMenuEntity(boolean searchByCountry) {
        super();
        mSearchByCountry = searchByCountry;
    }

    public FavoritesMenuEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        super(nextEntity);
        mSearchByCountry = true;
    }

    public FavoritesMenuEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity,
                               boolean searchByCountry) {
        super(nextEntity);
        mSearchByCountry = searchByCountry;
    }

    private void setupMenuItems(Context context) {
        if (context != null) {
            // Clearing first stops repeated calls from stacking duplicate rows; with a null
            // context nothing is rebuilt and rows from an earlier call stay as they were.
            mMenuItems.clear();

            String[] tags = new String[] {"FAVORITES"};
            String radiosStr = context.getString(R.string.TRANS_DRAWER_ROW_STATIONS);
            String podcastsStr = context.getString(R.string.TRANS_DRAWER_ROW_PODCASTS);
            String topsStr = context.getString(R.string.TRANS_DRAWER_ROW_TOPS);

            // Rows are added stations first, then podcasts, then tops; the first argument of each
            // row is the screen name MenuEntityItem reports when it is tapped.
            FavoriteEntity favoriteStations = new FavoriteEntity(
                    tags, new int[] {UserSelectedEntity.TYPE_RADIO}, radiosStr);
            mMenuItems.add(new MenuEntityItem("FAVORITE_STATIONS",
                    radiosStr, this, favoriteStations));

            // Music apps get two rows, stations and tops; other apps get three, with podcasts in
            // the middle.
            if (!AppSettingsManager.getInstance().isMusicApp()) {
                FavoriteEntity favoritePodcasts = new FavoriteEntity(
                        tags, new int[]{UserSelectedEntity.TYPE_PODCAST}, podcastsStr);
                mMenuItems.add(new MenuEntityItem("FAVORITE_PODCASTS",
                        podcastsStr, this, favoritePodcasts));
            }

            // The tops row asks for both music types, so regular and bundled songs share one
            // favorites list.
            FavoriteEntity favoriteTops = new FavoriteEntity(
                    tags,
                    new int[] {UserSelectedEntity.TYPE_MUSIC, UserSelectedEntity.TYPE_BUNDLED_MUSIC},
                    topsStr);
            mMenuItems.add(new MenuEntityItem("FAVORITE_SONGS", topsStr, this, favoriteTops));
        }
    }

    @Override
    public List<MenuEntityItem> getEntityItems(Context context, Bundle savedInstanceState) {
        // Rows are rebuilt on each request, before the superclass call, so they pick up the
        // current context's strings and app type.
        setupMenuItems(context);
        return super.getEntityItems(context, savedInstanceState);
    }

    @Override
    public Fragment getFragment() {
        return NavigationListFragment.newInstance(this);
    }

    @Override
    public String getTitle(Context context) {
        // A null context yields an empty title, since there is no resource lookup without one.
        return context != null ? context.getString(R.string.TRANS_HOME_HEADER_FAVORITES) : "";
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }
}
