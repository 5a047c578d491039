/*
 * Describes a music track shipped with the app and resolves its audio into a FileDescriptor plus
 * offset and length for a player. getFileDescriptor reruns the lookup on each call: it first opens
 * the file from the APK assets under music/, then looks in the main expansion file of the given
 * version on external storage, and an entry found there replaces the asset result. The resolved
 * descriptor, offset and length are kept in public fields that the offset and length getters
 * return, so those getters reflect the most recent getFileDescriptor call. The class also supplies
 * display strings, an artist-then-title ordering and a time-limit test for playback.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

public class BundledMusic extends Playable implements Comparable<BundledMusic> {

    private static final long serialVersionUID = -331205634000861360L;
    /**
     * In milliseconds: 30 * 1000 = 30,000, compared with the duration given to testReachedLimit.
     */
    private static final long TIME_LIMIT = 30 * 1000L; // 30 sec.

    public long mId;
    public String mArtist;
    public String mTitle;
    public String mWikiUrl;
    public String mImageUrl;
    public String mFileName;

    /**
     * When true, testReachedLimit always returns false; when false, it returns true once the
     * duration reaches TIME_LIMIT.
     */
    public boolean mFreeVersion;

    // FileDescriptor info
    public FileDescriptor mFileDescriptor;
    /**
     * Byte offset and length of the track inside the file behind mFileDescriptor, valid only
     * together with that descriptor.
     */
    public long mFileDescriptorOffset;
    public long mFileDescriptorLength;

    /**
     * If neither source finds the file, the three descriptor fields keep whatever an earlier call
     * stored.
     */
    private void getFileInfo(Context context, int obbVersion) {
        AssetFileDescriptor afd = null;

        // Try to get it from the APK (NO NEED FOR OBB)
        try {
            if (mFileName != null && !mFileName.isEmpty()) {
                // Asset lookup uses the music/ prefix; on an IOException the error is printed and
                // the expansion lookup still runs.
                afd = context.getAssets().openFd("music/" + mFileName);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Try to get it from the OBB
        try {
            String packageName = context.getApplicationContext().getPackageName();
            Vector<String> paths = new Vector<>();
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File root = Environment.getExternalStorageDirectory();
                // Builds <external storage>/Android/obb/<package name> and tries only
                // main.<version>.<package name>.obb inside it, e.g. version 3 gives
                // main.3.<package name>.obb.
                File obbDir = new File(root.toString() + "/Android/obb/" + packageName);
                if (obbDir.exists()) {
                    // A version of zero or less skips the expansion file entirely, leaving the
                    // path list empty.
                    if (obbVersion > 0) {
                        String path = obbDir + File.separator + "main." + obbVersion + "." + packageName + ".obb";
                        File f = new File(path);
                        if (f.isFile()) {
                            paths.add(path);
                        }
                    }
                }
            }

            String[] optList = new String[paths.size()];
            paths.toArray(optList);

            ZipResourceFile expansionFile = APKExpansionSupport.getResourceZipFile(optList);
            if (expansionFile != null && mFileName != null && !mFileName.isEmpty()) {
                String name = mFileName;
                // Expansion entries are keyed by the bare file name, without the music/ prefix
                // used for assets.
                ZipResourceFile.ZipEntryRO zipEntry = expansionFile.mHashMap.get(name);
                if (zipEntry != null) {
                    // A descriptor found in the expansion file overrides one already opened from
                    // the assets.
                    afd = zipEntry.getAssetFileDescriptor();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (afd != null) {
            mFileDescriptor = afd.getFileDescriptor();
            mFileDescriptorOffset = afd.getStartOffset();
            mFileDescriptorLength = afd.getLength();
        }
    }

    /**
     * Bundled tracks carry no Music object; their audio is reached through the file descriptor
     * instead.
     */
    @Override
    public Music getMusic() {
        return null;
    }

    @Override
    public FileDescriptor getFileDescriptor(Context context, int obbVersion) {
        getFileInfo(context, obbVersion);
        return mFileDescriptor;
    }

    @Override
    public long getFileDescriptorOffset() {
        return mFileDescriptorOffset;
    }

    @Override
    public long getFileDescriptorLength() {
        return mFileDescriptorLength;
    }

    @Override
    public int getPlayerTypeFlags() {
        // Reports only the seekable flag for bundled tracks.
        return PLAYER_SEEKABLE;
    }

    @Override
    public List<StreamWrapper> getUrls() {
        return null;
    }

    @Override
    public long getObjectId() {
        return mId;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return mTitle;
    }

    /**
     * A missing artist is shown as an empty subtitle rather than null.
     */
    @Override
    public CharSequence getSubTitle(Context context) {
        return mArtist != null ? mArtist : "";
    }

    @Override
    public long getRank() {
        return 0;
    }

    /**
     * Drops the extension and lowercases the rest under a drawable/ prefix, e.g. Cover_Art.PNG
     * becomes drawable/cover_art; an empty or null name gives an empty string.
     */
    @Override
    public String getImageURL(boolean hiRes) {
        return mImageUrl != null && !mImageUrl.isEmpty() ? "drawable/" + mImageUrl.substring(0, mImageUrl.lastIndexOf('.')).toLowerCase() : "";
    }

    /**
     * The size argument is ignored; the result is the same as the one-argument form.
     */
    @Override
    public String getImageURL(boolean hiRes, int size) {
        return getImageURL(hiRes);
    }

    @Override
    public String getSearchString() {
        return mTitle + " " + mArtist;
    }

    @Override
    public int getSelectedEntityType() {
        return UserSelectedEntity.TYPE_BUNDLED_MUSIC;
    }

    /**
     * Sorts by artist first, and by title only among tracks whose artists are equal.
     */
    @Override
    public int compareTo(BundledMusic another) {
        return mArtist.equals(another.mArtist) ? mTitle.compareTo(another.mTitle) : mArtist.compareTo(another.mArtist);
    }

    @Override
    public boolean testReachedLimit(long duration) {
        if (mFreeVersion) {
            return false;
        } else {
            return duration >= TIME_LIMIT;
        }
    }

    @Override
    public boolean isPausable() {
        return false;
    }
}
