/*
 * Shows the loaded navigation items as pages of a ViewPager for the car screen, with previous/next
 * page buttons and a page indicator. When the loader delivers a list, onLoadFinished hands it to
 * CarPlaylistManager, links consecutive Radio items to each other, shows or hides the empty label,
 * and passes the list to CarGridPagerAdapter. The pager, buttons and label are looked up in
 * onActivityCreated, and the later callbacks use those fields. A page change from a swipe or a
 * button re-checks which buttons are enabled. On resume, and on play-state broadcasts received
 * while the service is loading, the pager jumps to the page holding the current playable.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.NavigationAsyncTaskLoader;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.viewpagerindicator.PageIndicator;

import java.util.List;

public class CarGridPagerFragment extends CarEntityFragment<NavigationEntityItem> {

    private ImageButton mIvNextPage;
    private ImageButton mIvPreviousPage;

    private ViewPager mPager;
    private TextView mTvEmpty;

    /**
     * Only page selection matters here: each newly selected page recomputes whether the previous
     * and next buttons can be used.
     */
    private ViewPager.OnPageChangeListener mPagerOnPageChangedListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            setupPagerButtons();
        }
    };
    /**
     * One listener serves both page buttons, told apart by view id. ViewPager clamps
     * setCurrentItem to the adapter's range, and setupPagerButtons disables a button at its end.
     */
    private View.OnClickListener mPagerButtonsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.ib_car_prev_page) { // Prev radios
                if (mPager != null) {
                    mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                }
            } else if (id == R.id.ib_car_next_page) { // Next radios
                if (mPager != null) {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                }
            }
        }
    };
    /**
     * Registered only between onStart and onStop, and it moves the pager only when the service
     * reports that it is loading.
     */
    private final BroadcastReceiver mPlayableChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MediaService mediaService = MediaService.sService;
            if (mediaService != null && mediaService.isLoading()) {
                updatePage();
            }
        }
    };

    /**
     * A button is enabled only when a page exists in its direction, and disabled buttons fade to
     * 0.2 alpha. Example: with 3 pages and index 2 selected, prev is enabled (2 > 0) and next is
     * disabled (2 < 2 is false).
     */
    private void setupPagerButtons() {
        if (mIvNextPage != null || mIvPreviousPage != null) {
            if (mPager != null) {
                boolean prevEnabled = mPager.getCurrentItem() > 0;
                mIvPreviousPage.setEnabled(prevEnabled);
                mIvPreviousPage.setAlpha(prevEnabled ? 1f : 0.2f);
                boolean nextEnabled = mPager.getCurrentItem() < mPager.getAdapter().getCount() - 1;
                mIvNextPage.setEnabled(nextEnabled);
                mIvNextPage.setAlpha(nextEnabled ? 1f : 0.2f);
            } else {
                mIvPreviousPage.setEnabled(false);
                mIvPreviousPage.setAlpha(0.2f);
                mIvNextPage.setEnabled(false);
                mIvNextPage.setAlpha(0.2f);
            }
        }
    }

    /**
     * Selects the page that CarGridPagerAdapter.getItemPage reports for the service's current
     * playable; a negative page index leaves the pager where it is.
     */
    private void updatePage() {
        MediaService mediaService = MediaService.sService;
        if (mediaService != null) {
            Playable currentPlayable = mediaService.getCurrentPlayable();
            PagerAdapter pagerAdapter = mPager.getAdapter();
            if (currentPlayable != null) {
                if (pagerAdapter instanceof CarGridPagerAdapter) {
                    CarGridPagerAdapter gridPagerAdapter = (CarGridPagerAdapter) pagerAdapter;
                    int itemPage = gridPagerAdapter.getItemPage(currentPlayable);
                    if (itemPage >= 0) {
                        mPager.setCurrentItem(itemPage);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            PageIndicator pageIndicator = (PageIndicator) view.findViewById(R.id.page_indicator);
            mPager = (ViewPager) view.findViewById(R.id.pager);
            mIvPreviousPage = (ImageButton) view.findViewById(R.id.ib_car_prev_page);
            mIvNextPage = (ImageButton) view.findViewById(R.id.ib_car_next_page);
            mTvEmpty = (TextView) view.findViewById(R.id.tv_bg_text);
            if (mPager != null) {
                // The adapter gets this fragment's child fragment manager rather than the
                // activity's.
                mPager.setAdapter(new CarGridPagerAdapter(getChildFragmentManager()));
                mPager.addOnPageChangeListener(mPagerOnPageChangedListener);
            }
            if (pageIndicator != null) {
                // Bound after setAdapter, because the indicator reads the pager's adapter.
                pageIndicator.setViewPager(mPager);
            }
            if (mIvPreviousPage != null) {
                mIvPreviousPage.setOnClickListener(mPagerButtonsOnClickListener);
            }
            if (mIvNextPage != null) {
                mIvNextPage.setOnClickListener(mPagerButtonsOnClickListener);
            }

        }
        // Runs once now so the buttons start in a consistent state. With an empty adapter (count
        // 0) both are disabled, since 0 > 0 and 0 < -1 are both false.
        setupPagerButtons();
    }

    @Override
    public Loader<List<NavigationEntityItem>> onCreateLoader(int id, Bundle args) {
        // The loader receives the fragment arguments and mEntity from CarEntityFragment, and its
        // result arrives in onLoadFinished.
        return new NavigationAsyncTaskLoader<>(getActivity(), args, mEntity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_grid_pager, container, false);
    }

    @Override
    public void onLoadFinished(Loader<List<NavigationEntityItem>> loader, List<NavigationEntityItem> data) {
        // Published before the null checks, so the car playlist is refreshed even without a pager;
        // a null list clears it.
        CarPlaylistManager.getInstance().setPlaylist(getContext(), data);
        if (mPager == null || data == null)
            return;
        // Links consecutive radios into a chain in both directions, unwrapping favorites and
        // skipping anything that is not a Radio. Example: [radio A, favorite of radio B, podcast
        // episode, radio C] links A to B and B to C, and the episode is left out.
        Radio prevRadio = null;
        for (NavigationEntityItem item : data) {
            NavigationEntityItem foundItem = item;
            if (foundItem instanceof FavoriteEntityItem) {
                foundItem = ((FavoriteEntityItem) item).getItem();
            }
            if (foundItem instanceof Radio) {
                Radio currentRadio = (Radio) foundItem;
                if (prevRadio != null) {
                    prevRadio.setNextPlayable(currentRadio);
                    currentRadio.setPreviousPlayable(prevRadio);
                }
                prevRadio = currentRadio;
            }
        }

        // An empty list shows the label with the empty-list text. Any data hides the label.
        if (data.isEmpty()) {
            mTvEmpty.setText(getString(R.string.TRANS_GENERAL_LIST_EMPTY));
            mTvEmpty.setVisibility(View.VISIBLE);
        } else {
            mTvEmpty.setVisibility(View.GONE);
        }


        CarPlaylistManager.getInstance().setPlaylist(getContext(), data);
        // The adapter is notified before the buttons are re-checked, because button state depends
        // on the new page count.
        PagerAdapter pagerAdapter = mPager.getAdapter();
        if (pagerAdapter instanceof CarGridPagerAdapter) {
            ((CarGridPagerAdapter) pagerAdapter).setData(data);
            pagerAdapter.notifyDataSetChanged();
            setupPagerButtons();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Selects the current playable's page again, since playback may have changed while the
        // fragment was not resumed.
        updatePage();
    }

    @Override
    public void onStart() {
        super.onStart();
        EventsHelper.registerReceiver(getContext(), mPlayableChangedReceiver,
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getContext(), mPlayableChangedReceiver);
    }
}
