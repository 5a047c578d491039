/*
 * Base activity that closes itself when the toolbar home/up button is pressed and reports start,
 * resume, pause and stop to the analytics manager.
 */
package com.garlano.ituner.application.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.garlano.ituner.analytics.AnalyticsManager;

public class UpNavigationCompatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // Up finishes this activity and returns to whatever is beneath it, instead of starting a
        // parent activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onPause() {
        // Pause and stop are reported before the superclass call, while start and resume are
        // reported after it.
        AnalyticsManager.getInstance().onActivityPause(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        AnalyticsManager.getInstance().onActivityResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsManager.getInstance().onActivityStart(this);
    }

    @Override
    protected void onStop() {
        AnalyticsManager.getInstance().onActivityStop(this);
        super.onStop();
    }
}
