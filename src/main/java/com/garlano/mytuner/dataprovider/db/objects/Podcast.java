/*
 * Models a podcast that arrives as JSON, with Gson mapping each field through its SerializedName
 * key, and that is persisted through a greenDAO entity. The private constructor and convertToDb
 * translate between the two forms, and the static delete, get and insertOrReplace methods wrap the
 * DAO taken from the DaoSession the caller passes in. Lookups try the local table first and fall
 * back to the API's podcast cache. Artwork URLs are rewritten on request to ask for a square image
 * of a chosen size.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOPodcast;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOPodcastDao;
import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class Podcast implements NavigationEntityItem, UserSelectable {

    /**
     * Builds the size token for artwork URLs by using the one argument for both width and height,
     * so 400 becomes "400x400b".
     */
    private final static String SIZE_TARGET_FORMAT = "%1$dx%1$db";
    /**
     * Matches an existing size token in an artwork URL, such as "100x100b".
     */
    private final static String SIZE_REGEX = "\\d+x\\d+b";

    @SerializedName("name")
    public String mName;

    @SerializedName("artist_name")
    public String mArtistName;

    @SerializedName("description")
    public String mDescription;

    @SerializedName("podcast_id")
    public long mId;

    @SerializedName("artwork_url")
    public String mArtworkUrl;

    @SerializedName("position")
    public int mPosition;

    /**
     * Gson and callers need an empty instance that they then fill field by field.
     */
    public Podcast() {

    }

    /**
     * Copies only the columns the table holds, so mPosition stays 0 on a podcast loaded this way.
     */
    private Podcast(GDAOPodcast gdaoPodcast) {
        mId = gdaoPodcast.getId();
        mName = gdaoPodcast.getName();
        mArtistName = gdaoPodcast.getArtist();
        mDescription = gdaoPodcast.getDescription();
        mArtworkUrl = gdaoPodcast.getImage_url();
    }

    /**
     * Position is left out because the table entity has no column for it.
     */
    private GDAOPodcast convertToDb() {
        return new GDAOPodcast(mId, mName, mArtistName, mDescription, mArtworkUrl);
    }

    public static void delete(DaoSession daoSession, long podcastId) {
        GDAOPodcastDao gdaoPodcastDao = daoSession.getGDAOPodcastDao();
        gdaoPodcastDao.deleteByKey(podcastId);
    }

    /**
     * Reads the stored row first; only when none exists does it ask API.sPodcastCache, and any
     * exception from the cache is printed and gives null.
     */
    public static Podcast get(DaoSession daoSession, long podcastId) {
        GDAOPodcastDao gdaoPodcastDao = daoSession.getGDAOPodcastDao();
        Podcast podcast = null;
        GDAOPodcast gdaoPodcast = gdaoPodcastDao.loadByRowId(podcastId);
        if (gdaoPodcast != null) {
            podcast = new Podcast(gdaoPodcast);
        } else {
            try {
                podcast = API.sPodcastCache.get(podcastId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return podcast;
    }

    /**
     * A null podcast is ignored; otherwise any row with the same id is overwritten.
     */
    public static void insertOrReplace(DaoSession daoSession, Podcast podcast) {
        if (podcast != null) {
            GDAOPodcastDao gdaoPodcastDao = daoSession.getGDAOPodcastDao();
            gdaoPodcastDao.insertOrReplace(podcast.convertToDb());
        }
    }

    public String getArtist() {
        return mArtistName;
    }

    public String getArtworkUrl() {
        return mArtworkUrl;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * Boxes the primitive id, so callers always get a non-null Long.
     */
    public Long getId() {
        return mId;
    }

    @Override
    public String getImageURL(boolean big) {
        // Uses 400 as the default edge length in pixels; the big flag has no effect on the result.
        return getImageURL(big, 400);
    }

    @Override
    public String getImageURL(boolean big, int imageSize) {
        // Starts from an empty string so a podcast without artwork yields "" rather than null.
        String imageURL = "";
        String newSize = String.format(Locale.US, SIZE_TARGET_FORMAT, imageSize);
        if (mArtworkUrl != null) {
            // Replaces every size token in the URL, so "…/100x100bb.jpg" with imageSize 200
            // becomes "…/200x200bb.jpg"; a URL with no token is returned unchanged.
            imageURL = mArtworkUrl.replaceAll(SIZE_REGEX, newSize);
        }
        return imageURL;
    }

    public String getName() {
        return mName;
    }

    @Override
    public long getObjectId() {
        return getId();
    }

    public int getPosition() {
        return mPosition;
    }


    @Override
    public long getRank() {
        // The feed position stands in as the rank used for ordering.
        return getPosition();
    }

    @Override
    public String getSearchString() {
        // A null name or artist is written into the string as the text "null".
        return String.format("%s %s", getName(), getArtist());
    }

    @Override
    public int getSelectedEntityType() {
        return UserSelectedEntity.TYPE_PODCAST;
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return getArtist();
    }

    @Override
    public CharSequence getTitle(Context context) {
        return getName();
    }

    @Override
    public int hashCode() {
        // Hashes only the id, so two podcasts with the same id land in the same bucket whatever
        // their other fields hold.
        return Long.valueOf(mId).hashCode();
    }

    @Override
    public boolean isEnabled(DaoSession daoSession) {
        return false;
    }

    public void setArtist(String mArtistName) {
        this.mArtistName = mArtistName;
    }

    public void setArtworkUrl(String artwork_url) {

        mArtworkUrl = artwork_url;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    @Override
    public void setEnabled(Context context, DaoSession daoSession, boolean enable) {

    }

    public void setId(Long id) {
        mId = id;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public void setPosition(int position) {
        this.mPosition = position;
    }
}
