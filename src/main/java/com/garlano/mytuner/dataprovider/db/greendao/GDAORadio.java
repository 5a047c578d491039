package com.garlano.mytuner.dataprovider.db.greendao;

import java.util.List;
import de.greenrobot.dao.DaoException;

// KEEP INCLUDES - put your custom includes here
import android.content.Context;
import android.database.Cursor;
// KEEP INCLUDES END

/**
 * Entity mapped to table "radio".
 */
public class GDAORadio implements java.io.Serializable {

    private Long id;
    private String name;
    private Long country;
    private Long ord;
    private String image_url;
    private Boolean hidden;
    private Boolean has_metadata;
    private Boolean ignore_metadata;
    private String geolocation_codes;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private List<GDAOStream> gDAOStreamList;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public GDAORadio() {
    }

    public GDAORadio(Long id) {
        this.id = id;
    }

    public GDAORadio(Long id, String name, Long country, Long ord, String image_url, Boolean hidden, Boolean has_metadata, Boolean ignore_metadata, String geolocation_codes) {
        this.id = id;
        this.name = name;
        this.country = country;
        this.ord = ord;
        this.image_url = image_url;
        this.hidden = hidden;
        this.has_metadata = has_metadata;
        this.ignore_metadata = ignore_metadata;
        this.geolocation_codes = geolocation_codes;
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

    public Long getOrd() {
        return ord;
    }

    public void setOrd(Long ord) {
        this.ord = ord;
    }

    public String getImage_url() {
        return image_url;
    }

    public void setImage_url(String image_url) {
        this.image_url = image_url;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Boolean getHas_metadata() {
        return has_metadata;
    }

    public void setHas_metadata(Boolean has_metadata) {
        this.has_metadata = has_metadata;
    }

    public Boolean getIgnore_metadata() {
        return ignore_metadata;
    }

    public void setIgnore_metadata(Boolean ignore_metadata) {
        this.ignore_metadata = ignore_metadata;
    }

    public String getGeolocation_codes() {
        return geolocation_codes;
    }

    public void setGeolocation_codes(String geolocation_codes) {
        this.geolocation_codes = geolocation_codes;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<GDAOStream> getGDAOStreamList() {
        if (gDAOStreamList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GDAOStreamDao targetDao = daoSession.getGDAOStreamDao();
            List<GDAOStream> gDAOStreamListNew = targetDao._queryGDAORadio_GDAOStreamList(id);
            synchronized (this) {
                if(gDAOStreamList == null) {
                    gDAOStreamList = gDAOStreamListNew;
                }
            }
        }
        return gDAOStreamList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetGDAOStreamList() {
        gDAOStreamList = null;
    }

    // KEEP METHODS - put your custom methods here
    /**
     * The radio's cities, each with its frequency when one is set, as in "London - 100.9 FM".
     * Returns "" when the radio has no city or the entity is detached from its session.
     */
    public CharSequence getSubtitle(Context context) {
        if (daoSession == null) {
            return "";
        }
        Cursor cursor = daoSession.getDatabase().rawQuery("SELECT group_concat(c.name || CASE WHEN rc.frequency!='' THEN ' - ' || rc.frequency ELSE '' END, ', ')\n" +
                "FROM radios_cities rc INNER JOIN city c ON rc.city=c.id WHERE rc.radio=?", new String[]{String.valueOf(id)});
        String subtitle = cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : "";
        cursor.close();
        return subtitle;
    }
    // KEEP METHODS END

}
