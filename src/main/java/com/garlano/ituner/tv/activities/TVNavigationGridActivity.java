/*
 * Shows one navigation grid on TV: the NavigationEntity passed in the intent is handed to a
 * TVNavigationGridFragment placed in the container view. Ad handling follows onStart and onStop,
 * and the search key opens TVSearchActivity.
 */
package com.garlano.ituner.tv.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.tv.fragments.TVNavigationGridFragment;
import com.garlano.itunerlib.R;

public class TVNavigationGridActivity extends Activity {

    /**
     * Key for the serialized NavigationEntity; callers such as TVActivity put the entity under it.
     */
    public static final String EXTRA_NAV_ENTITY = "TVNavigationGridActivity.EXTRA_NAV_ENTITY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tv_navigation_grid);

        NavigationEntity navEntity = (NavigationEntity) getIntent().getSerializableExtra(EXTRA_NAV_ENTITY);
        TVNavigationGridFragment fragment = TVNavigationGridFragment.newInstance(navEntity);

        // replace swaps out any fragment already in the container, so when the activity is
        // re-created and the old fragment restored, only one grid stays shown.
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        trans.replace(R.id.container, fragment);
        trans.commit();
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
