/*
 * Runs a station search for the text held in mSearchString. The text is cleaned and sent to the
 * online API with the app codename, the default country code and the current locale. Only when
 * that returns nothing is it matched against radios of the user's default country in the local
 * database. setSearchString is how typed text reaches the entity, and close reports the finished
 * search to analytics and badges.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Radio;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SearchEntity extends NavigationEntity<NavigationEntityItem> {

  //region Finals
  private static final String STOPWORDS_REGEX = "radio|FM|AM|unknown|DAB|kbps|MHz|rádio|无线电|radyo|Радио|Радіо|ラジオ|라디오|rádió|रेडियो|Útvarp|Rozhlas|راديو|电台|電台";

  private static final long serialVersionUID = 2102852115250329063L;
  //endregion

  //region Fields
  private String mSearchString = "";
  /**
   * mTyping starts true; setSearchString clears it when the new text is shorter than the current
   * text and sets it again otherwise.
   */
  private boolean mTyping = true;
  //endregion

  //region Constructor
  public SearchEntity() {
    this("");
  }

  public SearchEntity(final NavigationEntity<? extends NavigationEntityItem> previousEntity) {
    this(previousEntity, "");
  }

  public SearchEntity(final NavigationEntity<? extends NavigationEntityItem> previousEntity, final String searchString) {
    super(previousEntity);
    mSearchString = searchString;
  }

  public SearchEntity(final String searchString) {
    mSearchString = searchString;
  }
  //endregion

  //region Public methods
  public void close() {
    // The goal and badge are recorded on every close, even for an empty search. Only the search
    // event needs more than two characters, so "fm" is not reported.
    AnalyticsManager.getInstance().reportGoalReached("USED_SEARCH", 9, R.string.pref_key_goal_used_search);
    BadgesHelpers.setTaskCompleted(R.string.badge_search);

    if (mSearchString != null && mSearchString.length() > 2) { // Minimum chars for search to be valid
      AnalyticsManager.getInstance().reportEvent("SEARCHED", "GENERAL", mSearchString, 0L);
    }
  }
  //endregion

  //region Takeover and Inheritance
  @Override
  public List<NavigationEntityItem> getEntityItems(final Context context, final Bundle arguments) {
    // The LinkedHashSet drops items equal to one already added while keeping the API's order. The
    // method always returns a new list, which is empty when there is no context or text.
    Set<NavigationEntityItem> items = new LinkedHashSet<>();

    if (context != null && mSearchString != null && !mSearchString.isEmpty()) {
      String search = mSearchString;

      // STOPWORDS_REGEX matches case-sensitively and without word boundaries, so each listed term
      // is removed even inside longer words: "radios" becomes "s". For example, "jazz radio FM"
      // becomes "jazz  " here and "jazz " once spaces are collapsed; the result is not trimmed.
      search = search.replaceAll(STOPWORDS_REGEX, "");

      // Parse doubled spaces
      search = search.replaceAll("\\s+", " ");

      DaoSession daoSession = MyApplication.getInstance().getDaoSession();

      String code = Preferences.getDefaultCountryCode();

      List<NavigationEntityItem> resultsOnline = API.search(
          daoSession, search,
          AppSettingsManager.getInstance().getAppCodename(), // App code name
          code, // Default country code
          context.getResources().getConfiguration().locale.toString()
      );

      if (resultsOnline != null) {
        items.addAll(resultsOnline);
      }

      if(items.isEmpty()) { // If we have online results, display only those
        List<Radio> resultsDB = null;
        // The local fallback needs a default country; without one the search yields no items.
        Country defaultCountry = Preferences.getDefaultCountry();
        if(defaultCountry != null) {
          resultsDB = Radio.searchForString(daoSession, search, defaultCountry.getId()); // Only get the radios from the current user's country
        }
        if(resultsDB != null) {
          items.addAll(resultsDB);
        }
      }
    }

    return new ArrayList<>(items);
  }

  @Override
  public Fragment getFragment() {
    return NavigationListFragment.newInstance(SearchEntity.this);
  }

  @Override
  public int getItemLayoutId() {
    return R.layout.row_icon_and_text;
  }

  @Override
  public String getTitle(final Context context) {
    // Unlike the other levels, the title here has no null check on context before calling
    // getString.
    return context.getString(R.string.TRANS_DRAWER_ROW_SEARCH);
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

  //region Getter and Setter
  public void setSearchString(final String searchString) {
    // The raw new text is compared with the stored, already trimmed text, and then the trimmed
    // version is stored. For example, going from "abc" to "ab" clears mTyping.
    if (searchString.length() < mSearchString.length()) {
      if (mTyping) {
        mTyping = false;
      }
    }
    else {
      mTyping = true;
    }

    mSearchString = searchString.trim();
  }
  //endregion
}
