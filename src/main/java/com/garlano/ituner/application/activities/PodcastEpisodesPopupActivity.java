/*
 * Shows the episode list of one podcast, whose id arrives in EXTRA_PODCAST_ID. onCreate checks the
 * id; onStart loads the podcast from the DAO session and places the fragment of a
 * PodcastEpisodeEntity filtered to that podcast in the container. The activity finishes when the
 * id is absent, the podcast is not found, the player's playable changes, or the fragment reports
 * back or close.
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

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.NavigationListener;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

/**
 * Activity that shows a list
 * of a podcast's episodes.
 */

public class PodcastEpisodesPopupActivity
        extends AppCompatActivity
        implements NavigationListener {

    public static final String EXTRA_PODCAST_ID = "EXTRA_PODCAST_ID";
    public static final int INVALID_PODCAST_ID = -1;
    /**
     * Stays -1, equal to INVALID_PODCAST_ID, until onCreate reads the extra.
     */
    public long mPodcastId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_podcast_episodes_popup);
        mPodcastId = getIntent().getLongExtra(EXTRA_PODCAST_ID, INVALID_PODCAST_ID);
        if (mPodcastId == INVALID_PODCAST_ID) {
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Podcast podcast = null;
        // onStart checks the id again rather than relying on the finish() call in onCreate.
        if (mPodcastId != INVALID_PODCAST_ID) {
            // Looked up on every start; null means no stored podcast has this id.
            podcast = Podcast.get(MyApplication.getInstance().getDaoSession(), mPodcastId);
        }

        if (podcast != null) {
            PodcastEpisodeEntity entity = new PodcastEpisodeEntity();
            // Null first filter, with the podcast as the second filter.
            entity.setFilters(null, podcast);

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // replace, not add, so a repeated onStart swaps the fragment instead of stacking a
            // second one.
            transaction.replace(R.id.container, entity.getFragment());
            transaction.commit();
        } else {
            finish();
        }

        // Registered even on the path that just called finish(); onStop removes it.
        EventsHelper.registerReceiver(this, mEventReceiver, "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED");
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(this, mEventReceiver);
    }

    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent != null ? intent.getAction() : null;
            if (action == null) return;

            switch (action) {
                case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED": {
                    // A change of the playing item closes the popup.
                    finish();
                    break;
                }
            }
        }
    };

    @Override
    public void onBackClicked(Fragment f) {
        finish();
    }

    @Override
    public void onCloseClicked(Fragment f) {
        finish();
    }

    /**
     * Scroll and item clicks need no handling here.
     */
    @Override
    public void onScroll(Fragment f) {

    }

    @Override
    public void onItemClicked(Fragment f, NavigationEntityItem item) {

    }
}
