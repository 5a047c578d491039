/*
 * Hosts the onboarding login flow inside a child container. onStart places a login screen there,
 * the login screens' navigation callbacks push password-recovery screens onto the child back
 * stack, and onCancel pops all of them back to the first screen. A broadcast receiver is
 * registered in onStart and unregistered in onStop, so login events are handled only while the
 * fragment is started. When the logged-in event arrives while an activity is attached, it reports
 * completion to analytics, records in preferences that onboarding finished, and closes the
 * activity.
 */
package com.garlano.ituner.application.fragments.onboarding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.fragments.login.LoginFragment;
import com.garlano.ituner.application.fragments.login.LoginNavigationListener;
import com.garlano.ituner.application.fragments.login.PasswordRecoveryConfirmationFragment;
import com.garlano.ituner.application.fragments.login.PasswordRecoveryFragment;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

public class OnboardingLoginFragment extends Fragment implements LoginNavigationListener {

    public static OnboardingLoginFragment newInstance() {
        return new OnboardingLoginFragment();
    }

    /**
     * The receiver is registered for logged-in, logged-out and in-progress actions, but only the
     * logged-in action reaches a case; the other two are received and pass through the switch with
     * no effect.
     */
    private final BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.events.LOGIN_LOGGEDIN":
                        // getActivity() is null once the fragment is detached, and this check
                        // keeps finish() from being called on null.
                        if (getActivity() != null) {
                            AnalyticsManager.getInstance().reportEvent("ONBOARDING", "COMPLETED_ONBOARDING", "", 0L);
                            Preferences.setBooleanSetting(R.string.pref_key_finished_onboarding, true);
                            getActivity().finish();
                        }
                        break;
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding_login, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only put a LoginFragment in the container when it is empty, so a restart keeps the screen
        // being shown. This first screen is not put on the back stack.
        if (getChildFragmentManager().findFragmentById(R.id.container) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.container, LoginFragment.newInstance()).commit();
        }
        // This registration is paired with the unregister call in onStop, and both use the same
        // receiver instance, so the pair must stay in matching lifecycle callbacks.
        EventsHelper.registerReceiver(getContext(),
                mLoginReceiver,
                "com.garlano.mytuner.events.LOGIN_LOGGEDIN",
                "com.garlano.mytuner.events.LOGIN_LOGGEDOUT",
                "com.garlano.mytuner.events.LOGIN_IN_PROGRESS");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getContext(), mLoginReceiver);
    }

    private void showFragment(Fragment fragment, String backStackName) {
        final FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Each recovery screen is recorded under its own name, so the back button returns to the
        // screen it replaced.
        ft.addToBackStack(backStackName);
        // Custom animations apply only to operations added after this call, so it must come before
        // replace. The exit animation is 0, which means none.
        ft.setCustomAnimations(R.anim.slide_in_left, 0, R.anim.slide_in_right, R.anim.slide_out_left);
        ft.replace(R.id.container, fragment);
        ft.commit();
    }

    @Override
    public void onNavigateToRecovery(String email) {
        PasswordRecoveryFragment fragment = PasswordRecoveryFragment.newInstance(email);
        showFragment(fragment, "onNavigateToRecovery");
    }

    @Override
    public void onNavigateToRecoveryConfirmation(String email) {
        PasswordRecoveryConfirmationFragment fragment = PasswordRecoveryConfirmationFragment.newInstance(email);
        showFragment(fragment, "onNavigateToRecoveryConfirmation");
    }

    @Override
    public void onCancel() {
        FragmentManager fragmentManager = getChildFragmentManager();
        int entries = fragmentManager.getBackStackEntryCount();
        // Index 0 is the oldest entry on the back stack, not the newest. Popping it inclusively
        // removes it and every entry above it. Example: login, then recovery, then confirmation
        // gives two entries; popping entry 0 removes both and shows the LoginFragment again,
        // because that first commit was never on the back stack.
        FragmentManager.BackStackEntry topBackStackEntry = entries > 0 ? fragmentManager.getBackStackEntryAt(0) : null;
        if (topBackStackEntry != null) {
            final int id = topBackStackEntry.getId();
            fragmentManager.popBackStack(id, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
