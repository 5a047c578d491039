/*
 * Supplies the list of states for one step of the navigation chain, shows it in a plain text list
 * fragment, and builds that screen's title from the country filter. getEntityItems chooses its
 * database query by looking at the next step. When the next step is a radio list, only states that
 * have radios are returned, narrowed to the filtered country when one is set. Otherwise every
 * state is returned. getTitle reads the same country filter and puts the country's name into the
 * translated header, using an empty name when no country can be found.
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
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.State;

import java.util.List;

public class StateEntity extends NavigationEntity<State> {

	private static final long serialVersionUID = 5138714529380080637L;

	public StateEntity() {
		super();
	}

	public StateEntity(NavigationEntity<? extends NavigationEntityItem> previousEntity){
		super(previousEntity);
	}

	@Override
	public List<State> getEntityItems(Context context, Bundle args) {
		// mFilters is keyed by entity class, so this holds the chosen country's id, or null when
		// no country has been picked further up the chain.
		Long countryFilter = mFilters.get(Country.class);
		DaoSession daoSession = MyApplication.getInstance().getDaoSession();
		// Three cases: the next step is a RadioEntity and a country is set, giving states with
		// radios in that country; a RadioEntity with no country, giving states with radios
		// anywhere; or any other next step, giving all states.
		return mNextEntity instanceof RadioEntity ?
				(countryFilter != null ? State.getAllWithRadiosForCountry(daoSession, countryFilter) : State.getAllWithRadios(daoSession)) :
				State.getAll(daoSession);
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
		String title = "";

		// With a null context no string resource can be read, so the title stays empty.
		if(context != null) {
			Long countryId = mFilters.get(Country.class);
			// An unknown or missing country id gives a null country, and the header is then
			// formatted with an empty name.
			Country country = countryId != null ? Country.getById(MyApplication.getInstance().getDaoSession(), countryId): null;
			title = context.getString(R.string.TRANS_HEADER_TITLE_STATIONS_STATE, country != null ? country.getName(): "");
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
