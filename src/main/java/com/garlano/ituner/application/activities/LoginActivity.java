/*
 * Runs the login flow. A fresh start places the login form in the container; the recovery and
 * confirmation screens are pushed through showFragment with back-stack entries and slide
 * animations, and onCancel unwinds them back to the form. The activity finishes when the user is
 * already logged in at creation, when the close button is tapped, or when a LOGIN_LOGGEDIN
 * broadcast arrives while it is started.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

import com.garlano.ituner.application.fragments.login.LoginFragment;
import com.garlano.ituner.application.fragments.login.LoginNavigationListener;
import com.garlano.ituner.application.fragments.login.PasswordRecoveryConfirmationFragment;
import com.garlano.ituner.application.fragments.login.PasswordRecoveryFragment;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, LoginNavigationListener {

    /**
     * Registered for three login actions between onStart and onStop, but only LOGIN_LOGGEDIN has
     * an effect; the others are ignored.
     */
    private BroadcastReceiver mLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent != null ? intent.getAction() : null;

            if (event != null) {
                if ("com.garlano.mytuner.events.LOGIN_LOGGEDIN".equals(event)) {
                    finish();
                }
            }
        }
    };

    @Override
    public void onCancel() {
        // Pops the first back-stack entry and everything above it, back to the login form.
        FragmentManager.BackStackEntry entry = getSupportFragmentManager().getBackStackEntryAt(0);

        if (entry != null) {
            // The inclusive pop removes entry 0 as well. For login → recovery → confirmation, both
            // pushed screens go and the form from onCreate remains.
            getSupportFragmentManager().popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btn_close) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() does not stop onCreate, so the layout and fragment setup below still run before
        // the activity closes.
        if (LoginUtils.isLogged()) {
            finish();
        }

        setContentView(R.layout.activity_login);

        ImageButton close = (ImageButton) findViewById(R.id.btn_close);
        if (close != null) {
            close.setOnClickListener(this);
        }

        // Only a fresh start adds the form; after recreation the fragment manager restores the
        // existing fragments.
        if (savedInstanceState == null) {
            Fragment fragment = LoginFragment.newInstance();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    @Override
    public void onNavigateToRecovery(String email) {
        Fragment fragment = PasswordRecoveryFragment.newInstance(email);
        showFragment(fragment, "onNavigateToRecovery");
    }

    @Override
    public void onNavigateToRecoveryConfirmation(String email) {
        Fragment fragment = PasswordRecoveryConfirmationFragment.newInstance(email);
        showFragment(fragment, "onNavigateToRecoveryConfirmation");
    }

    @Override
    protected void onStart() {
        super.onStart();

        EventsHelper.registerReceiver(this, mLoginReceiver,
                "com.garlano.mytuner.events.LOGIN_LOGGEDIN",
                "com.garlano.mytuner.events.LOGIN_LOGGEDOUT",
                "com.garlano.mytuner.events.LOGIN_IN_PROGRESS");
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventsHelper.unregisterReceiver(this, mLoginReceiver);
    }

    /**
     * The tag names the back-stack entry. setCustomAnimations is called before replace because
     * animations apply only to operations added after them.
     */
    private void showFragment(Fragment fragment, String tag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, 0, R.anim.slide_in_right, R.anim.slide_out_left);
        fragmentTransaction.replace(R.id.container, fragment);
        fragmentTransaction.commit();
    }

}
