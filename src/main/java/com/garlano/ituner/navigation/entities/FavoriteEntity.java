/*
 * Builds the lists of `FavoriteEntityItem` shown by `FavoritesPageFragment` tabs. `getEntityItems`
 * picks a loader from the `ListType` string in the bundle: recents, favorites, top radios, radios
 * near the device, or, for any other string, the items last passed to `setItems`. Each loader
 * gathers items into a `LinkedHashSet`, so entries equal by type and wrapped object collapse to
 * the first one while query order is kept, and then copies them into a list. `mSelectionTypes`
 * narrows the favorites and recents queries, `mListOrder` supplies the type tag for list-defined
 * items, and `mTabTitle` is the title.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.fragments.favorites.FavoritesPageFragment;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.RadioList;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FavoriteEntity extends NavigationEntity<FavoriteEntityItem> {

    private static final long serialVersionUID = -2883066687478845597L;

    public static final String TYPE_FAVORITES = "FAVORITES";
    public static final String TYPE_RECENTS = "RECENTS";
    public static final String TYPE_POPULAR = "COUNTRY_TOP";
    public static final String TYPE_NEAR_ME = "NEAR_ME";
    public static final String BUNDLE_LIST_TYPE_ARG = "ListType";
    /**
     * Maps each of the four predefined types to its header string resource. The map is static and
     * public, so it is shared by all instances.
     */
    public static final HashMap<String, Integer> mTitles = new HashMap<>();
    static {
        mTitles.put(TYPE_RECENTS, R.string.TRANS_HOME_HEADER_RECENTS);
        mTitles.put(TYPE_FAVORITES, R.string.TRANS_HOME_HEADER_FAVORITES);
        mTitles.put(TYPE_POPULAR, R.string.TRANS_HOME_HEADER_TOP);
        mTitles.put(TYPE_NEAR_ME, R.string.TRANS_HOME_HEADER_NEAR_ME);
    }
    /**
     * Returns true only for the four type constants; null and any other string give false.
     */
    public static boolean isPredefinedType(String type) {
        return TYPE_RECENTS.equals(type) || TYPE_FAVORITES.equals(type) || TYPE_NEAR_ME.equals(type) || TYPE_POPULAR.equals(type);
    }

    /**
     * Caps the popular and near-me queries at 60 radios.
     */
    private static final int TOP_COUNT = 60;
    private final String[] mListOrder;
    private final int[] mSelectionTypes;
    private final String mTabTitle;


    public FavoriteEntity(final String[] listOrder, final int[] selectionTypes, final String tabTitle) {
        mListOrder = listOrder;
        mSelectionTypes = selectionTypes;
        mTabTitle = tabTitle;
    }

    /**
     * Source for `loadListDefinedItems`. `setItems` replaces its contents wholesale, and null
     * simply empties it.
     */
    private final List<UserSelectable> mListDefinedItems = new ArrayList<>();

    public void setItems(final Collection<UserSelectable> items) {
        mListDefinedItems.clear();
        if (items != null) {
            mListDefinedItems.addAll(items);
        }
    }

    /**
     * Returns null, not an empty list, when the bundle is null or has no `ListType` entry. An
     * unrecognized type falls through to the list-defined items.
     */
    @Override
    public List<FavoriteEntityItem> getEntityItems(final Context context, final Bundle bundle) {
        List<FavoriteEntityItem> favoriteEntityItems = null;

        final String type = bundle != null ?
                bundle.getString(BUNDLE_LIST_TYPE_ARG) : null;

        if (type != null) {
            switch (type) {

                case TYPE_RECENTS: { // MRU list
                    favoriteEntityItems = loadRecents();
                    break;
                }
                case TYPE_FAVORITES: { // If the type is FAVORITES, load from DB the favorites
                    favoriteEntityItems = loadFavorites();
                    break;
                }
                case TYPE_POPULAR: {
                    favoriteEntityItems = loadPopularRadios();
                    break;
                }
                case TYPE_NEAR_ME: {
                    favoriteEntityItems = loadNearMe();
                    break;
                }
                default: {
                    favoriteEntityItems = loadListDefinedItems();
                    break;
                }
            }
        }

        return favoriteEntityItems;
    }


    /**
     * Keeps only rows whose referenced object still resolves and that are flagged as favorites.
     * The row's timestamp is carried into the item, but equality ignores it, so a duplicate object
     * keeps the first timestamp seen.
     */
    public List<FavoriteEntityItem> loadFavorites() {
        final DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        final Set<FavoriteEntityItem> tmpSet = new LinkedHashSet<>();
        List<UserSelectedEntity> list = UserSelectedEntity.getAll(daoSession, UserSelectedEntity.SUBTYPE_FAVORITE, mSelectionTypes);
        if (list != null) {
            for (final UserSelectedEntity userSelected : list) {
                if (userSelected.getObject(daoSession) != null && userSelected.isFavorite()) {
                    FavoriteEntityItem item = new FavoriteEntityItem(userSelected.getObject(daoSession), TYPE_FAVORITES, userSelected.getTimestamp());
                    tmpSet.add(item);
                }
            }
        }
        return new ArrayList<>(tmpSet);
    }

    public List<FavoriteEntityItem> loadRecents() {
        final DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        final Set<FavoriteEntityItem> tmpSet = new LinkedHashSet<>();
        List<UserSelectedEntity> list = UserSelectedEntity.getAll(daoSession, UserSelectedEntity.SUBTYPE_RECENT, mSelectionTypes);
        if (list != null) {
            for (final UserSelectedEntity userSelected : list) {
                if (userSelected.getObject(daoSession) != null && userSelected.isRecent()) {
                    FavoriteEntityItem item = new FavoriteEntityItem(userSelected.getObject(daoSession), TYPE_RECENTS, userSelected.getTimestamp());
                    tmpSet.add(item);
                }
            }
        }
        return new ArrayList<>(tmpSet);
    }

    public List<FavoriteEntityItem> loadListDefinedItems() {
        final Set<FavoriteEntityItem> tmpSet = new LinkedHashSet<>();
        for (final UserSelectable item : mListDefinedItems) {
            // Every item is tagged with the first entry of `mListOrder`, or "" when that array is
            // empty. Because all items share that one type, repeated objects collapse.
            tmpSet.add(new FavoriteEntityItem(item, mListOrder.length > 0 ? mListOrder[0] : ""));
        }
        return new ArrayList<>(tmpSet);
    }

    /**
     * Filters are checked in priority order. A radio list id above 0 wins, then a country id
     * (using the device location, which may be null), and otherwise the global top list is used.
     * For example, filters {RadioList: 0, Country: 5} take the country branch, since 0 is not
     * above 0.
     */
    public List<FavoriteEntityItem> loadPopularRadios() {
        final DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        final Long countryId = mFilters.get(Country.class);
        final Long radioListId = mFilters.get(RadioList.class);
        final List<Radio> tmpRadios = new ArrayList<>();

        final Double latitude = MytunerLocationManager.getLatitude();
        final Double longitude = MytunerLocationManager.getLongitude();

        if (radioListId != null && radioListId > 0) {
            final List<Radio> radios = Radio.getAllForRadioList(daoSession, radioListId);
            if (radios != null) {
                tmpRadios.addAll(radios);
            }
        } else if (countryId != null) {
            final List<Radio> radios = Radio.getTopForNearestState(daoSession, countryId, latitude, longitude, TOP_COUNT);
            if (radios != null) {
                tmpRadios.addAll(radios);
            }
        } else {
            final List<Radio> radios = Radio.getTop(daoSession, TOP_COUNT);
            if (radios != null) {
                tmpRadios.addAll(radios);
            }
        }

        final Set<FavoriteEntityItem> tmpSet = new LinkedHashSet<>();
        for (final Radio tmpRadio : tmpRadios) {
            tmpSet.add(new FavoriteEntityItem(tmpRadio, TYPE_POPULAR));
        }

        return new ArrayList<>(tmpSet);
    }


    /**
     * Returns an empty list when either coordinate is unknown.
     */
    public List<FavoriteEntityItem> loadNearMe() {
        final Set<FavoriteEntityItem> tmpSet = new LinkedHashSet<>();

        final Double latitude = MytunerLocationManager.getLatitude();
        final Double longitude = MytunerLocationManager.getLongitude();

        if (latitude != null && longitude != null) {
            final DaoSession daoSession = MyApplication.getInstance().getDaoSession();
            final List<Radio> radiosNearMe = Radio.getClosest(daoSession, latitude, longitude, TOP_COUNT);
            if (radiosNearMe != null) {
                for (Radio radio : radiosNearMe) {
                    tmpSet.add(new FavoriteEntityItem(radio, TYPE_NEAR_ME));
                }
            }
        }

        return new ArrayList<>(tmpSet);
    }


    @Override
    public Fragment getFragment() {
        return FavoritesPageFragment.newInstance(this);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_icon_and_text;
    }

    public String[] getListOrder() {
        return mListOrder;
    }

    public int[] getSelectionTypes() {
        return mSelectionTypes;
    }

    public String getTabTitle() {
        return mTabTitle;
    }

    /**
     * The context is not used; the title is the tab title given at construction.
     */
    @Override
    public String getTitle(Context ctx) {
        return mTabTitle;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

}
