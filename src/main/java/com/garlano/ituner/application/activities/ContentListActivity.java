/*
 * Shows the single navigation entity passed in the intent. onCreate hands the entity to
 * NavigationManager, which places its fragment in R.id.container. It also titles the toolbar from
 * the entity and wires the sliding-up panel, or finishes at once when no entity was supplied.
 * AdManager follows the lifecycle: attached in onCreate and onStart with R.id.banner_container,
 * released in onStop and onDestroy. Back first closes an open panel, and the toolbar's up button
 * finishes the activity.
 */
package com.garlano.ituner.application.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.itunerlib.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.Serializable;

public class ContentListActivity extends BaseActivity {

    public static final String EXTRA_NAVIGATION_ENTITY = "ContentListActivity.EXTRA_NAVIGATION_ENTITY";

    /**
     * A null intent or a missing extra returns null, which makes onCreate finish the activity.
     */
    private NavigationEntity getNavigationEntity() {
        Serializable extraEntity = null;

        if (getIntent() != null) {
            extraEntity = getIntent().getSerializableExtra(EXTRA_NAVIGATION_ENTITY);
        }

        return extraEntity != null ? (NavigationEntity) extraEntity : null;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open panel first; only a press while the panel is closed falls through to
        // the default back handling.
        if (!isPanelClosed()) {
            closePanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_list);

        NavigationEntity navigationEntity = getNavigationEntity();
        if (navigationEntity != null) {
            NavigationManager.showFragment(
                    ContentListActivity.this,
                    navigationEntity,
                    R.id.container,
                    false,
                    true,
                    -1);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            // Any failure while installing the toolbar or setting its title is swallowed, so the
            // fragment shown above stays on screen without a title.
            try {
                setSupportActionBar(toolbar);
                setupActionBar(navigationEntity.getTitle(this));
            } catch (Throwable ignored) {
            }

            SlidingUpPanelLayout slidingUpPanelLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            setSlidingUpPanel(slidingUpPanelLayout);

        } else {
            finish();
        }

        // Runs in both branches, even after finish(), so the AdManager.onDestroy call in onDestroy
        // always follows an onCreate.
        AdManager.getInstance().onCreate(ContentListActivity.this, R.id.banner_container);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdManager.getInstance().onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            handled = true;

        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the soft keyboard for the focused view so it does not stay open after this screen
        // pauses.
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdManager.getInstance().onStart(ContentListActivity.this, R.id.banner_container);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.getInstance().onStop();
    }

    /**
     * Blanks the built-in title and writes the text into the custom toolbar_title view instead; a
     * null title shows as empty. The up arrow enabled here is handled in onOptionsItemSelected by
     * finishing.
     */
    public void setupActionBar(String titleStr) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle("");
            actionBar.setIcon(null);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView title = (TextView) getWindow().findViewById(R.id.toolbar_title);
        if (title != null) {
            title.setText(titleStr != null ? titleStr : "");
        }
    }

}
