package com.garlano.ituner.application.fragments.car;

import android.content.Context;

import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.itunerlib.R;

public class CarFavoriteFragment extends CarGridPagerFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        String[] titles = { "FAVORITES" };
        int[] pluralUpTo = new int[] { 0, 1 };
        // Rebuilt on every attach, with the header taken from the localized favorites string.
        mEntity = new FavoriteEntity(titles, pluralUpTo, getString(R.string.TRANS_HOME_HEADER_FAVORITES));
    }

}
