/*
 * Sets up one session over a SQLite database with a DAO for each of nineteen entity tables, all
 * working against that same database. The constructor copies each DAO's configuration from the
 * supplied map and gives each copy an identity scope of the requested type. It then builds each
 * DAO with its copy and this session, and registers the DAO under its entity class so the
 * session's generic entity methods can find it. Callers then fetch DAOs through the getters.
 * clear() empties the identity scope held in each of the nineteen config copies.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These are per-session copies of each DAO's configuration, and each copy holds the identity
     * scope that clear() empties. They must stay the very objects passed to the DAOs below, or
     * clear() would empty caches that no DAO uses.
     */
    private final DaoConfig gDAOAppPlaybackEventDaoConfig;
    private final DaoConfig gDAOAppPodcastEventDaoConfig;
    private final DaoConfig gDAOAppSongEventDaoConfig;
    private final DaoConfig gDAOAppUsageEventDaoConfig;
    private final DaoConfig gDAOCountryDaoConfig;
    private final DaoConfig gDAOStateDaoConfig;
    private final DaoConfig gDAOCityDaoConfig;
    private final DaoConfig gDAOGenreDaoConfig;
    private final DaoConfig gDAORadioDaoConfig;
    private final DaoConfig gDAORadioCityDaoConfig;
    private final DaoConfig gDAORadioGenreDaoConfig;
    private final DaoConfig gDAORadioListDaoConfig;
    private final DaoConfig gDAORadioListDetailDaoConfig;
    private final DaoConfig gDAOStreamDaoConfig;
    private final DaoConfig gDAOSettingsDaoConfig;
    private final DaoConfig gDAOTopDaoConfig;
    private final DaoConfig gDAOPodcastDaoConfig;
    private final DaoConfig gDAOOperationDaoConfig;
    private final DaoConfig gDAOUserSelectedEntityDaoConfig;

    /**
     * There is one DAO per table, created once in the constructor and returned unchanged by the
     * getters. Each is bound to this session and to the config copy of the same entity.
     */
    private final GDAOAppPlaybackEventDao gDAOAppPlaybackEventDao;
    private final GDAOAppPodcastEventDao gDAOAppPodcastEventDao;
    private final GDAOAppSongEventDao gDAOAppSongEventDao;
    private final GDAOAppUsageEventDao gDAOAppUsageEventDao;
    private final GDAOCountryDao gDAOCountryDao;
    private final GDAOStateDao gDAOStateDao;
    private final GDAOCityDao gDAOCityDao;
    private final GDAOGenreDao gDAOGenreDao;
    private final GDAORadioDao gDAORadioDao;
    private final GDAORadioCityDao gDAORadioCityDao;
    private final GDAORadioGenreDao gDAORadioGenreDao;
    private final GDAORadioListDao gDAORadioListDao;
    private final GDAORadioListDetailDao gDAORadioListDetailDao;
    private final GDAOStreamDao gDAOStreamDao;
    private final GDAOSettingsDao gDAOSettingsDao;
    private final GDAOTopDao gDAOTopDao;
    private final GDAOPodcastDao gDAOPodcastDao;
    private final GDAOOperationDao gDAOOperationDao;
    private final GDAOUserSelectedEntityDao gDAOUserSelectedEntityDao;

    /**
     * daoConfigMap must hold an entry for each of the nineteen DAO classes. If one is missing, get
     * returns null and the clone call throws NullPointerException, so no session is built. The
     * type argument picks the caching mode used by every DAO of this session.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // super(db) stores the database that every DAO of this session runs its SQL against.
        super(db);

        // Cloning leaves the map's config untouched for any other session built from the same map.
        // Without it, those sessions would share one identity scope and see each other's cached
        // entities.
        gDAOAppPlaybackEventDaoConfig = daoConfigMap.get(GDAOAppPlaybackEventDao.class).clone();
        // The scope must exist before the DAO is built below, because the DAO constructor takes
        // its identity scope from the config it is given.
        gDAOAppPlaybackEventDaoConfig.initIdentityScope(type);

        gDAOAppPodcastEventDaoConfig = daoConfigMap.get(GDAOAppPodcastEventDao.class).clone();
        gDAOAppPodcastEventDaoConfig.initIdentityScope(type);

        gDAOAppSongEventDaoConfig = daoConfigMap.get(GDAOAppSongEventDao.class).clone();
        gDAOAppSongEventDaoConfig.initIdentityScope(type);

        gDAOAppUsageEventDaoConfig = daoConfigMap.get(GDAOAppUsageEventDao.class).clone();
        gDAOAppUsageEventDaoConfig.initIdentityScope(type);

        gDAOCountryDaoConfig = daoConfigMap.get(GDAOCountryDao.class).clone();
        gDAOCountryDaoConfig.initIdentityScope(type);

        gDAOStateDaoConfig = daoConfigMap.get(GDAOStateDao.class).clone();
        gDAOStateDaoConfig.initIdentityScope(type);

        gDAOCityDaoConfig = daoConfigMap.get(GDAOCityDao.class).clone();
        gDAOCityDaoConfig.initIdentityScope(type);

        gDAOGenreDaoConfig = daoConfigMap.get(GDAOGenreDao.class).clone();
        gDAOGenreDaoConfig.initIdentityScope(type);

        gDAORadioDaoConfig = daoConfigMap.get(GDAORadioDao.class).clone();
        gDAORadioDaoConfig.initIdentityScope(type);

        gDAORadioCityDaoConfig = daoConfigMap.get(GDAORadioCityDao.class).clone();
        gDAORadioCityDaoConfig.initIdentityScope(type);

        gDAORadioGenreDaoConfig = daoConfigMap.get(GDAORadioGenreDao.class).clone();
        gDAORadioGenreDaoConfig.initIdentityScope(type);

        gDAORadioListDaoConfig = daoConfigMap.get(GDAORadioListDao.class).clone();
        gDAORadioListDaoConfig.initIdentityScope(type);

        gDAORadioListDetailDaoConfig = daoConfigMap.get(GDAORadioListDetailDao.class).clone();
        gDAORadioListDetailDaoConfig.initIdentityScope(type);

        gDAOStreamDaoConfig = daoConfigMap.get(GDAOStreamDao.class).clone();
        gDAOStreamDaoConfig.initIdentityScope(type);

        gDAOSettingsDaoConfig = daoConfigMap.get(GDAOSettingsDao.class).clone();
        gDAOSettingsDaoConfig.initIdentityScope(type);

        gDAOTopDaoConfig = daoConfigMap.get(GDAOTopDao.class).clone();
        gDAOTopDaoConfig.initIdentityScope(type);

        gDAOPodcastDaoConfig = daoConfigMap.get(GDAOPodcastDao.class).clone();
        gDAOPodcastDaoConfig.initIdentityScope(type);

        gDAOOperationDaoConfig = daoConfigMap.get(GDAOOperationDao.class).clone();
        gDAOOperationDaoConfig.initIdentityScope(type);

        gDAOUserSelectedEntityDaoConfig = daoConfigMap.get(GDAOUserSelectedEntityDao.class).clone();
        gDAOUserSelectedEntityDaoConfig.initIdentityScope(type);

        // The DAOs are created only after all nineteen configs have their scopes, and each one
        // receives this session as its owner.
        gDAOAppPlaybackEventDao = new GDAOAppPlaybackEventDao(gDAOAppPlaybackEventDaoConfig, this);
        gDAOAppPodcastEventDao = new GDAOAppPodcastEventDao(gDAOAppPodcastEventDaoConfig, this);
        gDAOAppSongEventDao = new GDAOAppSongEventDao(gDAOAppSongEventDaoConfig, this);
        gDAOAppUsageEventDao = new GDAOAppUsageEventDao(gDAOAppUsageEventDaoConfig, this);
        gDAOCountryDao = new GDAOCountryDao(gDAOCountryDaoConfig, this);
        gDAOStateDao = new GDAOStateDao(gDAOStateDaoConfig, this);
        gDAOCityDao = new GDAOCityDao(gDAOCityDaoConfig, this);
        gDAOGenreDao = new GDAOGenreDao(gDAOGenreDaoConfig, this);
        gDAORadioDao = new GDAORadioDao(gDAORadioDaoConfig, this);
        gDAORadioCityDao = new GDAORadioCityDao(gDAORadioCityDaoConfig, this);
        gDAORadioGenreDao = new GDAORadioGenreDao(gDAORadioGenreDaoConfig, this);
        gDAORadioListDao = new GDAORadioListDao(gDAORadioListDaoConfig, this);
        gDAORadioListDetailDao = new GDAORadioListDetailDao(gDAORadioListDetailDaoConfig, this);
        gDAOStreamDao = new GDAOStreamDao(gDAOStreamDaoConfig, this);
        gDAOSettingsDao = new GDAOSettingsDao(gDAOSettingsDaoConfig, this);
        gDAOTopDao = new GDAOTopDao(gDAOTopDaoConfig, this);
        gDAOPodcastDao = new GDAOPodcastDao(gDAOPodcastDaoConfig, this);
        gDAOOperationDao = new GDAOOperationDao(gDAOOperationDaoConfig, this);
        gDAOUserSelectedEntityDao = new GDAOUserSelectedEntityDao(gDAOUserSelectedEntityDaoConfig, this);

        // Each DAO is keyed by its entity class, not by the DAO class. This lets
        // AbstractDaoSession methods such as insert(entity) or load(Class, key) pick the DAO from
        // the object's class. An entity class left unregistered could not go through those generic
        // methods.
        registerDao(GDAOAppPlaybackEvent.class, gDAOAppPlaybackEventDao);
        registerDao(GDAOAppPodcastEvent.class, gDAOAppPodcastEventDao);
        registerDao(GDAOAppSongEvent.class, gDAOAppSongEventDao);
        registerDao(GDAOAppUsageEvent.class, gDAOAppUsageEventDao);
        registerDao(GDAOCountry.class, gDAOCountryDao);
        registerDao(GDAOState.class, gDAOStateDao);
        registerDao(GDAOCity.class, gDAOCityDao);
        registerDao(GDAOGenre.class, gDAOGenreDao);
        registerDao(GDAORadio.class, gDAORadioDao);
        registerDao(GDAORadioCity.class, gDAORadioCityDao);
        registerDao(GDAORadioGenre.class, gDAORadioGenreDao);
        registerDao(GDAORadioList.class, gDAORadioListDao);
        registerDao(GDAORadioListDetail.class, gDAORadioListDetailDao);
        registerDao(GDAOStream.class, gDAOStreamDao);
        registerDao(GDAOSettings.class, gDAOSettingsDao);
        registerDao(GDAOTop.class, gDAOTopDao);
        registerDao(GDAOPodcast.class, gDAOPodcastDao);
        registerDao(GDAOOperation.class, gDAOOperationDao);
        registerDao(GDAOUserSelectedEntity.class, gDAOUserSelectedEntityDao);
    }
    
    /**
     * Empties the identity scope cache of each of the nineteen DAOs. The next load builds fresh
     * objects from the database instead of returning ones cached earlier in this session. Objects
     * callers already hold are left as they are, and no database row is changed.
     */
    public void clear() {
        gDAOAppPlaybackEventDaoConfig.getIdentityScope().clear();
        gDAOAppPodcastEventDaoConfig.getIdentityScope().clear();
        gDAOAppSongEventDaoConfig.getIdentityScope().clear();
        gDAOAppUsageEventDaoConfig.getIdentityScope().clear();
        gDAOCountryDaoConfig.getIdentityScope().clear();
        gDAOStateDaoConfig.getIdentityScope().clear();
        gDAOCityDaoConfig.getIdentityScope().clear();
        gDAOGenreDaoConfig.getIdentityScope().clear();
        gDAORadioDaoConfig.getIdentityScope().clear();
        gDAORadioCityDaoConfig.getIdentityScope().clear();
        gDAORadioGenreDaoConfig.getIdentityScope().clear();
        gDAORadioListDaoConfig.getIdentityScope().clear();
        gDAORadioListDetailDaoConfig.getIdentityScope().clear();
        gDAOStreamDaoConfig.getIdentityScope().clear();
        gDAOSettingsDaoConfig.getIdentityScope().clear();
        gDAOTopDaoConfig.getIdentityScope().clear();
        gDAOPodcastDaoConfig.getIdentityScope().clear();
        gDAOOperationDaoConfig.getIdentityScope().clear();
        gDAOUserSelectedEntityDaoConfig.getIdentityScope().clear();
    }

    /**
     * Returns the same DAO instance on every call; each getter below follows this pattern for its
     * own table.
     */
    public GDAOAppPlaybackEventDao getGDAOAppPlaybackEventDao() {
        return gDAOAppPlaybackEventDao;
    }

    public GDAOAppPodcastEventDao getGDAOAppPodcastEventDao() {
        return gDAOAppPodcastEventDao;
    }

    public GDAOAppSongEventDao getGDAOAppSongEventDao() {
        return gDAOAppSongEventDao;
    }

    public GDAOAppUsageEventDao getGDAOAppUsageEventDao() {
        return gDAOAppUsageEventDao;
    }

    public GDAOCountryDao getGDAOCountryDao() {
        return gDAOCountryDao;
    }

    public GDAOStateDao getGDAOStateDao() {
        return gDAOStateDao;
    }

    public GDAOCityDao getGDAOCityDao() {
        return gDAOCityDao;
    }

    public GDAOGenreDao getGDAOGenreDao() {
        return gDAOGenreDao;
    }

    public GDAORadioDao getGDAORadioDao() {
        return gDAORadioDao;
    }

    public GDAORadioCityDao getGDAORadioCityDao() {
        return gDAORadioCityDao;
    }

    public GDAORadioGenreDao getGDAORadioGenreDao() {
        return gDAORadioGenreDao;
    }

    public GDAORadioListDao getGDAORadioListDao() {
        return gDAORadioListDao;
    }

    public GDAORadioListDetailDao getGDAORadioListDetailDao() {
        return gDAORadioListDetailDao;
    }

    public GDAOStreamDao getGDAOStreamDao() {
        return gDAOStreamDao;
    }

    public GDAOSettingsDao getGDAOSettingsDao() {
        return gDAOSettingsDao;
    }

    public GDAOTopDao getGDAOTopDao() {
        return gDAOTopDao;
    }

    public GDAOPodcastDao getGDAOPodcastDao() {
        return gDAOPodcastDao;
    }

    public GDAOOperationDao getGDAOOperationDao() {
        return gDAOOperationDao;
    }

    public GDAOUserSelectedEntityDao getGDAOUserSelectedEntityDao() {
        return gDAOUserSelectedEntityDao;
    }

}
