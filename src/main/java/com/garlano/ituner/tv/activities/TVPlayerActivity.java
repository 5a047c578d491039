/*
 * Shows the TV player layout, ties ad handling to onStart and onStop with the same 0 argument as
 * the grid and search screens, and opens TVSearchActivity for the search key.
 */
package com.garlano.ituner.tv.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garlano.ituner.ad.AdManager;
import com.garlano.itunerlib.R;

public class TVPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_player);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdManager.getInstance().onStart(this, 0);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.getInstance().onStop();
    }

    @Override
    public boolean onSearchRequested() {
        startActivity(new Intent(this, TVSearchActivity.class));
        return true;
    }
}
