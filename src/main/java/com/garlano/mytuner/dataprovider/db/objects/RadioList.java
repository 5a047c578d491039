/*
 * Wraps a GDAORadioList row as a navigation item and provides static lookups of radio lists: by
 * id, all by rank, or only those holding visible radios. The current list is kept as a long
 * preference through PreferencesHelpers: setCurrent stores its id, or -1 for none, and getCurrent
 * reads it back and loads the row. Field getters and setters delegate to the wrapped entity.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioList;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetail;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioListDetailDao;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;

import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class RadioList implements NavigationEntityItem {

    private final GDAORadioList mDbRadioList;


    // ----------------------------------------------------------------------------
    // c'tor
    // ----------------------------------------------------------------------------
    private RadioList(GDAORadioList dbRadioList) {
        mDbRadioList = dbRadioList;
    }

    // ----------------------------------------------------------------------------
    // convertList helper
    // ----------------------------------------------------------------------------
    private static List<RadioList> convertList(List<GDAORadioList> list) {
        // Null input gives null; null entries are skipped.
        List<RadioList> resList = null;
        if (list != null) {
            resList = new ArrayList<>();
            for (GDAORadioList dbRadioList : list) {
                if (dbRadioList != null) {
                    resList.add(new RadioList(dbRadioList));
                }
            }
        }
        return resList;
    }

    // ----------------------------------------------------------------------------
    // modelObject methods
    // ----------------------------------------------------------------------------
    public static RadioList get(DaoSession session, long id) {
        GDAORadioList list = session.getGDAORadioListDao().loadByRowId(id);
        return list != null ? new RadioList(list) : null;
    }

    public static List<RadioList> getAll(DaoSession session) {
        // Every list, sorted by rank ascending.
        return convertList(session.getGDAORadioListDao().queryBuilder().orderAsc(GDAORadioListDao.Properties.Rank).build().list());
    }

    public static List<RadioList> getAllWithRadios(DaoSession session) {
        QueryBuilder<GDAORadioList> qb = session.getGDAORadioListDao().queryBuilder().orderAsc(GDAORadioListDao.Properties.Rank);
        qb.distinct();
        // Joins list to details on Radio_list, then details.Radio to radio Id, keeping lists with
        // at least one non-hidden radio; distinct keeps each list once despite many matching
        // details.
        Join detailJoin = qb.join(GDAORadioListDao.Properties.Id, GDAORadioListDetail.class, GDAORadioListDetailDao.Properties.Radio_list);
        qb.join(detailJoin, GDAORadioListDetailDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id).where(GDAORadioDao.Properties.Hidden.eq(false));
        return convertList(qb.build().list());
    }

    public static RadioList getCurrent(Context context, DaoSession session) {
        RadioList currentList = null;
        // -1 is the default meaning no list was stored.
        long currentListId = PreferencesHelpers.getLongSetting(context, R.string.pref_key_cr_current_radio_list, -1);
        if (currentListId != -1) {
            // May still be null when the stored id no longer matches a row.
            currentList = get(session, currentListId);
        }
        return currentList;
    }

    public static boolean hasStates(DaoSession session) {
        // True only when more than one list row exists; zero or one row gives false.
        return session.getGDAORadioListDao().count() > 1;
    }

    public static void setCurrent(Context context, RadioList currentList) {
        // A null list stores -1, which getCurrent reads as no current list.
        long currentListId = currentList != null ? currentList.getId() : -1;
        PreferencesHelpers.setLongSetting(context, R.string.pref_key_cr_current_radio_list, currentListId);
    }

    @Override
    public long getRank() {
        // The stored rank is narrowed to int, then widened back to long on return.
        return mDbRadioList.getRank().intValue();
    }


    // ----------------------------------------------------------------------------
    // field methods
    // ----------------------------------------------------------------------------


    public long getId() {
        return mDbRadioList.getId();
    }

    @Override
    public String getImageURL(boolean tvos) {
        // Lists carry no image, and the width overload returns this same null.
        return null;
    }

    @Override
    public String getImageURL(boolean tvos, int width) {
        return getImageURL(tvos);
    }

    public String getName() {
        return mDbRadioList.getName();
    }

    @Override
    public long getObjectId() {
        return getId();
    }

    @Override
    public String getSearchString() {
        return getName();
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return null;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return getName();
    }

    @Override
    public boolean isEnabled(DaoSession session) {
        // Lists always report disabled, and setEnabled ignores changes.
        return false;
    }

    @Override
    public void setEnabled(Context context, DaoSession session, boolean enabled) {/* Do nothing*/}


    public void setId(long id) {
        mDbRadioList.setId(id);
    }

    public void setName(String name) {
        mDbRadioList.setName(name);
    }

    public void setRank(int rank) {
        mDbRadioList.setRank(rank);
    }

}
