/*
 * Shows recently played entries in the car grid pager: onAttach builds a FavoriteEntity over the
 * "RECENTS" container with an empty-list message, and onStart reloads it.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.Context;

import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.itunerlib.R;

public class CarRecentFragment extends CarGridPagerFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        String [] containerSlugs = new String [] { "RECENTS" };
        int [] searchFlags = new int [] { 0, 1 };
        mEntity = new FavoriteEntity(containerSlugs, searchFlags, getString(R.string.TRANS_HOME_EMPTY_RECENTS));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloading on every start picks up entries added while the fragment was stopped.
        restartLoader();
    }
}
