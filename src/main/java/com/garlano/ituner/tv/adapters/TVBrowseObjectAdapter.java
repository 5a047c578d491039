package com.garlano.ituner.tv.adapters;

import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.Presenter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TVBrowseObjectAdapter extends ObjectAdapter {

    private final List<Object> mItems = new ArrayList<>();

    public TVBrowseObjectAdapter(Presenter presenter) {
        super(presenter);
    }

    /**
     * An empty collection is ignored, so the current items stay. Otherwise the items are replaced
     * and the whole list is reported as changed.
     */
    public void replaceAll(Collection items) {
        int itemCount = items.size();

        if (itemCount == 0) return;

        mItems.clear();
        mItems.addAll(items);

        notifyChanged();
    }

    @Override
    public Object get(int position) {
        return position < mItems.size() ? mItems.get(position) : null;
    }

    @Override
    public int size() {
        return mItems.size();
    }
}
