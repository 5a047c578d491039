/*
 * Loads the episodes of the podcast selected in the filters from the API and chains them so
 * playback can step from one episode to the next. The podcast id is read from mFilters under the
 * Podcast key and looked up in the DaoSession, both for the items and for the title, which is just
 * the podcast's name. Unlike the podcast list, this level reports itself as filterable.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;

import java.util.List;

public class PodcastEpisodeEntity extends NavigationEntity<PodcastEpisode> {

    //region Finals
    private static final long serialVersionUID = -2977640005417219677L;
    //endregion

    //region Takeover and Inheritance
    @Override
    public List<PodcastEpisode> getEntityItems(final Context context, final Bundle arguments) {
        List<PodcastEpisode> episodes = null;

        // With no podcast filter, no request is made and the result is null.
        Long podcastId = mFilters.get(Podcast.class);
        if (podcastId != null) {
            Podcast podcast = Podcast.get(MyApplication.getInstance().getDaoSession(), podcastId);

            episodes = API.getPodcastEpisodes(podcast);

            if (episodes != null) {
                // Link each episode with its neighbours for sequential playback
                PodcastEpisode ep0 = null;
                // Each pass links the previous episode to the current one in both directions. For
                // A, B, C this sets A→B and B→C as next and B→A and C→B as previous, so A gets no
                // previous and C gets no next.
                for (PodcastEpisode ep1 : episodes) {
                    if (ep0 != null) {
                        ep0.setNextPlayable(ep1);
                        ep1.setPreviousPlayable(ep0);
                    }

                    ep0 = ep1;
                }
            }
        }

        return episodes;
    }

    @Override
    public Fragment getFragment() {
        return NavigationListFragment.newInstance(PodcastEpisodeEntity.this);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_icon_and_text;
    }

    @Override
    public String getTitle(final Context context) {

        if (context == null) {
            return "";
        }

        String title = "";

        Podcast podcast = null;

        Long podcastId = mFilters.get(Podcast.class);
        if (podcastId != null) {
            podcast = Podcast.get(MyApplication.getInstance().getDaoSession(), podcastId);
        }

        // The title is an empty string when there is no podcast filter or the podcast isn't found.
        title = podcast != null ? podcast.getName() : "";

        return title;
    }

    @Override
    public boolean isFilterable() {
        return true;
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }
    //endregion
}
