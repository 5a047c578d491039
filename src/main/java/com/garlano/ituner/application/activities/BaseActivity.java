/*
 * Shared base for screens that host the sliding player panel and a cast route button. Key events
 * and pause/resume are forwarded to the ChromecastManager singleton, the menu's media route item
 * gets that manager's selector, and the search action opens SearchActivity. Subclasses pass in
 * their SlidingUpPanelLayout through setSlidingUpPanel. This class then forwards slides and state
 * changes to the SlidingPlayerFragment in R.id.fragment_player and reports drag opens and closes
 * to analytics. The panel is enabled only while the service has a current playable, which is
 * rechecked in onStart and on each PLAYER_PLAYABLE_CHANGED broadcast.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.fragments.player.SlidingPlayerFragment;
import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class BaseActivity extends AppCompatActivity implements
        SlidingPlayerFragment.SlidingPanelActionListener, SlidingUpPanelLayout.PanelSlideListener {

    private SlidingUpPanelLayout mSlidingPanel;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The cast manager gets the key event first; if it returns true, the normal activity
        // dispatch is skipped.
        return ChromecastManager.getInstance().dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChromecastManager.getInstance().onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChromecastManager.getInstance().onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_drawer_main, menu);

        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);

        // The ActionProvider holds the MediaRouteSelector which filters routes to show.
        MediaRouteSelector selector = ChromecastManager.getInstance().getMediaRouteSelector();
        // The cast assumes the menu item declares a MediaRouteActionProvider. The selector then
        // limits which routes the button lists.
        MediaRouteActionProvider mediaRouteActionProvider =
                (MediaRouteActionProvider) MenuItemCompat.getActionProvider(mediaRouteMenuItem);
        mediaRouteActionProvider.setRouteSelector(selector);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        // Only the search item is handled here; every other item goes to the superclass.
        if (id == R.id.action_search) {

            final Intent intent = new Intent(this, SearchActivity.class);
            startActivity(intent);
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The listener is detached from the old panel before swapping, so a replaced panel stops
     * calling back into this activity. Passing null turns the panel methods into no-ops, and
     * isPanelClosed then reports true.
     */
    protected void setSlidingUpPanel(SlidingUpPanelLayout panel) {
        if (mSlidingPanel != null) {
            mSlidingPanel.removePanelSlideListener(this);
        }

        mSlidingPanel = panel;

        if (mSlidingPanel != null) {
            mSlidingPanel.addPanelSlideListener(this);
        }
    }

    /**
     * Does nothing until a panel has been set.
     */
    protected void setSlidingUpPanelEnabled(boolean enabled) {
        if (mSlidingPanel != null) {
            mSlidingPanel.setEnabled(enabled);
        }
    }

    @Override
    public boolean isPanelPresent() {
        return mSlidingPanel != null;
    }

    @Override
    public void openPanel() {
        if (mSlidingPanel != null) {
            mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    @Override
    public void closePanel() {
        if (mSlidingPanel != null) {
            mSlidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    public boolean isPanelClosed() {
        // A missing panel counts as closed, so callers can treat "no panel" like a collapsed one.
        return mSlidingPanel == null || mSlidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED;
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventsHelper.registerReceiver(this, mEventReceiver,
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED");

        // This is recomputed on every start because the receiver is unregistered while stopped, so
        // playable changes during that time are missed.
        setSlidingUpPanelEnabled(MediaService.sService != null
                && MediaService.sService.getCurrentPlayable() != null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(this, mEventReceiver);
    }

    @Override
    public void onPanelSlide(View panel, float slideOffset) {
        // The slide offset is passed straight through as the alpha of the fragment's top control
        // bar.
        SlidingPlayerFragment fragment = (SlidingPlayerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_player);
        if (fragment != null) {
            fragment.setTopControlBarAlpha(slideOffset);
        }
    }

    @Override
    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

        final SlidingPlayerFragment fragment = (SlidingPlayerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_player);

        // An "open" is reported only when the panel reaches EXPANDED straight from DRAGGING.
        // Expansions through openPanel or other states are not reported.
        if (previousState != SlidingUpPanelLayout.PanelState.EXPANDED
                && newState.equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {

            if (previousState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "OPEN", "DRAGGED", 0L);
            }

        } else if (previousState != SlidingUpPanelLayout.PanelState.COLLAPSED
                && newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {

            // Only a drag-close reports analytics and calls onFullyClosed. A collapse through
            // closePanel triggers neither.
            if (previousState == SlidingUpPanelLayout.PanelState.DRAGGING) {
                AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "CLOSE", "DRAGGED", 0L);
                if (fragment != null) {
                    fragment.onFullyClosed();
                }
            }
        }

        // This check runs independently of the branches above, so the fragment hears
        // onStartOpening as soon as a drag starts from collapsed.
        if (previousState == SlidingUpPanelLayout.PanelState.COLLAPSED && newState == SlidingUpPanelLayout.PanelState.DRAGGING) {
            if (fragment != null) {
                fragment.onStartOpening();
            }
        }
    }

    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts with no intent or no action are ignored.
            final String action = (intent == null) ? null : intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {

                case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED":

                    if (mSlidingPanel != null) {
                        // The panel can be dragged only while a playable exists; with no service
                        // it is disabled.
                        mSlidingPanel.setEnabled(MediaService.sService != null
                                && MediaService.sService.getCurrentPlayable() != null);

                        // Nudge the collapsed player up and back to draw attention to the new playable
                        final View playerView = findViewById(R.id.fragment_player);
                        // The nudge runs only when the player is collapsed. It lifts the view 100
                        // pixels over 200 ms, then the end action moves it back to 0.
                        if (playerView != null
                                && mSlidingPanel.getPanelState()
                                == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                            playerView.clearAnimation();

                            playerView.animate()
                                    .setDuration(200L)
                                    .translationY(-100)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            playerView.animate().translationY(0).start();
                                        }
                                    })
                                    .start();
                        }
                    }

                    break;

                // Other actions are not handled; only the playable-change event is registered in
                // onStart.
                default:
                    break;
            }
        }
    };
}
