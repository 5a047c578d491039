package com.garlano.ituner.navigation.entities;

import android.content.Context;
import android.os.Bundle;

import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen listing fixed menu rows. Subclasses fill mMenuItems before calling getEntityItems.
 */
public abstract class MenuEntity extends NavigationEntity<MenuEntityItem> {
    private static final long serialVersionUID = 2740398916235478124L;

    protected List<MenuEntityItem> mMenuItems = new ArrayList<>();

    public MenuEntity() {
        super();
    }

    public MenuEntity(NavigationEntity<? extends NavigationEntityItem> nextEntity) {
        super(nextEntity);
    }

    /**
     * A copy, so the loader's list does not change when the rows are rebuilt.
     */
    @Override
    public List<MenuEntityItem> getEntityItems(Context context, Bundle savedInstanceState) {
        return new ArrayList<>(mMenuItems);
    }

    @Override
    public int getItemLayoutId() {
        return R.layout.row_text_only;
    }
}
