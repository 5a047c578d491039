/*
 * Lists the podcasts available in the country held in the entity's filters, fetched online through
 * API.getPodcasts using that country's code. The country id is read from mFilters under the
 * Country key and resolved through the application's DaoSession, both when loading items and when
 * building the title. Items are shown in a NavigationListFragment with the icon-and-text row
 * layout, and this level can be refreshed but not filtered.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;

import java.util.List;

public class PodcastEntity extends NavigationEntity<Podcast> {

    //region Finals
    private static final long serialVersionUID = -4103594373557002405L;
    //endregion

    //region Takeover and Inheritance
    @Override
    public List<Podcast> getEntityItems(final Context context, final Bundle arguments) {
        List<Podcast> podcasts = null;

        DaoSession daoSession = MyApplication.getInstance().getDaoSession();

        Country country = null;

        // Without a country filter, or when the id matches no stored country, no request is made
        // and the method returns null rather than an empty list.
        Long countryId = mFilters.get(Country.class);
        if (countryId != null) {
            country = Country.getById(daoSession, countryId);
        }

        if (country != null) {
            podcasts = API.getPodcasts(country.getCode());
        }

        return podcasts;
    }

    @Override
    public Fragment getFragment() {
        return NavigationListFragment.newInstance(PodcastEntity.this);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_icon_and_text;
    }

    @Override
    public String getTitle(final Context context) {

        if (context == null) {
            return "";
        }

        String title = "";

        Country country = null;

        Long countryId = mFilters.get(Country.class);
        if (countryId != null) {
            country = Country.getById(MyApplication.getInstance().getDaoSession(), countryId);
        }


        // When the country can't be resolved, the header is formatted with an empty name.
        title = context.getString(R.string.TRANS_HEADER_TITLE_PODCASTS, country != null ? country.getName() : "");

        return title;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }
    //endregion
}
