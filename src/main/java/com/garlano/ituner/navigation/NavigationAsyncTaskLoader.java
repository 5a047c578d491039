/*
 * Loads a list of navigation items in the background by asking the given NavigationEntity for its
 * items with the stored argument bundle. It keeps the last list so that a restarted load delivers
 * that list at once instead of querying again.
 */
package com.garlano.ituner.navigation;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.AsyncTaskLoader;

import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.List;

/**
 * Loader responsible for fetching objects
 */
public class NavigationAsyncTaskLoader<T extends NavigationEntityItem> extends AsyncTaskLoader<List<T>> {

    // Every entity has its own ids
    private Bundle mArgs;

    // Entity object
    private NavigationEntity<T> mObject;

    // Used for caching the entity list
    private List<T> mLastResult;

    public NavigationAsyncTaskLoader(Context context, Bundle args, NavigationEntity<T> objectEntity) {
        super(context);
        mArgs = args;
        mObject = objectEntity;
    }

    @NonNull private List<T> buildList(@Nullable Bundle args) {
        // Fetch object's list
        return mObject.getEntityItems(getContext(), args);
    }

    public Bundle getArgs() {
        return mArgs;
    }

    @Override
    public List<T> loadInBackground() {
        // The result is stored before returning so that onStartLoading can redeliver it later.
        mLastResult = buildList(mArgs);
        return mLastResult;
    }

    @Override
    protected void onStartLoading() {
        // Once a result exists, every later start reuses it. Only an explicit forceLoad fetches
        // the items again.
        if (mLastResult != null) {
            deliverResult(mLastResult);
        } else {
            forceLoad();
        }
    }
}
