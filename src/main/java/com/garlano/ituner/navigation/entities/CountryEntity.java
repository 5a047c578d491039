/*
 * Navigation entity listing every country from the database. Two constructor-set flags control
 * whether the list can be filtered and whether the user's default country is placed at the head of
 * it. The constructors without flags use filterable = true and default-on-top = false, and the
 * constructors without a next entity pass null to the superclass.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

public class CountryEntity  extends NavigationEntity<Country>{

	private static final long serialVersionUID = 7992335695917580353L;
	
	private final boolean mIsFilterable;
	/**
	 * When true, `getEntityItems` inserts the preferred default country at index 0.
	 */
	private final boolean mDefaultOnTop; 
	 
	
	public CountryEntity() {
		super(null);
		mIsFilterable = true;
		mDefaultOnTop = false;
		
	}
	
	public CountryEntity(
			NavigationEntity<? extends NavigationEntityItem> nextEntity) {
		super(nextEntity);
		mIsFilterable = true;
		mDefaultOnTop = false;
		
	}
	
	public CountryEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity, boolean filterable, boolean defaultOnTop) {
		super(nextEntity);
		mIsFilterable = filterable;
		mDefaultOnTop = defaultOnTop;
	}
	
	public CountryEntity(boolean filterable, boolean defaultOnTop) {
		super(null);
		mIsFilterable = filterable;
		mDefaultOnTop = defaultOnTop;
	}
	
	/**
	 * The default country is added in front without being removed from its usual position. So [FR,
	 * DE, PT] with default PT becomes [PT, FR, DE, PT]. A null list from `Country.getAll` is
	 * returned as is.
	 */
	@Override
	public List<Country> getEntityItems(Context context, Bundle args) {
		DaoSession daoSession = MyApplication.getInstance().getDaoSession();
		List<Country> items = Country.getAll(daoSession);
		
		// Add the selected country first, if necessary
		Country selected = Preferences.getDefaultCountry();
		if (items != null && mDefaultOnTop && selected != null) {
			items.add(0, selected);
		}
		
		return items;
	}

	@Override
	public Fragment getFragment() {
		return NavigationListFragment.newInstance(this);
	}
	
	@Override
	public int getItemLayoutId() {
		return R.layout.row_icon_and_text;
	}
	
	@Override
	public String getTitle(Context context) {
		return context != null? context.getString(R.string.TRANS_MENU_ROW_STATIONS_COUNTRY) : "";
	}

	@Override
	public boolean isRefreshable() {
		return false;
	}

	@Override
	public boolean isFilterable() {
		return mIsFilterable;
	}

}
