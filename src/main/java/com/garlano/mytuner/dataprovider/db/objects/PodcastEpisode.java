/*
 * Represents one playable podcast episode filled from JSON by Gson, with its parent Podcast set
 * afterwards through setPodcast. Images and the object id come from that parent, and the only
 * media source is the URL list built from mMediaUrl. After playback, reportError or reportSuccess
 * turns the outcome into an AppPodcastEvent and saves it through the given DaoSession, but only
 * while a parent podcast is attached.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.helpers.DateTimeHelpers;
import com.google.gson.annotations.SerializedName;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;

public class PodcastEpisode extends Playable {

    private static final long serialVersionUID = 7221644555389964947L;

    @SerializedName("id")
    public Long mId;

    @SerializedName("rank")
    public long mRanking;

    @SerializedName("title")
    public String mTitle;

    @SerializedName("publish_date")
    public String mPublishDate;

    @SerializedName("media_url")
    public String mMediaUrl;

    /**
     * Not mapped from JSON; it stays null until setPodcast is called, and several methods fall
     * back to null or -1 while it is.
     */
    private Podcast mPodcast;

    public PodcastEpisode() {

    }

    @Override
    public boolean equals(Object obj) {
        // Two episodes count as equal when their media URLs match, whatever their ids or titles.
        return obj instanceof PodcastEpisode && mMediaUrl.equals(((PodcastEpisode) obj).mMediaUrl);
    }

    @Override
    public FileDescriptor getFileDescriptor(Context context, int streamIndex) {
        // No local descriptor is supplied; this class offers its media only through the URL list
        // from getUrls.
        return null;
    }

    @Override
    public long getFileDescriptorLength() {
        return -1;
    }

    @Override
    public long getFileDescriptorOffset() {
        return -1;
    }

    @Override
    public String getImageURL(boolean big) {
        return (mPodcast != null) ? mPodcast.getImageURL(big) : null;
    }

    @Override
    public String getImageURL(boolean big, int imageSize) {
        return (mPodcast != null) ? mPodcast.getImageURL(big, imageSize) : null;
    }

    @Override
    public Music getMusic() {
        return null;
    }

    public Long getId() {
        return mId;
    }

    @Override
    public long getObjectId() {
        // Returns the parent podcast's id rather than the episode's own id, or -1 when no podcast
        // is attached.
        return (mPodcast != null) ? mPodcast.getId() : -1;
    }

    @Override
    public int getPlayerTypeFlags() {
        return PLAYER_SEEKABLE;
    }

    public Podcast getPodcast() {
        return mPodcast;
    }

    @Override
    public long getRank() {
        return mRanking;
    }

    @Override
    public String getSearchString() {
        // A null title or date is written into the result as the text "null".
        return mTitle + " " + mPublishDate;
    }

    @Override
    public int getSelectedEntityType() {
        // Episodes report the podcast entity type, the same value Podcast returns.
        return UserSelectedEntity.TYPE_PODCAST;
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return mPublishDate;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return mTitle;
    }

    @Override
    public List<StreamWrapper> getUrls() {
        // Always returns a fresh one-element list that wraps mMediaUrl, even if that URL is null.
        List<StreamWrapper> streamWrappers = new ArrayList<>();
        URLWrapper urlWrapper = new URLWrapper(mMediaUrl);
        streamWrappers.add(new StreamWrapper(urlWrapper));
        return streamWrappers;
    }

    @Override
    public int hashCode() {
        // Hashes the media URL, matching equals.
        return (mMediaUrl != null) ? mMediaUrl.hashCode() : 0;
    }

    @Override
    public boolean isPausable() {
        return true;
    }

    /**
     * Saves a failed-play event tying the episode id to its podcast; nothing is recorded without a
     * parent podcast.
     */
    public void reportError(DaoSession daoSession) {
        if (mPodcast != null) {
            AppPodcastEvent event = new AppPodcastEvent();
            event.setPodcastId(mPodcast.getId());
            event.setEpisodeId(mId);
            event.setSuccess(false);
            AppPodcastEvent.save(daoSession, event);
        }
    }

    public void reportSuccess(DaoSession daoSession, long playTimeMillis) {
        // Both dates come from the inherited getters and are formatted for the server only when
        // they are set.
        String startDate = getStartDate() != null ? DateTimeHelpers.formatDateToServer(getStartDate()) : null;
        String playDate = getPlayDate() != null ? DateTimeHelpers.formatDateToServer(getPlayDate()) : null;
        // All three must be present, so an episode that never recorded a start or play date saves
        // nothing.
        if (mPodcast != null && startDate != null && playDate != null) {
            AppPodcastEvent appPodcastEvent = new AppPodcastEvent();
            appPodcastEvent.setPodcastId(mPodcast.getId());
            appPodcastEvent.setEpisodeId(mId);
            appPodcastEvent.setStartDate(startDate);
            // timePlayed in seconds
            appPodcastEvent.setTimePlayed(playTimeMillis / 1000);
            appPodcastEvent.setPlayDate(playDate);
            appPodcastEvent.setSuccess(true);
            AppPodcastEvent.save(daoSession, appPodcastEvent);
        }
    }

    public void setPodcast(Podcast podcast) {
        mPodcast = podcast;
    }
}
