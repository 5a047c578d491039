/*
 * Shows an onboarding page with a country list on top and a sliding panel of radios or podcasts
 * for the chosen country. The type argument picks which kind, and radios are used when it is
 * absent. onStart registers for location and default-country events and rebuilds the country list;
 * a location update first stores the closest country as the default. Clicking a country fills the
 * panel with an entity fragment filtered by that country and slides the panel in. Scrolling the
 * country list or leaving the page slides the panel off screen, and becoming visible asks the list
 * to click its first row after a short delay.
 */
package com.garlano.ituner.application.fragments.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.activities.PodcastEpisodesPopupActivity;
import com.garlano.ituner.application.fragments.NavigationListener;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.navigation.entities.CountryEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.PodcastEntity;
import com.garlano.ituner.navigation.entities.RadioEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.City;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.State;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

public class OnboardingRadiosFragment extends Fragment implements NavigationListener {

    /**
     * The panel counts as hidden whenever its translationX is above 0. It is moved between 1000
     * (off screen to the right) and 0 (shown).
     */
    private View mRadiosWrapper;
    public static final int TYPE_RADIOS = 0;
    public static final int TYPE_PODCASTS = 1;
    private static final String ARGS_TYPE = "ARGS_TYPE";

    private static final String TAG_COUNTRIES = "TAG_COUNTRIES";
    private static final String TAG_RADIOS = "TAG_RADIOS";

    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.location.LOCATION_UPDATED":
                        final Double lat = MytunerLocationManager.getLatitude();
                        final Double lng = MytunerLocationManager.getLongitude();
                        // If no country is found or its code is empty, the stored default is left
                        // as it was, but the country list is still rebuilt.
                        final Country country = Country.getClosestCountry(MyApplication.getInstance().getDaoSession(), lat, lng);
                        String countryCode  = null;
                        if(country != null){
                            countryCode = country.getCode();
                        }
                        if(countryCode != null && !countryCode.isEmpty()) {
                            Preferences.setDefaultCountryCode(countryCode);
                        }
                        showCountriesFragment();
                        break;
                    case "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED":
                        // This event is acted on only while the page is not visible to the user.
                        // In that case the list is rebuilt and the panel slides out without
                        // reopening.
                        if(!getUserVisibleHint()) {
                            showCountriesFragment();
                            hideRadios(false);
                        }
                        break;
                }
            }
        }
    };

    private int getType(){
        // Bundle.getInt returns 0 for a missing key, so both a missing bundle and a missing key
        // give TYPE_RADIOS.
        return (getArguments() != null ? getArguments().getInt(ARGS_TYPE) : TYPE_RADIOS);
    }

    public static OnboardingRadiosFragment newInstance(final int type) {
        final Bundle bundle = new Bundle();
        bundle.putInt(ARGS_TYPE, type);
        final OnboardingRadiosFragment fragment = new OnboardingRadiosFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_onboarding_radios, container, false);
        mRadiosWrapper = view.findViewById(R.id.radios_container_wrapper);
        // The panel starts off screen, which makes the first hideRadios(true) slide it straight
        // in.
        mRadiosWrapper.setTranslationX(1000f);

        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        // Any other type value keeps the title text from the layout.
        switch(getType()){
            case TYPE_RADIOS:
                tvTitle.setText(R.string.TRANS_SPLASH_LOGIN_RADIOS);
                break;
            case TYPE_PODCASTS:
                tvTitle.setText(R.string.TRANS_SPLASH_LOGIN_PODCASTS);
                break;
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // If this runs before onCreateView, mRadiosWrapper is still null and hideRadios does
            // nothing.
            openFirstRow();
        }
        else {
            hideRadios(false);
        }
    }

    private void openFirstRow() {
        // The fragment is looked up now but clicked 250 ms later. The instanceof check also covers
        // a null result when no country list has been added yet.
        final Fragment fragment = getChildFragmentManager().findFragmentByTag(TAG_COUNTRIES);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (fragment instanceof NavigationListFragment) {
                    ((NavigationListFragment) fragment).performClick(0);
                }
            }
        }, 250);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventsHelper.registerReceiver(getContext(),
                mEventReceiver,
                "com.garlano.mytuner.location.LOCATION_UPDATED",
                "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED");
        // The country list is replaced on every start, not only when the container is empty.
        showCountriesFragment();
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getContext(), mEventReceiver);
    }

    private void showCountriesFragment() {
        CountryEntity entity = new CountryEntity(false, true);
        final NavigationListFragment countryFragment = (NavigationListFragment) entity.getFragment();
        // commitAllowingStateLoss lets this run from the broadcast receiver even after the state
        // has been saved. The tag is how openFirstRow and onScroll recognise the country list.
        getChildFragmentManager().beginTransaction().replace(R.id.countries_container, countryFragment, TAG_COUNTRIES).commitAllowingStateLoss();
    }

    @Override
    public void onItemClicked(Fragment fragment, NavigationEntityItem item) {
        NavigationEntity nextEntity;
        if (item instanceof Country) {
            switch(getType()){
                // For podcasts only the country filter is set. Radios may also get a state filter
                // from the user's position.
                case TYPE_PODCASTS:
                    nextEntity = new PodcastEntity();
                    break;
                default:
                    nextEntity = new RadioEntity();
                    /* Ok, try to map it in base of user position */
                    DaoSession daoSession = MyApplication.getInstance().getDaoSession();
                    // The closest city is used only when it lies in the clicked country; then its
                    // state is set as a filter before the country filter below is applied.
                    final City city = City.getClosest(daoSession, MytunerLocationManager.getLatitude(), MytunerLocationManager.getLongitude());
                    if (city != null &&  city.getCountry() == ((Country)item).getId()) {
                        nextEntity.setFilters(null, State.get(daoSession, city.getState()));
                    }
                    break;
            }

            nextEntity.setFilters(null, item);
            // The panel content is swapped before the slide starts, so the new list is in place
            // when the panel comes back.
            getChildFragmentManager().beginTransaction().replace(R.id.radios_container, nextEntity.getFragment(), TAG_RADIOS).commitAllowingStateLoss();
            // Passing true either slides a hidden panel straight in, or slides a visible one out
            // for 250 ms and back in for 500 ms. Example: a panel at 0 moves to 1000 and then
            // returns to 0.
            hideRadios(true);

            switch(getType()){
                case TYPE_RADIOS:
                    AnalyticsManager.getInstance().reportEvent("ONBOARDING", "SAW_COUNTRY_RADIOS", "", 0L);
                    break;
                case TYPE_PODCASTS:
                    AnalyticsManager.getInstance().reportEvent("ONBOARDING", "SAW_COUNTRY_PODCASTS", "", 0L);
                    break;
            }
        }
        else if(item instanceof Radio){
            // Radio clicks only report analytics here.
            AnalyticsManager.getInstance().reportEvent("ONBOARDING", "PLAYED_RADIO", "", 0L);
        }else if(item instanceof Podcast){
            // Launch episodes list activity
            final Intent intent = new Intent(getContext(), PodcastEpisodesPopupActivity.class);
            // The podcast's object id is passed to the episodes popup under EXTRA_PODCAST_ID.
            intent.putExtra("EXTRA_PODCAST_ID", item.getObjectId());
            startActivity(intent);
            AnalyticsManager.getInstance().reportEvent("ONBOARDING", "PLAYED_PODCAST", "", 0L);
        }
    }

    @Override
    public void onScroll(Fragment fragment) {
        // Only scrolling the country list hides the panel; scrolls from the panel's own list are
        // ignored.
        if (TAG_COUNTRIES.equals(fragment.getTag())) {
            hideRadios(false);
        }
    }

    private void hideRadios(boolean showResultOnFinish) {
        if (mRadiosWrapper != null) {
            // A hidden panel that should be shown slides in directly, without the out-and-back
            // animation. Every other call animates to 1000, and shows the panel again afterwards
            // only when requested.
            if (mRadiosWrapper.getTranslationX() > 0f && showResultOnFinish) {
                showRadios();
            }
            else {
                final ViewPropertyAnimator animator = mRadiosWrapper.animate();
                animator.translationX(1000f);
                animator.setDuration(250);
                if (showResultOnFinish) {
                    animator.withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            showRadios();
                        }
                    });
                }
                animator.start();
            }
        }
    }

    private void showRadios() {
        // This dereferences mRadiosWrapper without a check. Its only callers are inside
        // hideRadios, after that method's null check.
        final ViewPropertyAnimator animator = mRadiosWrapper.animate();
        animator.translationX(0f);
        animator.setDuration(500);
        animator.start();
    }

    @Override
    public void onCloseClicked(Fragment fragment) {

    }

    @Override
    public void onBackClicked(Fragment fragment) {

    }
}
