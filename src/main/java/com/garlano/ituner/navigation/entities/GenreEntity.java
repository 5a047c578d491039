/*
 * Lists genres and narrows them to those with radios in one country when a Country filter is
 * present. It also titles the screen with that country's name. The screen uses a
 * NavigationListFragment with text-only rows and reports itself as filterable but not refreshable.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Genre;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

public class GenreEntity extends NavigationEntity<Genre> {
    private static final long serialVersionUID = 7097680222622133478L;

    public GenreEntity() {
        super();
    }

    public GenreEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        super(nextEntity);
    }

    @Override
    public List<Genre> getEntityItems(Context context, Bundle savedInstanceState) {
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        // The Country id arrives through setFilters from the previous screen; without it every
        // genre is returned, not only those having radios.
        Long countryId = mFilters.get(Country.class);

        if (countryId != null) {
            return Genre.getAllWithRadiosForCountry(daoSession, countryId);
        } else {
            return Genre.getAll(daoSession);
        }
    }

    @Override
    public Fragment getFragment() {
        return NavigationListFragment.newInstance(this);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_text_only;
    }

    @Override
    public String getTitle(Context context) {
        String title;
        if (context == null) {
            title = "";
        } else {
            // A missing filter and an unknown id both pass an empty name to the title format, so
            // the header still formats rather than failing.
            Long countryId = mFilters.get(Country.class);
            Country country = countryId != null
                    ? Country.getById(MyApplication.getInstance().getDaoSession(), countryId)
                    : null;
            title = context.getString(R.string.TRANS_HEADER_TITLE_STATIONS_GENRE,
                    country != null ? country.getName() : "");
        }

        return title;
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }
}
