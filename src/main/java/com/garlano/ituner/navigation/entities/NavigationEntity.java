/*
 * Base for a screen in the navigation flow. Subclasses supply items, fragment, layout, title and
 * flags, while this class keeps a filter map, an optional next entity and a lazily made tag.
 * Filters map an item class to an object id. They travel between screens through setFilters, which
 * merges another entity's map and then the chosen item.
 */
package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class NavigationEntity<T extends NavigationEntityItem> implements Serializable {
    private static final long serialVersionUID = -5621752981570981183L;

    private UUID mUniqueId;

    /**
     * Holds one id per item class, so adding a second Country id replaces the first.
     */
    protected HashMap<Class<? extends NavigationEntityItem>, Long> mFilters = new HashMap<>();
    protected NavigationEntity<? extends NavigationEntityItem> mNextEntity;

    public NavigationEntity() {}

    public NavigationEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        mNextEntity = nextEntity;
    }

    public NavigationEntity<? extends NavigationEntityItem> getNextEntity() {
        return mNextEntity;
    }

    public void setNextEntity(NavigationEntity<? extends NavigationEntityItem> entity) {
        mNextEntity = entity;
    }

    public void addFilter(Class<? extends NavigationEntityItem> clazz, Long id) {
        mFilters.put(clazz, id);
    }

    public void setFilters(NavigationEntity<? extends NavigationEntityItem> other) {
        // Forwards with no item, so subclasses that override the two-argument form are also
        // reached through this call.
        setFilters(other, null);
    }

    public void setFilters(NavigationEntity<? extends NavigationEntityItem> other,
                           NavigationEntityItem item) {
        if (other != null) {
            // Merge order matters: other's keys go in first, then the item, so a picked item wins
            // over an inherited id of the same class; keys absent from other are kept.
            mFilters.putAll(other.getFilters());
        }
        if (item != null) {
            // The key is the item's runtime class, so it matches lookups such as
            // mFilters.get(Country.class) only when the item is exactly that class.
            mFilters.put(item.getClass(), item.getObjectId());
        }
    }

    public abstract List<T> getEntityItems(Context context, Bundle savedInstanceState);
    public abstract Fragment getFragment();
    public abstract int getItemLayoutId();
    public abstract String getTitle(Context context);
    public abstract boolean isFilterable();
    public abstract boolean isRefreshable();

    public HashMap<Class<? extends NavigationEntityItem>, Long> getFilters() {
        // Returns the map itself, not a copy, so another entity's putAll reads the current
        // contents and changes made by callers affect this entity.
        return mFilters;
    }

    public String getEntityTag() {
        // The tag is created on first request and reused afterwards, so repeated calls on one
        // instance return the same string.
        if (mUniqueId == null) {
            mUniqueId = UUID.randomUUID();
        }

        return mUniqueId.toString();
    }
}
