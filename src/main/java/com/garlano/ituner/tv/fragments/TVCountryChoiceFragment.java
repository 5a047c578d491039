/*
 * Offers every stored country as a guided-step choice. When one is picked, it saves that country's
 * code as the default, broadcasts the change and closes the activity. The broadcast is what makes
 * the browse screen reload its rows with the new filter.
 */
package com.garlano.ituner.tv.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.support.v17.leanback.widget.GuidanceStylist;
import android.support.v17.leanback.widget.GuidedAction;
import android.support.v4.content.ContextCompat;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.util.List;

public class TVCountryChoiceFragment extends GuidedStepFragment {

    public static TVCountryChoiceFragment newInstance() {
        return new TVCountryChoiceFragment();
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        List<Country> countries = Country.getAll(MyApplication.getInstance().getDaoSession());

        if (countries != null) {
            for (Country country : countries) {
                // Each action's id is the country's database id, which onGuidedActionClicked uses
                // to look the country back up.
                GuidedAction action = new GuidedAction.Builder(getActivity())
                    .id(country.getId())
                    .title(country.getTitle(getActivity()))
                    .build();

                actions.add(action);
            }
        }
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = getString(R.string.TRANS_PREF_DEFAULT_COUNTRY);
        String breadcrumb = "The default country will be used to filter the presented content";
        Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.mytuner_vec_tv_icon_pref_country);

        return new GuidanceStylist.Guidance(title, breadcrumb, null, icon);
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        super.onGuidedActionClicked(action);

        Country country = Country.getById(MyApplication.getInstance().getDaoSession(), action.getId());
        // If the id no longer matches a stored country, a fixed fallback code is saved instead.
        // The event is sent before the activity finishes.
        Preferences.setDefaultCountryCode(country != null ? country.getCode() : "us");
        EventsHelper.sendEvent(getActivity(), "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED");

        getActivity().finish();
    }
}
