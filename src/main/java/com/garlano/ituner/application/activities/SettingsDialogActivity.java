/*
 * Dialog-style settings screen that hosts a PreferencesFragment on a transparent background, with
 * the preference XML taken from EXTRA_PREFERENCES_RES or defaulting to R.xml.preferences. The
 * close button finishes the activity.
 */
package com.garlano.ituner.application.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.garlano.ituner.application.fragments.navigation.PreferencesFragment;
import com.garlano.itunerlib.R;

public class SettingsDialogActivity extends AppCompatActivity implements View.OnClickListener {

    public static final String EXTRA_PREFERENCES_RES = "SettingsActivity.EXTRA_PREFERENCES_RES";

    public int getPreferencesRes() {
        // Falls back to R.xml.preferences when there is no intent or the extra is missing.
        return getIntent() != null ? getIntent().getIntExtra(EXTRA_PREFERENCES_RES, R.xml.preferences) : R.xml.preferences;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_dialog);
        // Replaces on every onCreate, including recreation, so only one preferences fragment is in
        // the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, PreferencesFragment.newInstance(android.R.color.transparent, getPreferencesRes()))
                .commitAllowingStateLoss();
        findViewById(R.id.ib_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ib_close) {
            finish();
        }
    }
}
