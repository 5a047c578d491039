/*
 * Lists radio stations for one navigation level. The query is chosen from the country, state, city
 * and genre filters, an optional result limit passed in the arguments Bundle, and whether the
 * entity was built for proximity search. In proximity mode, stations come from Radio.getClosest
 * around the location reported by MytunerLocationManager; a missing location instead raises a
 * dialog that points to the system location settings. The title follows the same filters with its
 * own precedence, and only proximity lists report themselves as refreshable.
 */
package com.garlano.ituner.navigation.entities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.City;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Genre;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.State;

import java.util.List;
import java.util.Locale;

public class RadioEntity extends NavigationEntity<Radio> {

  //region Finals
  private static final long serialVersionUID = 2975531977742575719L;
  //endregion

  //region Constants
  public static final String BUNDLE_LIMIT_ARG = "ResultLimit";
  //endregion

  //region Fields
  private boolean mProximitySearch = false;
  //endregion

  //region Constructor
  public RadioEntity() {
  }

  public RadioEntity(final NavigationEntity<? extends NavigationEntityItem> previousEntity) {
    super(previousEntity);
  }

  /**
   * This is the only constructor that sets proximity mode. Proximity mode switches item loading to
   * nearest-station search and fixes the title to the near-me string.
   */
  public RadioEntity(final boolean proximitySearch) {
    mProximitySearch = proximitySearch;
  }
  //endregion

  //region Private methods
  private void showNoLocationDialog(final Context context) {
    // The dialog is offered only from an Activity context, only off TV, and only when some
    // activity can handle the location-settings intent. Otherwise nothing is shown and the caller
    // simply receives no stations.
    if (context != null && context instanceof Activity && !MyApplication.getInstance().isTV()) {

      final Activity activity = (Activity) context;

      final Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
      List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
      if (list.size() > 0) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle("Location disabled?");
        builder.setMessage("Could not get your location. Please make sure the locations services are enabled.");
        builder.setNegativeButton("Go back", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        });
        builder.setPositiveButton("Location Settings", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            activity.startActivity(intent);
            dialog.dismiss();
          }
        });

        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise. The screen is backed out of first, then the non-cancelable dialog forces a
        // choice between going back and opening the settings.
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            activity.onBackPressed();
            builder.show();
          }
        });
      }
    }
  }
  //endregion

  //region Takeover and Inheritance
  @Override
  public List<Radio> getEntityItems(final Context context, final Bundle arguments) {
    List<Radio> radios = null;

    Long countryId = mFilters.get(Country.class);
    Long stateId = mFilters.get(State.class);
    Long cityId = mFilters.get(City.class);
    Long genreId = mFilters.get(Genre.class);

    // The value -1 marks "no limit"; Bundle.getInt returns it when the BUNDLE_LIMIT_ARG key is
    // missing.
    int extraResultLimit = -1;
    if(arguments != null) {
      extraResultLimit = arguments.getInt(BUNDLE_LIMIT_ARG, -1);
    }

    DaoSession daoSession = MyApplication.getInstance().getDaoSession();

    if (mProximitySearch) {
      Double latitude = MytunerLocationManager.getLatitude();
      Double longitude = MytunerLocationManager.getLongitude();
      if (latitude != null && longitude != null) {
        // For example, a limit of 50 fetches the 50 closest stations, and no limit fetches 300.
        final int closestCount = extraResultLimit != -1 ? extraResultLimit : 300;
        radios = Radio.getClosest(daoSession, latitude, longitude, closestCount);
      }
      else {
        showNoLocationDialog(context);
      }
    }
    else {
      // With a limit, only state, then country, then the global top are considered, and the genre
      // and city filters are ignored. For example, limit 10 with country and genre filters goes to
      // getTopForCountry. Without a limit, the order is genre within country, genre, city, state,
      // country, then every station.
      if (extraResultLimit != -1 && stateId != null) {
        radios = Radio.getAllForState(daoSession, stateId, extraResultLimit);
      }
      else if(extraResultLimit != -1 && countryId != null) {
        radios = Radio.getTopForCountry(daoSession, countryId, extraResultLimit);
      }
      else if(extraResultLimit != -1) {
        radios = Radio.getTop(daoSession, extraResultLimit);
      }
      else if (genreId != null && countryId != null) {
        radios = Radio.getAllForGenreInCountry(daoSession, countryId, genreId);
      }
      else if (genreId != null) {
        radios = Radio.getAllForGenre(daoSession, genreId);
      }
      else if (cityId != null) {
        radios = Radio.getAllForCity(daoSession, cityId);
      }
      else if (stateId != null) {
        radios = Radio.getAllForState(daoSession, stateId);
      }
      else if(countryId != null) {
        radios = Radio.getAllForCountry(daoSession, countryId);
      }
      else {
        radios = Radio.getAll(daoSession);
      }
    }

    return radios;
  }

  @Override
  public Fragment getFragment() {
    return NavigationListFragment.newInstance(RadioEntity.this);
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

    DaoSession daoSession = MyApplication.getInstance().getDaoSession();

    Genre genre = null;
    Country country = null;
    State state = null;
    City city = null;

    Long genreId = mFilters.get(Genre.class);
    if (genreId != null) {
      genre = Genre.get(daoSession, genreId);
    }

    Long stateId = mFilters.get(State.class);
    if (stateId != null) {
      state = State.get(daoSession, stateId);
    }

    Long countryId = mFilters.get(Country.class);
    if (countryId != null) {
      country = Country.getById(daoSession, countryId);
    }

    Long cityId = mFilters.get(City.class);
    if (cityId != null) {
      city = City.get(daoSession, cityId);
    }

    // Precedence is near me, then genre (with a country suffix), city, state, and country; with
    // none of these the title stays empty. A country alone uses the generic top-stations string,
    // without the country name.
    if (mProximitySearch) {
      title = context.getString(R.string.TRANS_MENU_ROW_STATIONS_NEAR_ME);
    }
    else if (genre != null) {
      // The format already puts a space before the " - " suffix, so genre Jazz with country France
      // yields "Jazz  - France", and genre alone yields "Jazz " with a trailing space.
      title = String.format(Locale.US, "%s %s", genre.getName(), (country != null ? " - " + country.getName() : ""));
    }
    else if (city != null) {
      title = context.getString(R.string.TRANS_HEADER_TITLE_STATIONS_CITY, city.getName());
    }
    else if (state != null) {
      title = context.getString(R.string.TRANS_HEADER_TITLE_STATIONS_STATE, state.getName());
    }
    else if (country != null) {
      title = context.getString(R.string.TRANS_HEADER_TITLE_STATIONS_TOP);
    }

    return title;
  }

  @Override
  public boolean isFilterable() {
    return false;
  }

  public boolean isProximitySearch() {
    return mProximitySearch;
  }

  @Override
  public boolean isRefreshable() {
    return isProximitySearch();
  }
  //endregion
}
