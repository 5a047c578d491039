/*
 * Supplies the radios that belong to the radio list whose id is stored in the filters under the
 * RadioList key, read through the DaoSession; without that filter it returns null. It provides no
 * fragment (null), no row layout (0) and no title (null), and it is neither filterable nor
 * refreshable.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.RadioList;

import java.util.List;

public class RadioListDetailEntity extends NavigationEntity<Radio> {

  //region Takeover and Inheritance
  @Override
  public List<Radio> getEntityItems(final Context context, final Bundle arguments) {
    List<Radio> radios = null;

    Long radioListId = mFilters.get(RadioList.class);
    if (radioListId != null) {
      radios = Radio.getAllForRadioList(MyApplication.getInstance().getDaoSession(), radioListId);
    }

    return radios;
  }

  @Override
  public Fragment getFragment() {
    return null;
  }

  @Override
  public int getItemLayoutId() {
    return 0;
  }

  @Override
  public String getTitle(final Context context) {
    return null;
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
