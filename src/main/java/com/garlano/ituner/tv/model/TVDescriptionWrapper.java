package com.garlano.ituner.tv.model;

/**
 * Title and subtitle of the playback controls row, shown by TVDescriptionPresenter.
 */
public class TVDescriptionWrapper {
    private String mTitle;
    private String mSubtitle;

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public void setSubtitle(String subtitle) {
        mSubtitle = subtitle;
    }
}
