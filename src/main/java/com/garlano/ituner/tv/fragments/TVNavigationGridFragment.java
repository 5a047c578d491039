/*
 * Shows the items of one navigation entity as a leanback vertical grid and blurs the screen
 * background to match the focused item. The entity travels in the fragment's argument bundle:
 * newInstance stores it, and getEntity reads it back whenever setupTitle, setupFragment and the
 * click listener need it. onCreate first builds the background manager, then wires the click and
 * selection listeners, then fills the title and the grid. The later lifecycle callbacks forward to
 * the manager until onDestroy releases it and sets the field to null.
 */
package com.garlano.ituner.tv.fragments;

import android.os.Bundle;
import android.support.v17.leanback.app.VerticalGridFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.VerticalGridPresenter;

import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.tv.managers.PicassoBackgroundManager;
import com.garlano.ituner.tv.presenters.TVNavigationEntityItemPresenter;
import com.garlano.ituner.tv.widgets.TVItemViewClickedListener;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

public class TVNavigationGridFragment extends VerticalGridFragment implements OnItemViewSelectedListener {

    private static final String EXTRA_NAV_ENTITY = TVNavigationGridFragment.class.getSimpleName() + ".EXTRA_NAV_ENTITY";

    private PicassoBackgroundManager mBackgroundManager;

    private NavigationEntity<? extends NavigationEntityItem> getEntity() {
        // Returns null when no arguments were set or the key is absent. Every caller below accepts
        // a null entity and then shows an empty title and an empty grid.
        return getArguments() != null ? (NavigationEntity<? extends NavigationEntityItem>) getArguments().getSerializable(EXTRA_NAV_ENTITY) : null;
    }

    public static TVNavigationGridFragment newInstance(NavigationEntity navigationEntity) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(EXTRA_NAV_ENTITY, navigationEntity);
        TVNavigationGridFragment fragment = new TVNavigationGridFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private void setupFragment() {
        final ArrayObjectAdapter gridRowAdapter = new ArrayObjectAdapter(new TVNavigationEntityItemPresenter(getActivity()));

        boolean hideImageView = false;
        NavigationEntity<? extends NavigationEntityItem> entity = getEntity();
        Bundle extras = new Bundle();
        if (entity instanceof FavoriteEntity) {
            // For favorites, the first entry of the entity's list order is handed to
            // getEntityItems under the "ListType" extra.
            extras.putString("ListType", ((FavoriteEntity) entity).getListOrder()[0]);
        }
        List items = entity != null ? entity.getEntityItems(getActivity(), extras) : null;
        if (items != null) {
            for (NavigationEntityItem item : (List<NavigationEntityItem>) items) {
                // Favorite wrappers are unwrapped, so the adapter, presenter and click listener
                // all receive the inner item rather than the wrapper.
                if (item instanceof FavoriteEntityItem) {
                    item = ((FavoriteEntityItem) item).getItem();
                }
                gridRowAdapter.add(item);
                // The flag only ever turns on: once a single item asks to hide its image, the
                // whole grid is laid out for image-less items.
                hideImageView |= TVNavigationEntityItemPresenter.shouldHideImage(item);
            }
        }

        VerticalGridPresenter gridPresenter = new VerticalGridPresenter();
        // For example, five items with one hiding its image give 3 columns, while a null or empty
        // item list keeps the flag false and gives 4.
        int numberOfColumns = hideImageView ? 3 : 4;
        gridPresenter.setNumberOfColumns(numberOfColumns);

        setGridPresenter(gridPresenter);
        setAdapter(gridRowAdapter);
    }

    private void setupTitle() {
        NavigationEntity<? extends NavigationEntityItem> entity = getEntity();
        String title = entity != null ? entity.getTitle(getActivity()) : null;
        // A missing title becomes an empty string.
        setTitle(title == null ? "" : title);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Created here and released in onDestroy; the null checks in the other callbacks cover any
        // call that arrives after release.
        mBackgroundManager = new PicassoBackgroundManager(getActivity());
        mBackgroundManager.onCreate(getActivity());

        setOnItemViewClickedListener(new TVItemViewClickedListener(getActivity(), getEntity()));
        setOnItemViewSelectedListener(TVNavigationGridFragment.this);

        setupTitle();
        setupFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBackgroundManager != null) {
            // Clearing the field after release makes a repeated onDestroy, and later selection or
            // start and stop callbacks, do nothing.
            mBackgroundManager.onDestroy(getActivity());
            mBackgroundManager = null;
        }
    }

    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        // Only NavigationEntityItem selections change the background; any other selected object
        // leaves the current background in place.
        if (item instanceof NavigationEntityItem) {
            if (mBackgroundManager != null) {
                mBackgroundManager.updateBackgroundWithBlur(getActivity(), ((NavigationEntityItem) item).getImageURL(true), true);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mBackgroundManager != null) {
            mBackgroundManager.onStart(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mBackgroundManager != null) {
            mBackgroundManager.onStop(getActivity());
        }
    }

}
