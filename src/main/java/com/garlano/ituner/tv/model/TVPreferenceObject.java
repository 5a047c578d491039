/*
 * Adapts a fixed id, title and icon name to the NavigationEntityItem interface. Everything else
 * returns a constant: no subtitle or search string, rank 0, never enabled, and setEnabled does
 * nothing.
 */
package com.garlano.ituner.tv.model;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.Locale;

public class TVPreferenceObject implements NavigationEntityItem {
    public final String mId;
    public final String mTitle;
    public final String mIconRes;

    public TVPreferenceObject(String id, String title, String iconRes) {
        mId = id;
        mTitle = title;
        mIconRes = iconRes;
    }

    @Override
    public long getObjectId() {
        // The id is the String hash widened to long, so it stays within int range and equal
        // strings give equal ids; a null id throws NullPointerException.
        return mId.hashCode();
    }

    @Override
    public CharSequence getTitle(Context context) {
        return mTitle;
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return null;
    }

    @Override
    public String getImageURL(boolean cacheIt) {
        // Builds a drawable path from the icon name, so an icon named "settings" gives
        // "drawable/settings"; Locale.US keeps the formatting independent of the device locale.
        return String.format(Locale.US, "drawable/%s", mIconRes);
    }

    @Override
    public String getImageURL(boolean cacheIt, int size) {
        return getImageURL(cacheIt);
    }

    @Override
    public boolean isEnabled(DaoSession session) {
        return false;
    }

    @Override
    public void setEnabled(Context context, DaoSession session, boolean isEnabled) {

    }

    @Override
    public String getSearchString() {
        return null;
    }

    @Override
    public long getRank() {
        return 0;
    }
}
