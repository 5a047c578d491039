/*
 * Menu of five music chart screens for the country named by this menu's Country filter. Each row
 * holds a MusicTopsEntity of one Type, with a title already formatted with the country name. When
 * a row is tapped, MenuEntityItem copies this menu's filters, including the Country id, into that
 * entity so it fetches that country's chart. Rows are rebuilt on each getEntityItems call before
 * the superclass is asked. With no resolvable country the menu ends up empty.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

public class MusicTopsMenuEntity extends MenuEntity {
    public MusicTopsMenuEntity() {
        super();
    }

    public MusicTopsMenuEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        super(nextEntity);
    }

    private void setupMenuItems(Context context) {
        if (context != null) {
            // Clearing happens before the country check, so a missing or unknown country leaves
            // zero rows, while a null context keeps the rows from an earlier call.
            mMenuItems.clear();

            Long countryId = mFilters.get(Country.class);
            Country country = countryId != null
                    ? Country.getById(MyApplication.getInstance().getDaoSession(), countryId)
                    : null;

            // Rows are added in a fixed order: today, last year, most played, new songs, local
            // artists; each carries the screen name reported when tapped.
            if (country != null) {
                String todayTitle = context.getString(R.string.TRANS_HEADER_TITLE_TODAY,
                        country.getName());
                NavigationEntity todayEntity = new MusicTopsEntity(
                        MusicTopsEntity.Type.Today,
                        todayTitle);
                // The child entity is created with no filters; it depends on
                // MenuEntityItem.onClick copying this menu's Country filter before it is shown, or
                // it fetches nothing.
                mMenuItems.add(new MenuEntityItem("TOPS_MENU_SCREEN_TODAY", todayTitle,
                        this, todayEntity));

                String lastYearTitle = context.getString(R.string.TRANS_HEADER_TITLE_LAST_YEAR,
                        country.getName());
                NavigationEntity lastYearEntity = new MusicTopsEntity(
                        MusicTopsEntity.Type.LastYear,
                        lastYearTitle);
                mMenuItems.add(new MenuEntityItem("TOPS_MENU_LAST_YEAR", lastYearTitle,
                        this, lastYearEntity));

                String mostPlayedTitle = context.getString(R.string.TRANS_HEADER_TITLE_MOST_PLAYED,
                        country.getName());
                NavigationEntity mostPlayedEntity = new MusicTopsEntity(
                        MusicTopsEntity.Type.MostListened,
                        mostPlayedTitle);
                mMenuItems.add(new MenuEntityItem("TOPS_MENU_MOST_PLAYED", mostPlayedTitle,
                        this, mostPlayedEntity));

                String newSongsTitle = context.getString(R.string.TRANS_HEADER_TITLE_NEW_SONGS,
                        country.getName());
                NavigationEntity newSongsEntity = new MusicTopsEntity(
                        MusicTopsEntity.Type.NewSongs,
                        newSongsTitle);
                mMenuItems.add(new MenuEntityItem("TOPS_MENU_NEW_SONGS", newSongsTitle,
                        this, newSongsEntity));

                String localArtistsTitle = context.getString(R.string.TRANS_HEADER_TITLE_LOCAL,
                        country.getName());
                NavigationEntity localArtistsEntity = new MusicTopsEntity(
                        MusicTopsEntity.Type.LocalTops,
                        localArtistsTitle);
                mMenuItems.add(new MenuEntityItem("TOPS_MENU_LOCAL_ARTISTS", localArtistsTitle,
                        this, localArtistsEntity));
            }
        }
    }

    @Override
    public List<MenuEntityItem> getEntityItems(Context context, Bundle savedInstanceState) {
        setupMenuItems(context);
        return super.getEntityItems(context, savedInstanceState);
    }

    @Override
    public Fragment getFragment() {
        return NavigationListFragment.newInstance(this);
    }

    @Override
    public String getTitle(Context context) {
        String title;
        if (context == null) {
            title = "";
        } else {
            Long countryId = mFilters.get(Country.class);
            Country country = countryId != null
                    ? Country.getById(MyApplication.getInstance().getDaoSession(), countryId)
                    : null;
            // Unlike the row titles this header is not localized: a country named Italy gives
            // "Tops - Italy", and a missing country gives "Tops".
            title = country != null ? "Tops - " + country.getName() : "Tops";
        }

        return title;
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
