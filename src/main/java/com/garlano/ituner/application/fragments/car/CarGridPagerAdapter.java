/*
 * Splits a list of car grid items into CarGridFragment pages of eight cells each. setData replaces
 * the list and notifies the pager. Because every fragment reports POSITION_NONE, the pager then
 * rebuilds each page from the new list, and getItemPage locates the page holding a given item.
 */
package com.garlano.ituner.application.fragments.car;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;

import java.util.ArrayList;
import java.util.List;

public class CarGridPagerAdapter extends FragmentStatePagerAdapter {

    // Member attributes
    public final List<NavigationEntityItem> mData = new ArrayList<>();

    /**
     * Constructors
     */
    public CarGridPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /*
     * FragmentStatePagerAdapter
     */
    @Override
    public int getCount() {
        // Rounds up so a partial page still counts: 17 items give ceil(17 / 8.0) = 3 pages, and an
        // empty list gives none.
        return mData == null || mData.size() == 0 ? 0 : (int) Math.ceil(mData.size() / (float) (CarGridFragment.COL_COUNT * CarGridFragment.ROW_COUNT));
    }

    @Override
    public Fragment getItem(int i) {
        return CarGridFragment.newInstance(mData, i);
    }

    public int getItemPage(NavigationEntityItem item) {
        int page = -1;
        if (item != null) {
            int length = mData.size();
            for( int i=0; i<length; i++ ) {
                NavigationEntityItem nei = mData.get(i);
                if (nei instanceof FavoriteEntityItem) {
                    nei = ((FavoriteEntityItem)nei).getItem();
                }
                if (nei.equals(item)) {
                    // First matching index divided by eight, so index 13 lands on page 1; -1 means
                    // no match or a null item.
                    return i / (CarGridFragment.COL_COUNT * CarGridFragment.ROW_COUNT);
                }
            }
        }
        return page;
    }

    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }

    public void setData(List<NavigationEntityItem> data) {
        // A null argument keeps the previous items but still notifies the pager.
        if ( mData != null && data != null) {
            mData.clear();
            mData.addAll(data);
        }
        notifyDataSetChanged();
    }

}
