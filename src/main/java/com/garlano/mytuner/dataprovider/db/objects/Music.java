/*
 * Wraps a GDAOTop row as a seekable, pausable Playable track with a single stream URL. The static
 * get, delete and insertOrReplace methods pass straight through to the DAO for this table. The
 * public no-argument constructor starts with a fresh empty row for the setters to fill before
 * insertOrReplace stores it. Image URLs are resized by rewriting a size token inside the stored
 * URL.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOTop;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Music extends Playable {

    /**
     * Matches a size token such as "100x100b". The target format uses argument 1 twice, so a size
     * of 400 gives "400x400b".
     */
    private static final String SIZE_REGEX = "\\d+x\\d+b";
    private static final String SIZE_TARGET_FORMAT = "%1$dx%1$db";

    private final GDAOTop mDbTop;

    public Music() {
        super();

        mDbTop = new GDAOTop();
    }

    private Music(GDAOTop dbTop) {
        super();

        mDbTop = dbTop;
    }

    /**
     * HELPERS
     */

    private static List<Music> convertList(List<GDAOTop> dbTops) {
        if (dbTops == null) {
            return null;
        }

        List<Music> tops = new ArrayList<>();
        Music top;
        for (GDAOTop dbTop : dbTops) {
            if (dbTop != null) {
                top = new Music(dbTop);
                tops.add(top);
            }
        }

        return tops;
    }

    /**
     * PUBLIC METHODS
     */

    public static Music get(DaoSession daoSession, long id) {
        // Returns null when no row has this row id.
        GDAOTop dbTop = daoSession.getGDAOTopDao().loadByRowId(id);
        return dbTop != null ? new Music(dbTop) : null;
    }

    public static void delete(DaoSession daoSession, long id) {
        daoSession.getGDAOTopDao().deleteByKey(id);
    }

    public static void insertOrReplace(DaoSession daoSession, Music top) {
        if (top.mDbTop != null) {
            // Writes the wrapped row, replacing any stored row that has the same key.
            daoSession.getGDAOTopDao().insertOrReplace(top.mDbTop);
        }
    }

    /**
     * PUBLIC PLAYABLE METHODS
     */

    @Override
    public boolean isPausable() {
        return true;
    }

    @Override
    public int getPlayerTypeFlags() {
        // Only the seekable bit is set, so isSeekable() is true and the recordable bit is off.
        return PLAYER_SEEKABLE;
    }

    @Override
    public List<StreamWrapper> getUrls() {
        List<StreamWrapper> wrappers = new ArrayList<>();
        // Always wraps exactly one stream, even when the stream URL is null.
        wrappers.add(new StreamWrapper(new URLWrapper(getStreamUrl())));
        return wrappers;
    }

    @Override
    public Music getMusic() {
        return this;
    }

    @Override
    public FileDescriptor getFileDescriptor(Context context, int streamerIndex) {
        return null;
    }

    @Override
    public long getFileDescriptorOffset() {
        // Music plays from its URL, so there is no file descriptor: it returns null, and the
        // offset and length are both -1.
        return -1;
    }

    @Override
    public long getFileDescriptorLength() {
        return -1;
    }

    /**
     * INTERFACE METHODS
     */

    @Override
    public long getObjectId() {
        return getId();
    }

    @Override
    public String getSearchString() {
        // Joins the name and artist with a space; a null artist shows up as the text "null".
        return String.format("%s %s", getName(), getArtist());
    }

    @Override
    public long getRank() {
        return 0;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return getName();
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return getArtist();
    }

    @Override
    public int getSelectedEntityType() {
        return UserSelectedEntity.TYPE_MUSIC;
    }

    @Override
    public String getImageURL(boolean isHighlighted) {
        // Uses a default size of 400.
        return getImageURL(isHighlighted, 400);
    }

    @Override
    public String getImageURL(boolean isHighlighted, int size) {
        String url = getImage();
        String sizeString = String.format(Locale.US, SIZE_TARGET_FORMAT, size);
        // Replaces every size token, for example "…/100x100bb.jpg" with a size of 600 becomes
        // "…/600x600bb.jpg". A URL without a token is returned unchanged, and a null image gives
        // an empty string.
        return url != null ? url.replaceAll(SIZE_REGEX, sizeString) : "";
    }

    /**
     * GETTERS & SETTERS
     */

    public Long getId() {
        return mDbTop.getId();
    }

    public void setId(Long id) {
        mDbTop.setId(id);
    }

    public String getName() {
        return mDbTop.getName();
    }

    public void setName(String name) {
        mDbTop.setName(name);
    }

    public String getArtist() {
        return mDbTop.getArtist();
    }

    public void setArtist(String artist) {
        mDbTop.setArtist(artist);
    }

    public String getCountryCode() {
        return mDbTop.getCountry_code();
    }

    public void setCountryCode(String country) {
        mDbTop.setCountry_code(country);
    }

    public String getImage() {
        return mDbTop != null ? mDbTop.getImage_url() : null;
    }

    public void setImageUrl(String url) {
        mDbTop.setImage_url(url);
    }

    public String getStreamUrl() {
        return mDbTop.getStream_url();
    }

    public void setStreamUrl(String url) {
        mDbTop.setStream_url(url);
    }
}
