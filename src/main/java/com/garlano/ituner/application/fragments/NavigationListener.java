package com.garlano.ituner.application.fragments;

import android.support.v4.app.Fragment;

import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

/**
 * Implemented by the hosts of navigation screens; the fragments report their header buttons, item
 * taps and scrolling through it.
 */
public interface NavigationListener {
    void onBackClicked(Fragment fragment);

    void onCloseClicked(Fragment fragment);

    void onItemClicked(Fragment fragment, NavigationEntityItem item);

    void onScroll(Fragment fragment);
}
