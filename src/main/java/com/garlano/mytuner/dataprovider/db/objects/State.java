package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOState;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOStateDao;

import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class State implements NavigationEntityItem {

    private final GDAOState mDbState;

    private State(GDAOState dbState) {
        mDbState = dbState;
    }

    // ==============================
    // Private static methods
    // ==============================

    /**
     * Convert a list of GDAOState to a list of State
     *
     * @param stateList List to convert
     * @return List of State
     */
    private static List<State> convertList(List<GDAOState> stateList) {
        if (stateList == null) {
            return null;
        }

        List<State> result = new ArrayList<>();
        for (GDAOState state : stateList) {
            if (state != null) {
                result.add(new State(state));
            }
        }

        return result;
    }

    // ==============================
    // Public static methods
    // ==============================

    /**
     * Get a state from the given ID
     *
     * @param session The DAO session
     * @param id      The state ID
     * @return State for the given ID or null
     */
    public static State get(DaoSession session, long id) {
        GDAOState dbState = session.getGDAOStateDao().loadByRowId(id);
        return dbState != null ? new State(dbState) : null;
    }

    /**
     * Get all states
     *
     * @param session The DAO session
     * @return All states
     */
    public static List<State> getAll(DaoSession session) {
        return convertList(session.getGDAOStateDao().queryBuilder().orderAsc(GDAOStateDao.Properties.Name).build().list());
    }

    /**
     * Get all states for a country
     *
     * @param session        The DAO session
     * @param idCountry The country ID
     * @return All states for the country
     */
    public static List<State> getAllForCountry(DaoSession session, long idCountry) {
        return convertList(session.getGDAOStateDao().queryBuilder().where(GDAOStateDao.Properties.Country.eq(idCountry)).orderAsc(GDAOStateDao.Properties.Name).build().list());
    }

    /**
     * Get states with radio entries
     *
     * @param session The DAO session
     * @return All states containing radio entries
     */
    public static List<State> getAllWithRadios(DaoSession session) {
        QueryBuilder<GDAOState> queryBuilder = session.getGDAOStateDao().queryBuilder().distinct();
        queryBuilder.orderAsc(GDAOStateDao.Properties.Name);
        Join stateCity = queryBuilder.join(GDAOStateDao.Properties.Id, GDAOCity.class, GDAOCityDao.Properties.State);
        Join cityRadioCity = queryBuilder.join(stateCity, GDAOCityDao.Properties.Id, GDAORadioCity.class, GDAORadioCityDao.Properties.City);
        queryBuilder.join(cityRadioCity, GDAORadioCityDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id)
                .where(GDAORadioDao.Properties.Hidden.eq(false));

        return convertList(queryBuilder.build().list());
    }

    /**
     * Get states with radio entries for a country
     *
     * @param session        The DAO session
     * @param idCountry The country ID
     * @return All states containing radio entries for the country
     */
    public static List<State> getAllWithRadiosForCountry(DaoSession session, long idCountry) {
        QueryBuilder<GDAOState> queryBuilder = session.getGDAOStateDao().queryBuilder().distinct().where(GDAOStateDao.Properties.Country.eq(idCountry));
        queryBuilder.orderAsc(GDAOStateDao.Properties.Name);
        Join stateCity = queryBuilder.join(GDAOStateDao.Properties.Id, GDAOCity.class, GDAOCityDao.Properties.State);
        Join cityRadioCity = queryBuilder.join(stateCity, GDAOCityDao.Properties.Id, GDAORadioCity.class, GDAORadioCityDao.Properties.City);
        queryBuilder.join(cityRadioCity, GDAORadioCityDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id)
                .where(GDAORadioDao.Properties.Hidden.eq(false));

        return convertList(queryBuilder.build().list());
    }

    // ==============================
    // Public methods
    // ==============================

    /**
     * Get the ID of the country that own this state
     *
     * @return The country ID or 0
     */
    public long getCountry() {
        return mDbState != null ? mDbState.getCountry() : 0;
    }

    public long getId() {
        return mDbState != null ? mDbState.getId() : 0;
    }

    /**
     * Get the name of the state
     *
     * @return The name
     */
    public String getName() {
        return mDbState != null ? mDbState.getName() : null;
    }

    @Override
    public String getSearchString() {
        return getName();
    }

    @Override
    public boolean isEnabled(DaoSession session) {
        return false;
    }

    @Override
    public void setEnabled(Context context, DaoSession session, boolean enabled) { }

    /**
     * Set the ID of the country that own this state
     *
     * @param idCountry The country ID
     */
    public void setCountry(long idCountry) {
        mDbState.setCountry(idCountry);
    }

    public void setId(long id) {
        mDbState.setId(id);
    }

    /**
     * Set the name of the state
     *
     * @param name The name
     */
    public void setName(String name) {
        mDbState.setName(name);
    }

    @Override
    public String getImageURL(boolean isTV) {
        return null;
    }

    @Override
    public long getObjectId() {
        return getId();
    }

    @Override
    public long getRank() {
        return 0;
    }

    @Override
    public String getImageURL(boolean isTV, int size) {
        return null;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return getName();
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return null;
    }
}
