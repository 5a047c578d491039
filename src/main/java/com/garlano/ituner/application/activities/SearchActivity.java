/*
 * Search screen with a SearchView in the toolbar and results from a NavigationListFragment that
 * shows a SearchEntity. Each text change updates the entity's search string at once and schedules
 * a fragment reload 500 ms later, cancelling any reload still pending. Empty text hides the
 * results and shows a background view; tapping that background closes the screen. onPause clears
 * focus and closes the entity; any item click closes it too, and a Radio click also closes the
 * screen.
 */
package com.garlano.ituner.application.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.garlano.ituner.application.fragments.NavigationListener;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.SearchEntity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Radio;

public class SearchActivity extends UpNavigationCompatActivity implements NavigationListener {

    private View mBackground;
    private NavigationListFragment mFragment;
    private SearchEntity mEntity;

    private SearchView mSearchView;
    /**
     * Starts empty, so the entity first receives "" in onCreate, before any typing.
     */
    private String mSearchString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle("");
        }

        mBackground = findViewById(R.id.search_background);
        mBackground.setOnClickListener(mOnClickListener);

        mEntity = new SearchEntity();
        mFragment = (NavigationListFragment) NavigationManager.showFragment(this, mEntity, R.id.container, false);
        mEntity.setSearchString(mSearchString);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // When the action view is null, no query listener is set and typing never triggers a
        // search.
        mSearchView = (SearchView) searchItem.getActionView();
        if (mSearchView != null) {
            // Shown expanded from the start, without the collapsed search icon.
            mSearchView.setIconifiedByDefault(false);
            mSearchView.setOnQueryTextListener(mOnQueryTextListener);
            String hint = getResources().getString(R.string.TRANS_SEARCH_HINT);
            mSearchView.setQueryHint(hint);
            mSearchView.requestFocus();
        }
        return super.onCreateOptionsMenu(menu);
    }

    private SearchView.OnQueryTextListener mOnQueryTextListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            if (mSearchView != null) {
                mSearchView.clearFocus();
            }
            // Returning false leaves the SearchView's default submit handling in place.
            return false;
        }

        @Override
        public boolean onQueryTextChange(final String newText) {

            mSearchString = newText;
            if (mEntity != null && mFragment != null) {
                // Empty text neither updates the entity nor cancels a pending reload.
                if (!mSearchString.isEmpty()) {
                    mEntity.setSearchString(mSearchString);
                    // Wait 500ms before doing a search - in case the user still writes letters
                    mSearchHandler.removeCallbacksAndMessages(null);
                    // For example, typing "ja" and then "jaz" within 500 ms cancels the first
                    // runnable, so a single reload runs, for "jaz".
                    mSearchHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mFragment.forceReload();
                        }
                    }, 500);
                }
            }

            View recyclerView = findViewById(R.id.container);

            // The results container and the background view are always in opposite states.
            if (!newText.equals("")) {
                recyclerView.setVisibility(View.VISIBLE);
                mBackground.setVisibility(View.INVISIBLE);
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                mBackground.setVisibility(View.VISIBLE);
            }
            return false;
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        if (mSearchView != null) {
            mSearchView.clearFocus();
        }
        if (mEntity != null) {
            // Closed on every pause.
            mEntity.close();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Created during construction on the main thread, so the delayed reloads run on the main
     * thread.
     */
    private final Handler mSearchHandler = new Handler();

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mBackground) {
                finish();
            }
        }
    };

    @Override
    public void onBackClicked(Fragment f) {
        // Pops this activity's fragment back stack right away instead of finishing.
        getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onCloseClicked(Fragment f) {

    }

    @Override
    public void onScroll(Fragment f) {

    }

    @Override
    public void onItemClicked(Fragment f, NavigationEntityItem item) {
        // The entity is closed on every item click; only a Radio also ends the screen.
        mEntity.close();
        if (item instanceof Radio) {
            finish();
        }
    }
}
