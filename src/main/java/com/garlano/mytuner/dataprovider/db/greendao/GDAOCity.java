/*
 * Holds one row of the city table as nullable fields and lazily turns its country and state ids
 * into full objects through the DAO session. The DAO hands over the session through
 * __setDaoSession when it attaches an entity. Without that session the relation getters throw.
 * Each relation caches the loaded object together with the key it was loaded for. Changing the raw
 * id with setCountry or setState makes the next getter call reload, while the object setters keep
 * the id and the cache in step.
 */
package com.garlano.mytuner.dataprovider.db.greendao;

import de.greenrobot.dao.DaoException;

/**
 * Entity mapped to table "city".
 */
public class GDAOCity implements java.io.Serializable {

    private Long id;
    private String name;
    /**
     * Raw foreign key into the country table; getCountryObject compares it with
     * countryObject__resolvedKey to decide whether its cached object is stale.
     */
    private Long country;
    private Long state;
    private Float latitude;
    private Float longitude;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private GDAOCountry countryObject;
    /**
     * Key the cached countryObject was loaded for; while it is null nothing counts as resolved, so
     * a null country is looked up again on every call.
     */
    private Long countryObject__resolvedKey;

    private GDAOState stateObject;
    private Long stateObject__resolvedKey;

    public GDAOCity() {
    }

    public GDAOCity(Long id) {
        this.id = id;
    }

    public GDAOCity(Long id, String name, Long country, Long state, Float latitude, Float longitude) {
        this.id = id;
        this.name = name;
        this.country = country;
        this.state = state;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCountry() {
        return country;
    }

    public void setCountry(Long country) {
        this.country = country;
    }

    public Long getState() {
        return state;
    }

    public void setState(Long state) {
        this.state = state;
    }

    public Float getLatitude() {
        return latitude;
    }

    public void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    public void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    /** To-one relationship, resolved on first access. */
    public GDAOCountry getCountryObject() {
        Long __key = this.country;
        // Example: after setCountry(9) on a city whose cache holds country 7, the resolved key 7
        // no longer equals 9, so country 9 is loaded.
        if (countryObject__resolvedKey == null || !countryObject__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GDAOCountryDao targetDao = daoSession.getGDAOCountryDao();
            GDAOCountry countryObjectNew = targetDao.load(__key);
            // Only the assignment of object and key is locked, so the two change together; the
            // load above runs outside the lock.
            synchronized (this) {
                countryObject = countryObjectNew;
            	countryObject__resolvedKey = __key;
            }
        }
        return countryObject;
    }

    public void setCountryObject(GDAOCountry countryObject) {
        synchronized (this) {
            this.countryObject = countryObject;
            // The id is taken from the object, so passing null or a country without an id also
            // clears the foreign key.
            country = countryObject == null ? null : countryObject.getId();
            countryObject__resolvedKey = country;
        }
    }

    /** To-one relationship, resolved on first access. */
    public GDAOState getStateObject() {
        Long __key = this.state;
        if (stateObject__resolvedKey == null || !stateObject__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GDAOStateDao targetDao = daoSession.getGDAOStateDao();
            GDAOState stateObjectNew = targetDao.load(__key);
            synchronized (this) {
                stateObject = stateObjectNew;
            	stateObject__resolvedKey = __key;
            }
        }
        return stateObject;
    }

    public void setStateObject(GDAOState stateObject) {
        synchronized (this) {
            this.stateObject = stateObject;
            state = stateObject == null ? null : stateObject.getId();
            stateObject__resolvedKey = state;
        }
    }

}
