/*
 * A "See more" navigation item tied to a whole NavigationEntity, which callers read through the
 * public field. Every interface method returns a constant: id 0, a fixed title, a drawable path in
 * place of an image URL, no subtitle or search string, rank 0, and never enabled; setEnabled does
 * nothing.
 */
package com.garlano.ituner.tv.model;

import android.content.Context;

import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

public class TVEntityMoreObject implements NavigationEntityItem {
    /**
     * The entity this tile was created for; set once in the constructor and never changed.
     */
    public final NavigationEntity mEntity;

    public TVEntityMoreObject(NavigationEntity entity) {
        mEntity = entity;
    }

    @Override
    public long getObjectId() {
        return 0;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return "See more";
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return null;
    }

    @Override
    public String getImageURL(boolean cacheIt) {
        // Returns a drawable path rather than a web URL; both overloads return it and ignore the
        // caching flag and the size.
        return "drawable/mytuner_vec_tv_icon_more_complete";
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
