package com.garlano.mytuner.dataprovider.db.objects;

import android.content.Context;

import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOUserSelectedEntity;
import com.garlano.mytuner.dataprovider.db.greendao.GDAOUserSelectedEntityDao;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.google.common.collect.Lists;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class UserSelectedEntity {

    // ==============================
    // Constants
    // ==============================

    /**
     * Subtype constants
     */
    public static final int SUBTYPE_FAVORITE = 0;
    public static final int SUBTYPE_RECENT = 1;
    public static final int SUBTYPE_DISABLED = 2;

    /**
     * Type constants
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_RADIO = 0;
    public static final int TYPE_PODCAST = 1;
    public static final int TYPE_MUSIC = 2;
    public static final int TYPE_BUNDLED_MUSIC = 3;

    public static final String STR_TYPE_RADIO = "radio";
    public static final String STR_TYPE_PODCAST = "podcast";
    public static final String STR_TYPE_MUSIC = "music";
    public static final String STR_TYPE_BUNDLED_MUSIC = "app_music";

    // ==============================
    // Attributes
    // ==============================

    private final GDAOUserSelectedEntity mDbUserSelectedEntity;

    // ==============================
    // Constructors
    // ==============================

    private UserSelectedEntity(GDAOUserSelectedEntity dbUserSelectedEntity) {
        mDbUserSelectedEntity = dbUserSelectedEntity;
    }

    // ==============================
    // Private static methods
    // ==============================

    /**
     * Add an object to the related table
     *
     * @param session  The DAO session
     * @param userSelectable The object to add
     */
    private static void addToBaseTable(DaoSession session, UserSelectable userSelectable) {
        if (userSelectable != null) {
            if (userSelectable instanceof Music)
                Music.insertOrReplace(session, (Music) userSelectable);
            else if (userSelectable instanceof Podcast)
                Podcast.insertOrReplace(session, (Podcast) userSelectable);
        }
    }

    /**
     * Convert a list of GDAOUserSelectedEntity to a list of UserSelectedEntity
     *
     * @param userSelectedEntityList List to convert
     * @return List of User Selected Entity
     */
    private static List<UserSelectedEntity> convertList(List<GDAOUserSelectedEntity> userSelectedEntityList) {
        if (userSelectedEntityList == null) {
            return null;
        }

        List<UserSelectedEntity> result = new ArrayList<>();
        for (GDAOUserSelectedEntity entity : userSelectedEntityList) {
            if (entity != null) {
                result.add(new UserSelectedEntity(entity));
            }
        }

        return result;
    }

    // ==============================
    // Public static methods
    // ==============================

    /**
     * Create a user selected entity for the given ID
     *
     * @param session The DAO session
     * @param id      The entity ID
     * @param type    The entity type, from TYPE_ definitions
     * @param subtype The entity subtype, from SUBTYPE_ definitions
     */
    public static void create(Context context, DaoSession session, long id, int type, int subtype, long timestamp) {
        GDAOUserSelectedEntity usEntity = new GDAOUserSelectedEntity();
        usEntity.setId(id);
        usEntity.setType(type);
        usEntity.setSubtype(subtype);
        usEntity.setTimestamp(timestamp == 0 ? getCurrentTimeInSeconds() : timestamp);
        session.insertOrReplace(usEntity);

        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.USER_SELECTED_UPDATE");
    }

    /**
     * Create a user selected entity for the given object
     *
     * @param session            The DAO session
     * @param userSelectableItem The object to add
     * @param subtype            The entity subtype, from SUBTYPE_ definitions
     */
    public static void create(Context context, DaoSession session, UserSelectable userSelectableItem, int subtype, long timestamp) {
        if (userSelectableItem != null) {
            create(context, session, userSelectableItem.getObjectId(), userSelectableItem.getSelectedEntityType(), subtype, timestamp);
            addToBaseTable(session, userSelectableItem);
        }
    }

    /**
     * Create a favorite entity for the user selectable item
     *
     * @param session            The DAO session
     * @param userSelectableItem The object to add
     */
    public static void createFavorite(Context context, DaoSession session, UserSelectable userSelectableItem) {
        createFavorite(context, session, userSelectableItem, getCurrentTimeInSeconds());
    }

    /**
     * Create a favorite entity for the user selectable item
     *
     * @param session            The DAO session
     * @param userSelectableItem The object to add
     * @param timestamp          The favorite timestamp
     */
    public static void createFavorite(Context context, DaoSession session, UserSelectable userSelectableItem, long timestamp) {
        create(context, session, userSelectableItem, SUBTYPE_FAVORITE, timestamp);
    }

    /**
     * Create a favorite entity for the user selectable item and sync the list to the server
     *
     * @param session            The DAO session
     * @param userSelectableItem The object to add
     */
    public static void createFavoriteAndSync(Context context, DaoSession session, String guestToken, UserSelectable userSelectableItem) {
        long timestamp = getCurrentTimeInSeconds();
        createFavorite(context, session, userSelectableItem, timestamp);
        API.addFavorite(session, guestToken, userSelectableItem, timestamp);
    }

    /**
     * Create a recent entity for the user selectable item
     *
     * @param session            The DAO session
     * @param userSelectableItem The object to add
     */
    public static void createRecent(Context context, DaoSession session, UserSelectable userSelectableItem) {
        create(context, session, userSelectableItem, SUBTYPE_RECENT, getCurrentTimeInSeconds());
        deleteOlder(context, session, userSelectableItem.getSelectedEntityType(), SUBTYPE_RECENT, 9);
    }

    /**
     * Delete a user selected entity for the given ID
     *
     * @param session The DAO session
     * @param id      The entity ID
     * @param type    The entity type, from TYPE_ definitions
     * @param subtype The entity subtype, from SUBTYPE_ definitions
     */
    public static void delete(Context context, DaoSession session, long id, int type, int subtype) {
        session.getGDAOUserSelectedEntityDao().queryBuilder().where(
                GDAOUserSelectedEntityDao.Properties.Id.eq(id),
                GDAOUserSelectedEntityDao.Properties.Type.eq(type),
                GDAOUserSelectedEntityDao.Properties.Subtype.eq(subtype)).buildDelete().executeDeleteWithoutDetachingEntities();

        deleteFromBaseTable(session, id, type);

        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.USER_SELECTED_UPDATE");
    }

    /**
     * Delete an user selected entity for the given object
     *
     * @param session            The DAO session
     * @param userSelectableItem The object to delete
     * @param subtype            The entity subtype, from SUBTYPE_ definitions
     */
    public static void delete(Context context, DaoSession session, UserSelectable userSelectableItem, int subtype) {
        if (userSelectableItem != null) {
            delete(context, session, userSelectableItem.getObjectId(), userSelectableItem.getSelectedEntityType(), subtype);
        }
    }

    /**
     * Delete all entities of the given subtype
     *
     * @param session The DAO session
     * @param subtype The subtype
     */
    public static void deleteAll(Context context, DaoSession session, int subtype) {
        QueryBuilder<GDAOUserSelectedEntity> queryBuilder = session.getGDAOUserSelectedEntityDao().queryBuilder().where(
                GDAOUserSelectedEntityDao.Properties.Subtype.eq(subtype));
        List<GDAOUserSelectedEntity> list = queryBuilder.build().list();
        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
        for (GDAOUserSelectedEntity entity : list) {
            deleteFromBaseTable(session, entity.getId(), entity.getType());
        }

        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.USER_SELECTED_UPDATE");
    }

    /**
     * Delete all entities of the given type and subtype
     *
     * @param session The DAO session
     * @param type    The type
     * @param subtype The subtype
     */
    public static void deleteAll(Context context, DaoSession session, int type, int subtype) {
        QueryBuilder<GDAOUserSelectedEntity> queryBuilder = session.getGDAOUserSelectedEntityDao().queryBuilder().where(
                GDAOUserSelectedEntityDao.Properties.Type.eq(type)).where(
                GDAOUserSelectedEntityDao.Properties.Subtype.eq(subtype));
        List<GDAOUserSelectedEntity> list = queryBuilder.build().list();
        queryBuilder.buildDelete().executeDeleteWithoutDetachingEntities();
        for (GDAOUserSelectedEntity entity : list) {
            deleteFromBaseTable(session, entity.getId(), entity.getType());
        }

        EventsHelper.sendEvent(context, "com.garlano.mytuner.events.USER_SELECTED_UPDATE");
    }

    /**
     * Delete all favorites
     *
     * @param session The DAO session
     */
    public static void deleteAllFavorites(Context context, DaoSession session) {
        deleteAll(context, session, SUBTYPE_FAVORITE);
    }

    /**
     * Delete a favorite entity for the user selectable item
     *
     * @param session            The DAO session
     * @param userSelectableItem The object to delete
     */
    public static void deleteFavorite(Context context, DaoSession session, UserSelectable userSelectableItem) {
        delete(context, session, userSelectableItem, SUBTYPE_FAVORITE);
    }

    /**
     * Delete a favorite entity for the user selectable item and sync the list to the server
     *
     * @param session            The DAO session
     * @param userSelectableItem The object to delete
     */
    public static void deleteFavoriteAndSync(Context context, DaoSession session, String guestToken, UserSelectable userSelectableItem) {
        deleteFavorite(context, session, userSelectableItem);
        API.removeFavorite(session, guestToken, userSelectableItem);
    }

    /**
     * Delete entry related to the given object
     *
     * @param session The DAO session
     * @param objId   The object id
     * @param type    The object type
     */
    private static void deleteFromBaseTable(DaoSession session, Long objId, int type) {
        if (!isUserSelectedEntity(session, objId, type)) {
            switch (type) {
                case UserSelectedEntity.TYPE_PODCAST:
                    Podcast.delete(session, objId);
                    break;

                case UserSelectedEntity.TYPE_MUSIC:
                    Music.delete(session, objId);
                    break;
                default:
            }
        }
    }

    /**
     * Keep a max number of entries and delete the remaining ones
     */
    private static void deleteOlder(Context context, DaoSession session, int type, int subtype, int maxValue) {
        List<UserSelectedEntity> list = UserSelectedEntity.getAll(session, subtype, new int[]{type});
        if (list != null && list.size() > maxValue) {
            UserSelectedEntity userSelectedEntity = list.get(list.size() - 1);
            UserSelectedEntity.delete(context, session, userSelectedEntity.getId(), userSelectedEntity.getType(), subtype);
        }
    }

    /**
     * Get all user selected entities for the given subtype and types
     *
     * @param session The DAO session
     * @param subtype The subtype
     * @param types   The types
     * @return All user selected entities for the given subtype and types
     */
    public static List<UserSelectedEntity> getAll(DaoSession session, int subtype, int[] types) {
        Object[] typesList = new Object[types.length];
        for (int i = 0, count = types.length; i < count; ++i) {
            typesList[i] = types[i];
        }

        return Lists.reverse(convertList(session.getGDAOUserSelectedEntityDao().queryBuilder().where(
                GDAOUserSelectedEntityDao.Properties.Subtype.eq(subtype)).where(
                GDAOUserSelectedEntityDao.Properties.Type.in(typesList)).orderAsc(GDAOUserSelectedEntityDao.Properties.Timestamp).build().list()));
    }

    private static long getCurrentTimeInSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Get the favorite count
     *
     * @param session The DAO session
     * @return The favorite count
     */
    public static long getFavoriteCount(DaoSession session) {
        return session.getGDAOUserSelectedEntityDao().queryBuilder().where(
                GDAOUserSelectedEntityDao.Properties.Subtype.eq(SUBTYPE_FAVORITE)).buildCount().count();
    }

    /**
     * Check if the given object is in the favorites
     *
     * @param session            The DAO session
     * @param userSelectableItem The object
     * @return true if the object is in the favorites list, false otherwise
     */
    public static boolean isFavorite(DaoSession session, UserSelectable userSelectableItem) {
        return isUserSelectedEntity(session, userSelectableItem, SUBTYPE_FAVORITE);
    }

    /**
     * Check if the given object is in the recents list
     *
     * @param session            The DAO session
     * @param userSelectableItem The object
     * @return true if the object is in the recents list, false otherwise
     */
    public static boolean isRecent(DaoSession session, UserSelectable userSelectableItem) {
        return isUserSelectedEntity(session, userSelectableItem, SUBTYPE_RECENT);
    }

    /**
     * Check if the given ID is a user selected entity of any subtype
     *
     * @param session The DAO session
     * @param id      The entity ID
     * @param type    The entity type
     * @return true if an entity with the id and type exists, false otherwise
     */
    public static boolean isUserSelectedEntity(DaoSession session, long id, int type) {
        return session.getGDAOUserSelectedEntityDao().queryBuilder().where(
                GDAOUserSelectedEntityDao.Properties.Id.eq(id),
                GDAOUserSelectedEntityDao.Properties.Type.eq(type)).buildCount().count() > 0;
    }

    /**
     * Check if the given ID is a user selected entity of the given subtype
     *
     * @param session The DAO session
     * @param id      The entity ID
     * @param type    The entity type
     * @param subtype The entity subtype
     * @return true if an entity with the id, type and subtype exists, false otherwise
     */
    public static boolean isUserSelectedEntity(DaoSession session, long id, int type, int subtype) {
        return session.getGDAOUserSelectedEntityDao().queryBuilder().where(
                GDAOUserSelectedEntityDao.Properties.Id.eq(id),
                GDAOUserSelectedEntityDao.Properties.Type.eq(type),
                GDAOUserSelectedEntityDao.Properties.Subtype.eq(subtype)).buildCount().count() > 0;
    }

    /**
     * Check if the object is in the given subtype
     *
     * @param session            The DAO session
     * @param userSelectableItem The object
     * @param subtype            The subtype
     * @return true if the object was found, false otherwise
     */
    public static boolean isUserSelectedEntity(DaoSession session, UserSelectable userSelectableItem, int subtype) {
        return userSelectableItem != null && isUserSelectedEntity(session, userSelectableItem.getObjectId(), userSelectableItem.getSelectedEntityType(), subtype);
    }

    /**
     * Remove the object from the recents list
     *
     * @param session            The DAO session
     * @param userSelectableItem The object to remove
     */
    public static void removeRecent(Context context, DaoSession session, UserSelectable userSelectableItem) {
        delete(context, session, userSelectableItem, SUBTYPE_RECENT);
    }

    /**
     * Toggle the object from the favorites list
     *
     * @param session            The DAO session
     * @param userSelectableItem The object to toggle
     * @return true if the object was added, false it was removed
     */
    public static boolean toggleAsFavoriteAndSync(Context context, DaoSession session, String guestToken, UserSelectable userSelectableItem) {
        boolean result;
        if (isFavorite(session, userSelectableItem)) {
            deleteFavoriteAndSync(context, session, guestToken, userSelectableItem);
            result = false;
        } else {
            createFavoriteAndSync(context, session, guestToken, userSelectableItem);
            result = true;
        }
        return result;
    }

    /**
     * Convert the int type to a String type
     *
     * @param typeInt The int type
     * @return A String type
     */
    @SuppressWarnings(value = "ConstantConditions")
    public static String translateTypeIntToString(int typeInt) {
        String typeString = null;
        switch(typeInt) {
            case UserSelectedEntity.TYPE_RADIO:
                typeString = UserSelectedEntity.STR_TYPE_RADIO;
                break;
            case UserSelectedEntity.TYPE_PODCAST:
                typeString = UserSelectedEntity.STR_TYPE_PODCAST;
                break;
            case UserSelectedEntity.TYPE_MUSIC:
                typeString = UserSelectedEntity.STR_TYPE_MUSIC;
                break;
            case UserSelectedEntity.TYPE_BUNDLED_MUSIC:
                typeString = UserSelectedEntity.STR_TYPE_BUNDLED_MUSIC;
                break;
        }

        return typeString;
    }

    // ==============================
    // Public methods
    // ==============================

    /**
     * Get the ID of the user selected entity
     *
     * @return The entity ID
     */
    public long getId() {
        return mDbUserSelectedEntity.getId();
    }

    /**
     * Get the object related to this user selected entity
     *
     * @param session The DAO session
     * @return The object
     */
    public UserSelectable getObject(DaoSession session) {
        UserSelectable usObj;
        switch (getType()) {
            case TYPE_RADIO:
                usObj = Radio.get(session, getId());
                break;
            case TYPE_PODCAST:
                usObj = Podcast.get(session, getId());
                break;
            case TYPE_MUSIC:
                usObj = Music.get(session, getId());
                break;
            default:
                throw new Error("Unsupported type!");
        }

        return usObj;
    }

    /**
     * Get the subtype of the entity (Favorite/Recent/etc)
     *
     * @return The entity subtype
     */
    public int getSubtype() {
        return mDbUserSelectedEntity.getSubtype();
    }

    /**
     * Get the timestamp of the entity
     *
     * @return The timestamp
     */
    public long getTimestamp() {
        return mDbUserSelectedEntity.getTimestamp();
    }

    /**
     * Get the type of the entity (Radio/Podcast/etc)
     *
     * @return The entity type
     */
    public int getType() {
        return mDbUserSelectedEntity.getType();
    }

    /**
     * Check if it's a Bundled Music
     *
     * @return true if it's a Bundled Music, false otherwise
     */
    public boolean isBundledMusic() {
        return getType() == TYPE_BUNDLED_MUSIC;
    }

    /**
     * Check if it's a Favorite
     *
     * @return true if it's a Favorite, false otherwise
     */
    public boolean isFavorite() {
        return getSubtype() == SUBTYPE_FAVORITE;
    }

    /**
     * Check if it's a Music
     *
     * @return true if it's a Music, false otherwise
     */
    public boolean isMusic() {
        return getType() == TYPE_MUSIC;
    }

    /**
     * Check if it's a Podcast
     *
     * @return true if it's a Podcast, false otherwise
     */
    public boolean isPodcast() {
        return getType() == TYPE_PODCAST;
    }

    /**
     * Check if it's a Radio
     *
     * @return true if it's a Radio, false otherwise
     */
    public boolean isRadio() {
        return getType() == TYPE_RADIO;
    }

    /**
     * Check if it's a Recent
     *
     * @return true if it's a Recent, false otherwise
     */
    public boolean isRecent() {
        return getSubtype() == SUBTYPE_RECENT;
    }

    public void setId(long id) {
        mDbUserSelectedEntity.setId(id);
    }

    public void setType(int type) {
        mDbUserSelectedEntity.setType(type);
    }

}
