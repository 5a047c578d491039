/*
 * Wraps GDAOGenre rows as NavigationEntityItems and provides lookups: a genre by id, all genres by
 * name, genres with non-hidden radios in a country, and the genres of one radio. The join and
 * count queries are built once with the first caller's values and cached in static fields. Each
 * call takes a per-thread copy with forCurrentThread() and rebinds values by position, so the
 * order of the where conditions at build time fixes the parameter indexes.
 * Country.hasGenresWithRadios tests the count query against zero.
 */
package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOGenre;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOGenreDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadio;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioDao;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenre;
import com.garlano.mytuner.dataprovider.db.greendao.GDAORadioGenreDao;

import de.greenrobot.dao.query.CountQuery;
import de.greenrobot.dao.query.Join;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class Genre implements NavigationEntityItem {

    private final GDAOGenre mDbGenre;

    /**
     * Built lazily on first use, with that call's id baked in; later calls rely on setParameter to
     * replace it.
     */
    private static Query<GDAOGenre> sGetAllWithRadiosForCountryQuery;
    private static CountQuery<GDAORadioGenre> sCountGenresWithRadiosForCountryQuery;
    private static Query<GDAOGenre> sGetAllForRadioQuery;

    private Genre(GDAOGenre dbGenre) {
        mDbGenre = dbGenre;
    }

    /**
     * Same contract as the other wrappers: null input gives null, and null rows are dropped.
     */
    private static List<Genre> convertList(List<GDAOGenre> dbGenres) {
        if (dbGenres == null) {
            return null;
        }

        List<Genre> genres = new ArrayList<>();
        Genre genre;
        for (GDAOGenre dbGenre : dbGenres) {
            if (dbGenre != null) {
                genre = new Genre(dbGenre);
                genres.add(genre);
            }
        }

        return genres;
    }

    /**
     * PUBLIC METHODS
     */

    public static Genre get(DaoSession daoSession, long id) {
        // Filters on the Id column and expects at most one row; no match gives null.
        final Query<GDAOGenre> query = daoSession
                .getGDAOGenreDao()
                .queryBuilder()
                .where(GDAOGenreDao.Properties.Id.eq(id))
                .build();
        GDAOGenre dbGenre = query.unique();
        return dbGenre != null ? new Genre(dbGenre) : null;
    }

    public static List<Genre> getAll(DaoSession session) {
        Query<GDAOGenre> query = session.getGDAOGenreDao()
                .queryBuilder()
                .orderAsc(GDAOGenreDao.Properties.Name)
                .build();
        List<GDAOGenre> dbGenres = query.list();

        return convertList(dbGenres);
    }

    public static List<Genre> getAllWithRadiosForCountry(DaoSession session, long countryId) {

        if (sGetAllWithRadiosForCountryQuery == null) {
            final QueryBuilder<GDAOGenre> genresQb = session.getGDAOGenreDao().queryBuilder();
            // Uses distinct because a genre joins once per matching radio; without it, a genre
            // with three radios in the country would appear three times.
            QueryBuilder<GDAOGenre> qb = genresQb.distinct().orderAsc(GDAOGenreDao.Properties.Name);

            // The first join links the genre id to RadioGenre.Genre. The second join starts from
            // that join and links RadioGenre.Radio to Radio.Id, giving genre to radiogenre to
            // radio.
            Join radiosJoin = qb.join(GDAOGenreDao.Properties.Id,
                    GDAORadioGenre.class,
                    GDAORadioGenreDao.Properties.Genre);
            Join<?, GDAORadio> radiosJoin2 = qb.join(radiosJoin,
                    GDAORadioGenreDao.Properties.Radio,
                    GDAORadio.class,
                    GDAORadioDao.Properties.Id);
            // These two conditions become parameter 0 (country id) and parameter 1 (hidden), which
            // setParameter below relies on.
            radiosJoin2.where(GDAORadioDao.Properties.Country.eq(countryId),
                    GDAORadioDao.Properties.Hidden.eq(false));
            sGetAllWithRadiosForCountryQuery = qb.build();
        }

        // forCurrentThread() puts the build-time values back on each call, so it is taken once and
        // the values set here are those list() runs with.
        Query<GDAOGenre> query = sGetAllWithRadiosForCountryQuery.forCurrentThread();
        query.setParameter(0, countryId);
        // Hidden is bound as 0 because greenDAO stores booleans as integers, so 0 selects radios
        // that are not hidden.
        query.setParameter(1, 0);

        List<GDAOGenre> dbGenres = query.list();
        return convertList(dbGenres);
    }

    public static long countAllWithRadiosForCountry(DaoSession daoSession, long countryId) {
        if (sCountGenresWithRadiosForCountryQuery == null) {
            // Counts RadioGenre rows, not distinct genres: two radios in the country with two
            // genres each count as 4.
            QueryBuilder<GDAORadioGenre> qb = daoSession.getGDAORadioGenreDao().queryBuilder();

            //"SELECT * FROM radiogenre rg INNER JOIN radios r ON rg.radioid = r.id"
            qb.join(GDAORadioGenreDao.Properties.Radio,
                            GDAORadio.class,
                            GDAORadioDao.Properties.Id)
                    .where(GDAORadioDao.Properties.Country.eq(countryId),
                            GDAORadioDao.Properties.Hidden.eq(false));

            sCountGenresWithRadiosForCountryQuery = qb.buildCount();
        }

        // Same positional binding as the list query: 0 is the country id, and 1 is hidden set to
        // 0.
        CountQuery<GDAORadioGenre> query = sCountGenresWithRadiosForCountryQuery.forCurrentThread();
        query.setParameter(0, countryId);
        query.setParameter(1, 0);
        return query.count();
    }

    public static List<Genre> getAllForRadio(DaoSession daoSession, long id) {

        if (sGetAllForRadioQuery == null) {
            final QueryBuilder<GDAOGenre> genresQb = daoSession.getGDAOGenreDao().queryBuilder();
            // Distinct guards against one genre appearing once per link row for the same radio.
            QueryBuilder<GDAOGenre> qb = genresQb.distinct().orderAsc(GDAOGenreDao.Properties.Name);

            Join radioGenresJoin = qb.join(GDAOGenreDao.Properties.Id,
                    GDAORadioGenre.class,
                    GDAORadioGenreDao.Properties.Genre);

            Join<?, ?> radiosJoin = qb.join(radioGenresJoin,
                    GDAORadioGenreDao.Properties.Radio,
                    GDAORadio.class,
                    GDAORadioDao.Properties.Id);

            // This is the only condition, so only parameter 0 exists and it is rebound per call.
            radiosJoin.where(GDAORadioDao.Properties.Id.eq(id));
            sGetAllForRadioQuery = qb.build();
        }

        Query<GDAOGenre> query = sGetAllForRadioQuery.forCurrentThread();
        query.setParameter(0, id);

        List<GDAOGenre> dbGenres = query.list();
        return convertList(dbGenres);
    }

    /**
     * INTERFACE METHODS
     */

    @Override
    public void setEnabled(Context context, DaoSession session, boolean value) {}

    @Override
    public boolean isEnabled(DaoSession session) {
        // Genres are never reported as enabled, and the Context-taking setEnabled above does
        // nothing.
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
        // Genres have no image, and the sized overload below returns this same null.
        return null;
    }

    @Override
    public String getImageURL(boolean isHighlighted, int maxResolution) {
        return getImageURL(isHighlighted);
    }

    /**
     * GETTERS AND SETTERS
     */

    public long getId() {
        return mDbGenre.getId();
    }

    public void setId(long id) {
        mDbGenre.setId(id);
    }

    public String getName() {
        return mDbGenre.getName();
    }

    public void setName(String name) {
        mDbGenre.setName(name);
    }
}
