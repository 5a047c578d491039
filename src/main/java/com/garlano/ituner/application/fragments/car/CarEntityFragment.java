package com.garlano.ituner.application.fragments.car;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.garlano.ituner.navigation.NavigationAsyncTaskLoader;
import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

/**
 * Base of the car screens that list the items of one navigation entity. Subclasses set mEntity
 * (in onAttach) and receive its items in onLoadFinished.
 */
public abstract class CarEntityFragment<T extends NavigationEntityItem> extends Fragment
        implements LoaderManager.LoaderCallbacks<List<T>> {

    private static final int LOADER_ID = 0;

    protected NavigationEntity mEntity;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(LOADER_ID, getLoaderArgs(), this);
    }

    /**
     * Drops the current loader and loads the entity's items again.
     */
    protected void restartLoader() {
        getLoaderManager().restartLoader(LOADER_ID, getLoaderArgs(), this);
    }

    /**
     * A FavoriteEntity loads nothing without its list type, the first of its list order.
     */
    private Bundle getLoaderArgs() {
        Bundle args = new Bundle();
        if (mEntity instanceof FavoriteEntity) {
            args.putString(FavoriteEntity.BUNDLE_LIST_TYPE_ARG, ((FavoriteEntity) mEntity).getListOrder()[0]);
        }
        return args;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Loader<List<T>> onCreateLoader(int id, Bundle args) {
        return new NavigationAsyncTaskLoader<>(getActivity(), args, mEntity);
    }

    @Override
    public void onLoaderReset(Loader<List<T>> loader) {
    }
}
