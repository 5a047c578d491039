/*
 * Sets up the car grid pager to show favorites; on attach it builds a FavoriteEntity from a single
 * favorites list order, covering radio and podcast selections and titled with the favorites
 * header.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.Context;

import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;

public class CarFavoriteFragment extends CarGridPagerFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        String[] listOrder = { "FAVORITES" };
        int[] selectionTypes = new int[] { UserSelectedEntity.TYPE_RADIO, UserSelectedEntity.TYPE_PODCAST };
        mEntity = new FavoriteEntity(listOrder, selectionTypes, getString(R.string.TRANS_HOME_HEADER_FAVORITES));
    }

}
