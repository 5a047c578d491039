/*
 * Builds the stations menu, in which each MenuEntityItem pairs a key, a label and an icon name
 * with the NavigationEntity opened when the item is chosen. That entity is a RadioEntity, a genre,
 * city or state picker chained to a RadioEntity, or a country picker chained to another menu.
 * mMenuItems is cleared and rebuilt on every getEntityItems call, so it follows the current
 * country filter, the database contents and the device location before the superclass returns it.
 * Three flags set at construction decide which optional entries appear.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.City;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.State;

import java.util.List;

public class RadiosMenuEntity extends MenuEntity {

  //region Finals
  private static final long serialVersionUID = 7893808670948872764L;
  //endregion

  //region Fields
  private boolean mSearchByCountry = true;
  /**
   * This flag enables the country-wide most-popular entry, which opens a new RadioEntity.
   */
  private boolean mShowTopStations = true;
  /**
   * This flag enables the top-stations entry for the state around the user. That entry also needs
   * a country that uses states and a known location.
   */
  private boolean mShowStateTopStations = true;
  //endregion

  //region Constructor
  public RadiosMenuEntity() {
    mSearchByCountry = true;
  }

  public RadiosMenuEntity(final NavigationEntity<? extends NavigationEntityItem> previousEntity) {
    mSearchByCountry = true;
    mShowStateTopStations = true;
  }

  public RadiosMenuEntity(final NavigationEntity<? extends NavigationEntityItem> previousEntity, final boolean searchByCountry, final boolean showTopStations,
                          final boolean showStateTopStations) {
    super(previousEntity);
    mSearchByCountry = searchByCountry;
    mShowTopStations = showTopStations;
    mShowStateTopStations = showStateTopStations;
  }

  public RadiosMenuEntity(final boolean searchByCountry, final boolean showTopStations, final boolean showStateTopStations) {
    mSearchByCountry = searchByCountry;
    mShowTopStations = showTopStations;
    mShowStateTopStations = showStateTopStations;
  }
  //endregion

  //region Private methods
  private void setupMenuItems(final Context context) {
    // Clearing first keeps repeated loads from duplicating entries. Items are then appended in a
    // fixed order: top, state top, genre, country, city, state, near me.
    mMenuItems.clear();

    NavigationEntity navigationEntity;

    Country country = null;

    DaoSession daoSession = MyApplication.getInstance().getDaoSession();

    Long countryId = mFilters.get(Country.class);
    if (countryId != null) {
      country = Country.getById(daoSession, countryId);
    }

    if (mShowTopStations) { // If it's top station to show...
      navigationEntity = new RadioEntity();
      mMenuItems.add(
          new MenuEntityItem("MOST_POPULAR", context.getString(R.string.TRANS_MENU_ROW_STATIONS_TOP), "mytuner_vec_tv_icon_tops_complete", RadiosMenuEntity.this,
              navigationEntity));
    }

    Double latitude = MytunerLocationManager.getLatitude();
    Double longitude = MytunerLocationManager.getLongitude();
    // countryId is non-null whenever country is, which the longValue comparison below relies on.
    if (mShowStateTopStations && country != null && country.getUseStates() && latitude != null && longitude != null) { // If it's state top station to show...
      City city = City.getClosest(daoSession, latitude, longitude);
      State state = null;
      if (city != null) {
        state = State.get(daoSession, city.getState());
      }
      // The state comes from the closest city and must belong to the filtered country, so a user
      // located in another country's city gets no state entry.
      if (state != null && state.getCountry() == countryId.longValue()) {
        navigationEntity = new RadioEntity();
        navigationEntity.setFilters(null, state);
        mMenuItems.add(
            new MenuEntityItem("MOST_POPULAR_STATE", context.getString(R.string.TRANS_MENU_ROW_STATIONS_TOP) + " - " + state.getName(), "mytuner_vec_tv_icon_tops_complete",
                RadiosMenuEntity.this, navigationEntity));
      }
    }

    // The genre picker is offered only when Country.hasGenresWithRadios reports true for the
    // filtered country; the city picker below works the same way with hasCitiesWithRadios.
    if (countryId != null && Country.hasGenresWithRadios(daoSession, countryId)) {
      navigationEntity = new GenreEntity();
      navigationEntity.setNextEntity(new RadioEntity());
      mMenuItems.add(new MenuEntityItem("SEARCH_BY_GENRE", context.getString(R.string.TRANS_MENU_ROW_STATIONS_GENRE), "mytuner_vec_tv_icon_genre_complete",
          RadiosMenuEntity.this, navigationEntity));
    }

    // mSearchByCountry controls both this entry and the near-me entry at the end.
    if (mSearchByCountry) { // If it's country to show...
      navigationEntity = new CountryEntity();
      // The country picker leads to a menu without its own country and near-me entries, so
      // choosing a country can't nest another country search; both top entries stay on.
      navigationEntity.setNextEntity(new RadiosMenuEntity(false, true, true));
      mMenuItems.add(new MenuEntityItem("SEARCH_BY_COUNTRY", context.getString(R.string.TRANS_MENU_ROW_STATIONS_COUNTRY), "mytuner_vec_tv_icon_country_complete",
          RadiosMenuEntity.this, navigationEntity));
    }

    if (countryId != null && Country.hasCitiesWithRadios(daoSession, countryId)) {
      navigationEntity = new CityEntity();
      navigationEntity.setNextEntity(new RadioEntity());
      mMenuItems.add(new MenuEntityItem("SEARCH_BY_CITY", context.getString(R.string.TRANS_MENU_ROW_STATIONS_CITY), "mytuner_vec_tv_icon_city_complete",
          RadiosMenuEntity.this, navigationEntity));
    }

    if (country != null && country.getUseStates()) {
      navigationEntity = new StateEntity();
      navigationEntity.setNextEntity(new RadioEntity());
      mMenuItems.add(new MenuEntityItem("SEARCH_BY_STATE", context.getString(R.string.TRANS_MENU_ROW_STATIONS_STATE), "mytuner_vec_tv_icon_state_complete",
          RadiosMenuEntity.this, navigationEntity));
    }

    if (mSearchByCountry) {
      navigationEntity = new RadioEntity(true); // Proximity search
      mMenuItems.add(new MenuEntityItem("SEARCH_NEAR_ME", context.getString(R.string.TRANS_MENU_ROW_STATIONS_NEAR_ME), "mytuner_vec_tv_icon_near_me_complete",
          RadiosMenuEntity.this, navigationEntity));
    }
  }
  //endregion

  //region Takeover and Inheritance
  @Override
  public List<MenuEntityItem> getEntityItems(final Context context, final Bundle arguments) {
    // Rebuilding here, before the superclass reads mMenuItems, keeps the menu in step with the
    // filters and the location.
    setupMenuItems(context);
    return super.getEntityItems(context, arguments);
  }

  @Override
  public Fragment getFragment() {
    return NavigationListFragment.newInstance(RadiosMenuEntity.this);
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

    Country country = null;

    Long countryId = mFilters.get(Country.class);
    if (countryId != null) {
      country = Country.getById(MyApplication.getInstance().getDaoSession(), countryId);
    }

    // When no country is resolved, the header is formatted with an empty name.
    return context.getString(R.string.TRANS_HEADER_TITLE_STATIONS, country != null ? country.getName() : "");
  }

  @Override
  public boolean isFilterable() {
    return false;
  }

  @Override
  public boolean isRefreshable() {
    return false;
  }
  //endregion
}
