/*
 * Navigation entity listing cities from the database through the application's `DaoSession`. Which
 * cities appear depends on the next entity in the chain and on an optional `Country` filter in
 * `mFilters`. The same filter supplies the country name embedded in the title.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.City;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

public class CityEntity extends NavigationEntity<City> {

    private static final long serialVersionUID = 5138714529380080637L;

    public CityEntity() {
        super();
    }

    public CityEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        super(nextEntity);
    }

    /**
     * When the next step shows radios, only cities that have radios are listed, limited to the
     * filtered country when a `Country` id is set. For any other next entity, every city is
     * returned and the country filter is ignored.
     */
    @Override
    public List<City> getEntityItems(Context context, Bundle args) {
        Long countryId = mFilters.get(Country.class);
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        if (mNextEntity instanceof RadioEntity) {
            return countryId == null ? City.getAllWithRadios(daoSession) : City.getAllWithRadiosForCountry(daoSession, countryId);
        } else {
            return City.getAll(daoSession);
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

    /**
     * With no filter, or an id that `Country.getById` does not resolve, an empty name is inserted
     * into the localized title.
     */
    @Override
    public String getTitle(Context context) {

        if (context == null) {
            return "";
        }

        // Get the filtered country, if any
        Long countryId = mFilters.get(Country.class);
        Country country = null;
        if (countryId != null) {
            DaoSession daoSession = MyApplication.getInstance().getDaoSession();
            country = Country.getById(daoSession, countryId);
        }

        // Return the localized string with the country name
        return context.getString(R.string.TRANS_HEADER_TITLE_STATIONS_CITIES, country != null ? country.getName() : "");

    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

}
