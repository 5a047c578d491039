package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;

import java.io.Serializable;

/**
 * An item shown in a navigation list: title, subtitle, image and the enabled state kept for it.
 */
public interface NavigationEntityItem extends Serializable {

    long getObjectId();

    String getSearchString();

    long getRank();

    CharSequence getTitle(Context context);

    CharSequence getSubTitle(Context context);

    String getImageURL(boolean isHighlighted);

    String getImageURL(boolean isHighlighted, int size);

    boolean isEnabled(DaoSession session);

    void setEnabled(Context context, DaoSession session, boolean enabled);
}
