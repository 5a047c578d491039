/*
 * Gives the inherited grid screen, when attached, a podcast entity narrowed to the default
 * country.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.Context;

import com.garlano.ituner.navigation.entities.PodcastEntity;
import com.garlano.ituner.preference.Preferences;

/**
 * Car podcasts tab: the podcasts of the default country.
 */
public class CarPodcastFragment extends CarGridPagerFragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The first filter is left null, so the default country is the only filter given.
        mEntity = new PodcastEntity();
        mEntity.setFilters(null, Preferences.getDefaultCountry());
    }
}
