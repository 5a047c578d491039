/*
 * Wraps greenDAO GDAOCity rows and answers location queries: listing all cities by name, listing
 * only cities linked through the radio–city table to at least one non-hidden radio, counting such
 * links for a country, and finding the city nearest a coordinate. The joined queries are built
 * once into static fields on first use and reused afterwards; forCurrentThread gives each thread
 * its own copy, whose parameters are set again on every call before it runs. Instances also serve
 * as navigation items, with a title made of the city name plus the state name when the city's
 * country uses states.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCountry;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioCityDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOState;

import de.greenrobot.dao.query.CountQuery;
import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class City implements NavigationEntityItem {

    /**
     * These cached queries are built from the first DaoSession passed in and then reused for every
     * later call, even when a different session is passed.
     */
    private static Query<GDAOCity> sGetCitiesWithRadios;
    private static Query<GDAOCity> sGetCitiesWithRadiosForCountryQuery;
    private static CountQuery<GDAORadioCity> sCountCitiesWithRadiosForCountryQuery;

    private final GDAOCity mDbCity;

    /**
     * Private, so instances come only from the query methods here.
     */
    private City(GDAOCity dbCity) {
        mDbCity = dbCity;
    }

    /**
     * Returns null for a null input, otherwise one wrapper per non-null row, keeping the query's
     * order.
     */
    private static List<City> convertList(List<GDAOCity> dbCities) {
        List<City> cities;
        if (dbCities == null) {
            cities = null;
        } else {
            cities = new ArrayList<>();
            for (GDAOCity dbCity : dbCities) {
                if (dbCity != null) {
                    cities.add(new City(dbCity));
                }
            }
        }
        return cities;
    }

    /**
     * Counts link-table rows whose radio is in the given country and not hidden; the count is
     * taken over the joined link rows, not over city rows.
     */
    public static long countAllWithRadiosForCountry(DaoSession daoSession, long country) {
        if (sCountCitiesWithRadiosForCountryQuery == null) {
            QueryBuilder<GDAORadioCity> radioCityQueryBuilder = daoSession.getGDAORadioCityDao().queryBuilder();
            radioCityQueryBuilder.distinct();
            // Joins the link table's radio column to radio ids so the radio's country and hidden
            // columns can be filtered.
            Join radioCityRadio = radioCityQueryBuilder.join(GDAORadioCityDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id);
            radioCityRadio.where(GDAORadioDao.Properties.Country.eq(country), GDAORadioDao.Properties.Hidden.eq(false));
            sCountCitiesWithRadiosForCountryQuery = radioCityQueryBuilder.buildCount();
        }

        // forCurrentThread returns this thread's own copy, so setting parameters here does not
        // disturb another thread running the same query.
        CountQuery<GDAORadioCity> query = sCountCitiesWithRadiosForCountryQuery.forCurrentThread();
        // Parameter 0 is the country condition and 1 the hidden condition, in the order the where
        // clauses were added; both are reset on every call because the cached query still holds
        // the values it was built with.
        query.setParameter(0, country);
        // Hidden is compared with 0, the stored form of false.
        query.setParameter(1, 0);
        return query.count();
    }

    public static City get(DaoSession daoSession, long id) {
        GDAOCity dbCity = daoSession.getGDAOCityDao().loadByRowId(id);
        return dbCity != null ? new City(dbCity) : null;
    }

    /**
     * Returns every city sorted by name, with no radio filter.
     */
    public static List<City> getAll(DaoSession daoSession) {
        List<GDAOCity> dbCities = daoSession.getGDAOCityDao().queryBuilder().orderAsc(GDAOCityDao.Properties.Name).build().list();
        return convertList(dbCities);
    }

    /**
     * Lists cities linked to at least one radio that is not hidden, each city once.
     */
    public static List<City> getAllWithRadios(DaoSession daoSession) {
        if (sGetCitiesWithRadios == null) {
            QueryBuilder<GDAOCity> cityQueryBuilder = daoSession.getGDAOCityDao().queryBuilder().orderAsc(GDAOCityDao.Properties.Name);
            cityQueryBuilder.distinct();
            // Joins city id to the link table's city column, then the link table's radio column to
            // radio ids; distinct keeps a city with several matching radios from appearing once
            // per radio.
            Join cityRadioCity = cityQueryBuilder.join(GDAOCityDao.Properties.Id, GDAORadioCity.class, GDAORadioCityDao.Properties.City);
            Join radioCityRadio = cityQueryBuilder.join(cityRadioCity, GDAORadioCityDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id);
            radioCityRadio.where(GDAORadioDao.Properties.Hidden.eq(false));
            sGetCitiesWithRadios = cityQueryBuilder.build();
        }

        // Both forCurrentThread calls return the same per-thread copy, so the parameter set here
        // applies to the list call on the next line.
        sGetCitiesWithRadios.forCurrentThread().setParameter(0, false);
        return convertList(sGetCitiesWithRadios.forCurrentThread().list());
    }

    public static List<City> getAllWithRadiosForCountry(DaoSession daoSession, long country) {
        if (sGetCitiesWithRadiosForCountryQuery == null) {
            // The country passed when the query is first built only fills a placeholder; every
            // call overwrites it through setParameter(0, ...).
            QueryBuilder<GDAOCity> cityQueryBuilder = daoSession.getGDAOCityDao().queryBuilder()
                    .where(GDAOCityDao.Properties.Country.eq(country))
                    .orderAsc(GDAOCityDao.Properties.Name);

            cityQueryBuilder.distinct();
            Join cityRadioCity = cityQueryBuilder.join(GDAOCityDao.Properties.Id, GDAORadioCity.class, GDAORadioCityDao.Properties.City);
            Join radioCityRadio = cityQueryBuilder.join(cityRadioCity, GDAORadioCityDao.Properties.Radio, GDAORadio.class, GDAORadioDao.Properties.Id);
            radioCityRadio.where(GDAORadioDao.Properties.Hidden.eq(false));
            sGetCitiesWithRadiosForCountryQuery = cityQueryBuilder.build();
        }

        Query<GDAOCity> query = sGetCitiesWithRadiosForCountryQuery.forCurrentThread();
        query.setParameter(0, country);
        // Parameter 1 is the hidden condition from the join, set to false so hidden radios never
        // qualify a city.
        query.setParameter(1, false);
        return convertList(query.list());
    }

    public static City getClosest(DaoSession daoSession, Double requestedLatitude, Double requestedLongitude) {
        City city = null;
        // Unless both coordinates are given, no query runs and null is returned.
        if (requestedLatitude != null && requestedLongitude != null) {
            QueryBuilder<GDAOCity> cityBuilder = daoSession.getGDAOCityDao().queryBuilder();
            // Longitude differences are weighted by cos² of the requested latitude because a
            // degree of longitude shrinks toward the poles, e.g. at latitude 60 the factor is
            // 0.25, so a 2° longitude gap weighs the same as a 1° latitude gap.
            final double k = Math.pow(Math.cos(Math.toRadians(requestedLatitude)), 2);
            // Locale.US keeps the decimal separator a dot so the raw SQL stays valid under locales
            // that use commas; T is the alias greenDAO gives the main table.
            cityBuilder.orderRaw(
                    String.format(Locale.US, "(ABS(%1$f-T.latitude) * ABS(%1$f-T.latitude)) + (ABS(%2$f-T.longitude) * ABS(%2$f-T.longitude)) * %3$f ASC",
                            requestedLatitude,
                            requestedLongitude,
                            k));
            // Keeping only the top-ranked row makes unique return the nearest city, or null when
            // the table is empty.
            cityBuilder.limit(1);
            GDAOCity dbCity = cityBuilder.build().unique();
            city = dbCity != null ? new City(dbCity) : null;
        }
        return city;
    }

    public static City getFirstForCountry(DaoSession daoSession, long country) {
        // No ordering is applied, so which city comes first depends on the database's row order.
        GDAOCity dbCity = daoSession.getGDAOCityDao().queryBuilder().where(GDAOCityDao.Properties.Country.eq(country)).limit(1).build().unique();
        return dbCity != null ? new City(dbCity) : null;
    }

    public long getCountry() {
        return mDbCity.getCountry();
    }

    public Country getCountryObject() {
        GDAOCountry country = mDbCity.getCountryObject();
        return country != null ? new Country(country) : null;
    }

    public long getId() {
        return mDbCity.getId();
    }

    @Override
    public String getImageURL(boolean hiRes) {
        return null;
    }

    @Override
    public String getImageURL(boolean hiRes, int size) {
        return null;
    }

    public float getLatitude() {
        return mDbCity.getLatitude();
    }

    public float getLongitude() {
        return mDbCity.getLongitude();
    }

    public String getName() {
        return mDbCity.getName();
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
    public String getSearchString() {
        return getName();
    }

    public long getState() {
        // A city with no state is reported as state 0.
        return mDbCity.getState() != null ? mDbCity.getState() : 0;
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return null;
    }

    @Override
    public CharSequence getTitle(Context context) {
        CharSequence title;
        GDAOCountry country = mDbCity != null ? mDbCity.getCountryObject() : null;
        // The state is appended only for countries flagged to use states, e.g. Springfield with
        // state Illinois becomes Springfield, Illinois; a missing state row leaves the name alone.
        if (country != null && country.getUse_states()) {
            GDAOState state = mDbCity.getStateObject();
            title = getName() + (state != null ? ", " + state.getName() : "");
        } else {
            title = getName();
        }
        return title;
    }

    /**
     * Cities never report themselves as enabled, and setEnabled below ignores its arguments.
     */
    @Override
    public boolean isEnabled(DaoSession daoSession) {
        return false;
    }

    public void setCountry(long country) {
        mDbCity.setCountry(country);
    }

    @Override
    public void setEnabled(Context context, DaoSession daoSession, boolean enabled) {
    }

    public void setId(long id) {
        mDbCity.setId(id);
    }

    public void setLatitude(float latitude) {
        mDbCity.setLatitude(latitude);
    }

    public void setLongitude(float longitude) {
        mDbCity.setLongitude(longitude);
    }

    public void setName(String name) {
        mDbCity.setName(name);
    }

    public void setState(long state) {
        mDbCity.setState(state);
    }

}
