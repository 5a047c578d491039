/*
 * A single menu row that links the screen it sits in to the screen it opens. Tapping it copies the
 * current screen's filters into the target and shows the target in R.id.container through
 * NavigationManager. It then reports the screen name to analytics. The rest of
 * NavigationEntityItem is answered with fixed values, because a row has no database identity.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.Locale;

public class MenuEntityItem implements NavigationEntityItem {
    private static final long serialVersionUID = -6478152735923245228L;

    private final String mScreenName;

    private final String mTitle;
    private final String mImageRes;

    /**
     * The screen that holds this row, named previousEntity in the constructor; its filters are the
     * source copied on click.
     */
    private final NavigationEntity<? extends NavigationEntityItem> mEntity;
    private final NavigationEntity<? extends NavigationEntityItem> mNextEntity;

    public MenuEntityItem(String screenName,
                          String title,
                          NavigationEntity<? extends NavigationEntityItem> previousEntity,
                          NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        this(screenName, title, null, previousEntity, nextEntity);
    }

    public MenuEntityItem(String screenName,
                          String title, String imageRes,
                          NavigationEntity<? extends NavigationEntityItem> previousEntity,
                          NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        mScreenName = screenName;
        mTitle = title;
        mImageRes = imageRes;
        mEntity = previousEntity;
        mNextEntity = nextEntity;
    }

    public void onClick(FragmentActivity activity) {
        // Filters are merged into the target before it is shown, so it sees this screen's Country
        // or other keys; the target object is reused on every click, so keys from earlier clicks
        // stay unless a new value replaces them.
        mNextEntity.setFilters(mEntity);
        NavigationManager.showScreen(activity, mNextEntity, R.id.container);

        // A row with a null or empty screen name still navigates but reports nothing.
        if (mScreenName != null && !mScreenName.isEmpty()) {
            AnalyticsManager.getInstance().reportScreenView(mScreenName);
        }
    }

    @Override
    public long getObjectId() {
        // An id of -1 and a rank of 0 mark a row that is not a stored object.
        return -1;
    }

    @Override
    public long getRank() {
        return 0;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return mTitle;
    }

    @Override
    public String getSearchString() {
        return getTitle(null).toString();
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return "";
    }

    @Override
    public String getImageURL(boolean bigSize) {
        // An image name such as ic_star becomes "drawable/ic_star"; Locale.US keeps formatting
        // independent of the device locale, size and tint are ignored, and a row without an image
        // gives null.
        return mImageRes != null ? String.format(Locale.US, "drawable/%s", mImageRes) : null;
    }

    @Override
    public String getImageURL(boolean bigSize, int tintColor) {
        return getImageURL(bigSize);
    }

    @Override
    public boolean isEnabled(DaoSession daoSession) {
        // Rows always report disabled, and setEnabled below does nothing.
        return false;
    }

    @Override
    public void setEnabled(Context context, DaoSession daoSession, boolean enabled) {

    }

    public NavigationEntity<? extends NavigationEntityItem> getNextEntity() {
        return mNextEntity;
    }
}
