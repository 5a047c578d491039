/*
 * Returns the lists from RadioList.getAllWithRadios on the application's DaoSession, ignoring
 * filters, context and arguments. Like the radio list detail level, it has a null fragment, a
 * layout id of 0 and a null title, and it is neither filterable nor refreshable.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.mytuner.dataprovider.db.objects.RadioList;

import java.util.List;

public class RadioListEntity extends NavigationEntity<RadioList> {

  //region Takeover and Inheritance
  @Override
  public List<RadioList> getEntityItems(final Context context, final Bundle arguments) {
    return RadioList.getAllWithRadios(MyApplication.getInstance().getDaoSession());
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
