/*
 * Fetches one kind of music chart for the country in its Country filter. It links the songs into a
 * previous/next chain. The Type picks the chart source and chart name. The title is the one passed
 * in, or a localized string with the country name when none was given. Results show in a
 * NavigationListFragment with tops rows, and the entity is marked refreshable.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.navigation.NavigationListFragment;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.api.AppleSongsAPI;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Music;

import java.util.List;

public class MusicTopsEntity extends NavigationEntity<Music> {
    private static final long serialVersionUID = 8259086035689659980L;
    /**
     * Limit sent only with the TodayGenre request; the other chart requests pass no limit.
     */
    private static final long DEFAULT_LIMIT = 25;

    private final Type mType;
    /**
     * Optional title; null or empty makes getTitle fall back to the country-based header.
     */
    private final String mTitle;

    public enum Type {
        Today,
        LastYear,
        MostListened,
        NewSongs,
        LocalTops,
        TodayGenre
    }

    public MusicTopsEntity(Type type) {
        this(type, null);
    }

    public MusicTopsEntity(Type type, String title) {
        super();
        mType = type;
        mTitle = title;
    }

    @Override
    public List<Music> getEntityItems(Context context, Bundle savedInstanceState) {
        Long countryId = mFilters.get(Country.class);
        Country country = countryId != null
                ? Country.getById(MyApplication.getInstance().getDaoSession(), countryId)
                : null;

        List<Music> musicList = null;
        // Without a resolvable Country filter no request is made and the method returns null.
        if (country != null) {
            switch (mType) {
                case Today:
                    musicList = AppleSongsAPI.getCharts(country.getCode());

                    // The Today chart falls back to the "us" chart when the country's own chart
                    // comes back null or empty; no other type has a fallback.
                    if (musicList == null || musicList.isEmpty()) {
                        musicList = AppleSongsAPI.getCharts("us");
                    }
                    break;
                case TodayGenre:
                    // Only this type reads context, for the genre id resource, so it needs a
                    // non-null context where the others do not.
                    musicList = AppleSongsAPI.getCharts(country.getCode(),
                            (long) context.getResources().getInteger(R.integer.genreid),
                            DEFAULT_LIMIT);
                    break;
                case LastYear:
                    musicList = API.getCharts(country.getCode(), "last-year-top");
                    break;
                case MostListened:
                    musicList = API.getCharts(country.getCode(), "most-played-on-radio");
                    break;
                case NewSongs:
                    musicList = API.getCharts(country.getCode(), "new-songs");
                    break;
                case LocalTops:
                    musicList = API.getCharts(country.getCode(), "local-artists-top");
                    break;
            }
        }

        // For songs a, b, c the loop sets a.next=b, b.prev=a, b.next=c, c.prev=b; the first song
        // gets no previous and the last no next here.
        if (musicList != null) {
            Music lastMusic = null;
            for (Music music : musicList) {
                if (lastMusic != null) {
                    lastMusic.setNextPlayable(music);
                    music.setPreviousPlayable(lastMusic);
                }
                lastMusic = music;
            }
        }

        return musicList;
    }

    @Override
    public Fragment getFragment() {
        return NavigationListFragment.newInstance(this);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_tops_item;
    }

    @Override
    public String getTitle(Context context) {
        String title;
        if (mTitle != null && !mTitle.isEmpty()) {
            title = mTitle;
        } else if (context != null) {
            Long countryId = mFilters.get(Country.class);
            Country country = countryId != null
                    ? Country.getById(MyApplication.getInstance().getDaoSession(), countryId)
                    : null;
            title = context.getString(R.string.TRANS_HEADER_TITLE_TOPS,
                    country != null ? country.getName() : "");
        } else {
            title = "";
        }

        return title;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }
}
