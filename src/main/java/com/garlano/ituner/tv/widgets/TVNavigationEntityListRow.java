package com.garlano.ituner.tv.widgets;

import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ObjectAdapter;

import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

/**
 * Browse row that remembers the entity its items came from, so a click can open the next screen.
 */
public class TVNavigationEntityListRow extends ListRow {

    private final NavigationEntity<? extends NavigationEntityItem> mEntity;

    public TVNavigationEntityListRow(HeaderItem header, ObjectAdapter adapter,
                                     NavigationEntity<? extends NavigationEntityItem> entity) {
        super(header, adapter);
        mEntity = entity;
    }

    public NavigationEntity<? extends NavigationEntityItem> getEntity() {
        return mEntity;
    }
}
