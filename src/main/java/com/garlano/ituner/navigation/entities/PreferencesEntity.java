/*
 * Describes the settings destination for the navigation code: no items, no row layout, no
 * filtering or refreshing, a fixed title, and a fragment that hosts the preferences.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.application.fragments.navigation.PreferencesWrapperFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.Collections;
import java.util.List;

/**
 * The settings screen: it has no list, its fragment hosts the preferences.
 */
public class PreferencesEntity extends NavigationEntity<NavigationEntityItem> {
    /**
     * Fixed value for Java serialization; changing it makes earlier serialized forms unreadable.
     */
    private static final long serialVersionUID = -3318735029153360146L;

    @Override
    public List<NavigationEntityItem> getEntityItems(Context context, Bundle savedInstanceState) {
        // Always empty, so a loader run for this entity has nothing to list.
        return Collections.emptyList();
    }

    @Override
    public Fragment getFragment() {
        // A new wrapper on each call; the settings appear inside it instead of a list.
        return PreferencesWrapperFragment.newInstance();
    }

    @Override
    public int getItemLayoutId() {
        // No row layout, since no rows are shown.
        return 0;
    }

    @Override
    public String getTitle(Context context) {
        // Empty when no context is given.
        return context != null ? context.getString(R.string.TRANS_DRAWER_ROW_PREFERENCES) : "";
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }
}
