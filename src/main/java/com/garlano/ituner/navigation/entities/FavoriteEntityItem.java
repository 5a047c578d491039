/*
 * Wraps a `UserSelectable` together with the list type it was loaded for and an optional
 * timestamp, defaulting to 0. Display methods delegate to the wrapped object and fall back to ""
 * or 0 when it is null. `equals` and `hashCode` compare type and wrapped object, which is what
 * lets `FavoriteEntity` drop duplicates with a `LinkedHashSet`. `delete` removes the underlying
 * favorite or recent record according to the type.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.google.common.hash.Hashing;

import java.util.Locale;

public class FavoriteEntityItem implements NavigationEntityItem {

    private static final long serialVersionUID = 2040322106316298339L;

    private final UserSelectable mItem;
    private final String mType;
    private final long mTimestamp;

    public FavoriteEntityItem(final UserSelectable item, final String type) {
        this(item, type, 0);
    }

    public FavoriteEntityItem(final UserSelectable item, final String type, final long timestamp) {
        mItem = item;
        mType = type;
        mTimestamp = timestamp;
    }

    @Override
    public CharSequence getTitle(Context ctx) {
        return mItem != null ? mItem.getTitle(ctx) : "";
    }

    @Override
    public String getImageURL(boolean big) {
        return mItem != null ? mItem.getImageURL(big) : "";
    }

    @Override
    public String getImageURL(boolean big, int maxDim) {
        return mItem != null ? mItem.getImageURL(big, maxDim) : "";
    }

    /**
     * Items here never report an enabled state, and `setEnabled` below does nothing.
     */
    @Override
    public boolean isEnabled(DaoSession db) {
        return false;
    }

    @Override
    public void setEnabled(Context ctx, DaoSession db, boolean enable) {
    }

    /**
     * The timestamp is ignored, so the same radio loaded twice for favorites is one item. The same
     * radio under favorites and recents gives two, because the types differ. An item with a null
     * type or object equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof FavoriteEntityItem) {
            if (this == o) {
                result = true;
            } else {
                final FavoriteEntityItem otherFavItem = (FavoriteEntityItem) o;
                result = mType != null &&
                        mType.equals(otherFavItem.mType) &&
                        mItem != null &&
                        mItem.equals(otherFavItem.mItem);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Agrees with `equals`: when either field is null it falls back to the identity hash,
        // matching the identity-only equality in that case.
        return mType != null && mItem != null ? 31 * mType.hashCode() + mItem.hashCode() : super.hashCode();
    }

    /**
     * `getTitle` is called with a null context, so the search text is whatever the wrapped item's
     * title gives without one.
     */
    @Override
    public String getSearchString() {
        return getTitle(null).toString();
    }

    /**
     * The MD5 of "type:className:objectId", for example "FAVORITES:<class name>:42", is formatted
     * with `Locale.US` so the id uses ASCII digits. `asLong` takes the first eight bytes of the
     * digest. The result is therefore the same for equal type, class and id across runs, unlike
     * the identity-hash fallback.
     */
    public long getUniqueId() {
        final long result = mType != null && mItem != null ?
                Hashing.md5().hashBytes(String.format(Locale.US, "%s:%s:%d", mType, mItem.getClass().getName(), mItem.getObjectId()).getBytes()).asLong() :
                this.hashCode();
        return result;
    }

    public UserSelectable getItem() {
        return mItem;
    }

    public String getType() {
        return mType;
    }

    @Override
    public long getObjectId() {
        return mItem.getObjectId();
    }

    @Override
    public CharSequence getSubTitle(Context ctx) {
        return mItem != null ? mItem.getSubTitle(ctx) : "";
    }

    @Override
    public long getRank() {
        return mItem != null ? mItem.getRank() : 0;
    }

    public long getTimestamp() {
        return mTimestamp;
    }
    /**
     * Favorites are deleted and synced using the app codename, and recents are removed from the
     * recent list. Any other type, such as popular or near me, leaves storage untouched.
     */
    public void delete(final Context ctx) {
        final DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        switch (mType) {
            case FavoriteEntity.TYPE_FAVORITES: {
                UserSelectedEntity.deleteFavoriteAndSync(ctx, daoSession, AppSettingsManager.getInstance().getAppCodename(), mItem);
                break;
            }
            case FavoriteEntity.TYPE_RECENTS: {
                UserSelectedEntity.removeRecent(ctx, daoSession, mItem);
                break;
            }
            default: {
                break;
            }
        }
    }
}
