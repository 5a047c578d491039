/*
 * Runs a two-step rating prompt through RaterFragment: first an "enjoy" question, then a "rate"
 * question, each slid into the container. The fragment reports answers through the listener
 * methods, and each answer is sent to analytics. "No" to enjoy sets the dismissed preference and
 * closes; "yes" moves on to the rate question. Any rate answer closes the activity, and "yes"
 * opens the app's URL first when some activity can handle it.
 */
package com.garlano.ituner.application.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.fragments.rater.RaterFragment;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;

public class RaterActivity extends AppCompatActivity implements RaterFragment.RaterFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rater);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning from the background shows the first question again.
        showEnjoyFragment();
        AnalyticsManager.getInstance().reportEvent("CUSTOM_RATER", "SAW_RATER", "", 0);
    }

    @Override
    public void onEnjoyResult(boolean yes) {
        String action = yes ? "ENJOY_YES" : "ENJOY_NO";
        AnalyticsManager.getInstance().reportEvent("CUSTOM_RATER", action, "", 0);
        if (yes) {
            showRateFragment();
        } else {
            finish();
            // Runs after finish(); finish() only schedules the close, so the preference is still
            // written.
            Preferences.setBooleanSetting(R.string.pref_key_other_rater_dismissed, true);
        }
    }

    @Override
    public void onRateResult(boolean yes) {
        String action = yes ? "RATE_YES" : "RATE_NO";
        AnalyticsManager.getInstance().reportEvent("CUSTOM_RATER", action, "", 0);
        if (yes) {
            String url = AppSettingsManager.getInstance().getAppUrl();
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Without a handler nothing starts and the dismissed flag is left unset.
            if (i.resolveActivity(getPackageManager()) != null) {
                startActivity(i);
                Preferences.setBooleanSetting(R.string.pref_key_other_rater_dismissed, true);
            }
        }
        // Closes for both answers, whether or not the URL could be opened.
        finish();
    }

    private void showEnjoyFragment() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.container, RaterFragment.newInstance(RaterFragment.TYPE_ENJOY))
                .commit();
    }

    private void showRateFragment() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left)
                .replace(R.id.container, RaterFragment.newInstance(RaterFragment.TYPE_RATE))
                .commit();
    }

}
