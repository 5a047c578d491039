/*
 * Wraps a greenDAO GDAOCountry row so that a country can be shown as a NavigationEntityItem.
 * Static finders query the DaoSession's country DAO and wrap each non-null row they get back.
 * Getters and setters pass straight through to the wrapped row. The closest-country lookup goes
 * through City. The two radio checks compare City and Genre count queries against zero.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCountry;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOCountryDao;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class Country implements NavigationEntityItem {

    /**
     * Every getter and setter delegates to this row, and the constructor does not check it for
     * null.
     */
    private final GDAOCountry mDbCountry;

    /**
     * Package-private, unlike Genre's constructor, so other classes in this package can wrap a row
     * they already hold.
     */
    Country(GDAOCountry dbCountry) {
        mDbCountry = dbCountry;
    }

    /**
     * HELPERS
     */

    private static List<Country> convertList(List<GDAOCountry> dbCountries) {
        if (dbCountries == null) {
            return null;
        }

        List<Country> countries = new ArrayList<>();
        Country country;
        for (GDAOCountry dbCountry : dbCountries) {
            if (dbCountry != null) {
                country = new Country(dbCountry);
                countries.add(country);
            }
        }

        return countries;
    }

    /**
     * PUBLIC METHODS
     */

    public static Country getByCountryCode(DaoSession session, String code) {
        // The code is used as a LIKE pattern, so SQLite matches ASCII letters regardless of case,
        // and % or _ in the code act as wildcards. unique() expects at most one matching row.
        Query<GDAOCountry> query = session.getGDAOCountryDao().queryBuilder()
                .where(GDAOCountryDao.Properties.Code.like(code))
                .build();
        GDAOCountry dbCountry = query.unique();

        return dbCountry != null ? new Country(dbCountry) : null;
    }

    public static Country getById(DaoSession session, long id) {
        // Yields null when no row has this row id.
        GDAOCountry dbCountry = session.getGDAOCountryDao().loadByRowId(id);
        return dbCountry != null ? new Country(dbCountry) : null;
    }

    public static List<Country> getAll(DaoSession session) {
        QueryBuilder<GDAOCountry> qb = session.getGDAOCountryDao().queryBuilder();

        // Keeps only rows whose Show_in_list flag is set, sorted by name. getEnabled and
        // setEnabled(boolean) expose the same flag.
        Query<GDAOCountry> query = qb.where(GDAOCountryDao.Properties.Show_in_list.eq(true))
                .orderAsc(GDAOCountryDao.Properties.Name)
                .build();
        List<GDAOCountry> dbCountries = query.list();

        return convertList(dbCountries);
    }

    /**
     * Returns null if either coordinate is missing or if City finds no closest city. Otherwise it
     * returns the country of the nearest city.
     */
    public static Country getClosestCountry(DaoSession session, Double latitude, Double longitude) {
        if (latitude == null || longitude == null) {
            return null;
        } else {
            City city = City.getClosest(session, latitude, longitude);
            if (city != null) {
                return city.getCountryObject();
            } else {
                return null;
            }
        }
    }

    /**
     * True as soon as the city count for this country id is at least one.
     */
    public static boolean hasCitiesWithRadios(DaoSession session, long id) {
        return City.countAllWithRadiosForCountry(session, id) > 0;
    }

    public static boolean hasGenresWithRadios(DaoSession session, long id) {
        return Genre.countAllWithRadiosForCountry(session, id) > 0;
    }

    /**
     * INTERFACE METHODS
     */

    @Override
    public void setEnabled(Context context, DaoSession session, boolean value) {}

    /**
     * Reports false for every country whatever its Show_in_list flag, and the Context-taking
     * setEnabled above does nothing.
     */
    @Override
    public boolean isEnabled(DaoSession session) {
        return false;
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
    public long getRank() {
        return 0;
    }

    @Override
    public CharSequence getTitle(Context context) {
        return getName();
    }

    @Override
    public CharSequence getSubTitle(Context context) {
        return null;
    }

    @Override
    public String getImageURL(boolean isHighlighted) {
        // Builds a resource-style path from the code, for example "fr" gives
        // "drawable/country_fr". The highlight flag is ignored.
        return String.format("drawable/country_%s", getCode());
    }

    @Override
    public String getImageURL(boolean isHighlighted, int maxResolution) {
        // The resolution limit is ignored, so both overloads return the same path.
        return getImageURL(isHighlighted);
    }

    /**
     * GETTERS AND SETTERS
     */

    public long getId() {
        return mDbCountry.getId();
    }

    public void setId(long id) {
        mDbCountry.setId(id);
    }

    public boolean getEnabled() {
        return mDbCountry.getShow_in_list();
    }

    public void setEnabled(boolean value) {
        mDbCountry.setShow_in_list(value);
    }

    public String getName() {
        return mDbCountry.getName();
    }

    public void setName(String name) {
        mDbCountry.setName(name);
    }

    public String getCode() {
        return mDbCountry.getCode();
    }

    public void setCode(String code) {
        mDbCountry.setCode(code);
    }

    public boolean getUseStates() {
        return mDbCountry.getUse_states();
    }

    public void setUseStates(boolean useStates) {
        mDbCountry.setUse_states(useStates);
    }
}
