/*
 * Shows the TV country choice layout and answers the search key by opening TVSearchActivity,
 * reporting the request as handled.
 */
package com.garlano.ituner.tv.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garlano.itunerlib.R;

public class TVCountryChoiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_country_choice);
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, TVSearchActivity.class));
        return true;
    }
}
