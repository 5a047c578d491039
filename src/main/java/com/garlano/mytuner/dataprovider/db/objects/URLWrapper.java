package com.garlano.mytuner.dataprovider.db.objects;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to store information about a resolved/unresolved URL
 *
 */
public class URLWrapper {

    // ==============================
    // Tag
    // ==============================

    private static final String TAG = URLWrapper.class.getSimpleName();

    // ==============================
    // Attributes
    // ==============================

    public List<String> mURLs = new ArrayList<>();

    /**
     * Current index of the next URL
     */
    private int mCurrentIndex = 0;

    /**
     * Whether a URL did play
     */
    private boolean mDidPlay = false;

    // ==============================
    // Constructors
    // ==============================

    public URLWrapper(String URL) {
        super();
        mURLs.add(URL);
    }

    public URLWrapper(List<String> URLs) {
        super();
        if (URLs != null) {
            mURLs.addAll(URLs);
        }
    }

    // ==============================
    // Public methods
    // ==============================

    /**
     * Check if the wrapper did play
     *
     * @return true if a URL was played, false otherwise
     */
    public boolean didPlay() {
        return mDidPlay;
    }

    /**
     * Get the next URL
     *
     * @return The next URL or null if there's not next URL
     */
    public String getNextURL() {
        String nextURL = null;
        if (mURLs != null && hasNext()) {
            nextURL = mURLs.get(mCurrentIndex);
            mCurrentIndex++;
        }

        return nextURL;
    }

    /**
     * Check if there's a next URL
     *
     * @return true if exists at least one next URL, false otherwise
     */
    public boolean hasNext() {
        Log.e(TAG, "mCurrentIndex: " + mCurrentIndex + " < " + "mURLs.size(): " + mURLs.size());
        return mCurrentIndex < mURLs.size();
    }

    /**
     * Set if the wrapper did play or not
     *
     * @param didPlay true if a URL was played, false otherwise
     */
    public void setDidPlay(boolean didPlay) {
        mDidPlay = didPlay;
    }
}
