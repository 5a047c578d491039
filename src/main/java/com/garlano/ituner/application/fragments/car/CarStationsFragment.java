/*
 * Gives the inherited grid screen, when attached, a favorites-style entity listing popular radios
 * of the default country under the top header title.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.Context;

import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;

/**
 * Car stations tab: the top radios of the default country.
 */
public class CarStationsFragment extends CarGridPagerFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // One list type paired with one item type, radios only; getString works here because the
        // fragment is already attached.
        mEntity = new FavoriteEntity(new String[] { FavoriteEntity.TYPE_POPULAR }, new int[] { UserSelectedEntity.TYPE_RADIO },
                getString(R.string.TRANS_HOME_HEADER_TOP));
        mEntity.setFilters(null, Preferences.getDefaultCountry());
    }
}
