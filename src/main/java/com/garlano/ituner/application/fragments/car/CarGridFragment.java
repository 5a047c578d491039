/*
 * Renders one page of a car-screen grid of stations and podcasts, four columns by two rows.
 * newInstance serializes the full item list and a page number into the arguments, onCreate
 * restores them, and onCreateView builds the rows by hand, filling slots past the end with empty
 * cells. Tapping a podcast cell stacks a podcast detail fragment over the tab content, while
 * tapping another playable starts it in the running MediaService. Cells are marked selected when
 * they match what is playing: when built, on resume, and on each play-state broadcast received
 * between onStart and onStop.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CarGridFragment extends Fragment {

    //Tags
    public static final String FRAGMENT_TAG_PODCASTS = "FRAGMENT_TAG_PODCASTS";

    // Grid configuration
    public static final int COL_COUNT = 4;
    /**
     * Eight cells per page; CarGridPagerAdapter uses the same product to count pages and to find
     * an item's page.
     */
    public static final int ROW_COUNT = 2;

    // Arguments names
    public static final String BUNDLE_ARGS_DATA = "CarGridFragmentData";
    public static final String BUNDLE_ARGS_PAGE = "CarGridFragmentPage";

    /**
     * Holds the whole list shared by all pages, not just this page's items; each page takes its
     * slice by mPageNum.
     */
    private List<NavigationEntityItem> mData;
    private int mPageNum = 0;

    /**
     * Creates a new instance of this fragment
     *
     * @param data items shown in the grid cells; stored as an array so it is serializable
     * @param pageNum page of the grid this fragment shows
     * @return new CarGridFragment instance
     */
    public static CarGridFragment newInstance(List<NavigationEntityItem> data, int pageNum) {
        CarGridFragment fragment = new CarGridFragment();
        if (data != null) {
            Bundle args = new Bundle();
            args.putSerializable(BUNDLE_ARGS_DATA, data.toArray(new NavigationEntityItem[data.size()]));
            // The page number is written only when data is given.
            args.putInt(BUNDLE_ARGS_PAGE, pageNum);
            fragment.setArguments(args);
        }
        return fragment;
    }

    private BroadcastReceiver mPlayableChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any play-state change rechecks every cell of this page against what is now playing.
            updateSelectedView(getView());
        }
    };

    private View.OnClickListener mItemOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Cells are tagged with the unwrapped item, but a favorite wrapper is unwrapped here
            // too so either kind of tag reaches the podcast or playable.
            Object obj = view.getTag();
            if (obj instanceof FavoriteEntityItem) {
                obj = ((FavoriteEntityItem)obj).getItem();
            }

            // The podcast test comes first, so a tag that would satisfy both branches opens the
            // detail screen instead of playing.
            if (obj instanceof Podcast) {
                // Open Podcast detail
                CarPodcastDetailFragment detailFragment = CarPodcastDetailFragment.newInstance((Podcast) obj);

                // Show podcast detail fragment over current one
                FragmentTransaction trans = getActivity().getSupportFragmentManager().beginTransaction();
                // Adding rather than replacing keeps this grid underneath, and the back stack
                // entry lets back remove the detail fragment.
                trans.add(android.R.id.tabcontent, detailFragment);
                trans.addToBackStack(FRAGMENT_TAG_PODCASTS);
                trans.commit();

            } else if (obj instanceof Playable) {
                // Play station
                MediaService service = MediaService.sService;
                // With no running service the tap is ignored.
                if (service != null) {
                    service.open((Playable) obj, "JLR");
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A payload that is not a NavigationEntityItem array is logged and leaves mData unset,
        // while the page number is still read.
        super.onCreate(savedInstanceState);        Bundle args = getArguments();
        if (args != null) {
            try {
                NavigationEntityItem[] array = (NavigationEntityItem[]) args.getSerializable(BUNDLE_ARGS_DATA);
                if (array != null) {
                    mData = new ArrayList<>(Arrays.asList(array));
                }
            } catch (ClassCastException ccEx) {
                ccEx.printStackTrace();
            }
            mPageNum = args.getInt(BUNDLE_ARGS_PAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_car_grid, container, false);
        LinearLayout llGridContainer = (LinearLayout) view.findViewById(R.id.ll_grid_container);

        if (llGridContainer != null) {
            // First list index of this page: page 1 starts at 1 * (4 * 2) = 8.
            int start = mPageNum * (COL_COUNT * ROW_COUNT);
            for( int row=0; row<ROW_COUNT; row++ ) {
                LinearLayout llRow = new LinearLayout(getActivity());
                for( int col=0; col<COL_COUNT; col++ ) {
                    // Row-major index: on page 1, row 1, column 2 gives 1 * 4 + 2 + 8 = 14. With
                    // 10 items, page 1 fills positions 8 and 9 and shows empty cells for 10 to 15,
                    // so every page keeps the full grid shape.
                    int position = (row * COL_COUNT) + col + start;
                    if (position < mData.size()) {
                        NavigationEntityItem obj = mData.get(position);
                        if (obj instanceof FavoriteEntityItem) {
                            obj = ((FavoriteEntityItem) obj).getItem();
                        }

                        // Inflate item
                        View cellView = inflater.inflate(R.layout.car_grid_item, llRow, false);
                        cellView.setOnClickListener(mItemOnClickListener);
                        // The tag holds the unwrapped item; the click listener and
                        // updateSelectedView both read it back.
                        cellView.setTag(obj);

                        TextView tvStationTitle = (TextView) cellView.findViewById(R.id.tv_title);
                        ImageView ivStationIcon = (ImageView) cellView.findViewById(R.id.iv_icon);

                        if (tvStationTitle != null) {
                            tvStationTitle.setText(obj.getTitle(getContext()));
                        }
                        String icon = obj.getImageURL(true);
                        if (ivStationIcon != null && icon != null && !icon.isEmpty()) {
                            // Use the tvOS variant of the radio image URL
                            icon = icon.replace("/radios/", "/tvos_radios/");

                            final Drawable placeholder = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_placeholder_stations);

                            // Requests are tagged with the activity so Picasso can pause or cancel
                            // them as a group, and the placeholder covers both loading and
                            // failure.
                            Picasso.with(getActivity())
                                    .load(icon)
                                    .tag(getActivity())
                                    .placeholder(placeholder)
                                    .error(placeholder)
                                    .into(ivStationIcon);
                        }

                        MediaService service = MediaService.sService;
                        Playable playing = service != null ? service.getCurrentPlayable() : null;
                        boolean isPlaying = service != null && !service.isStoped();
                        // A cell is selected while the service is not stopped and the current item
                        // either equals the cell's item or is an episode of the cell's podcast;
                        // updateSelectedView repeats this same test.
                        boolean matchingPodcast = playing instanceof PodcastEpisode && ((PodcastEpisode) playing).getPodcast().equals(obj);
                        boolean matchingPlayable = playing != null && playing.equals(obj);
                        cellView.setSelected(isPlaying && (matchingPodcast || matchingPlayable));
                        llRow.addView(cellView);

                    } else {
                        // Inflate empty view
                        View cellView = inflater.inflate(R.layout.car_grid_item_empty, llRow, false);
                        llRow.addView(cellView);
                    }
                }

                // Height 0 with weight 1 lets the two rows split the container's height equally
                // when the container lays out vertically.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 0 );
                params.weight = 1;
                llRow.setLayoutParams( params );
                llRow.setGravity(Gravity.CENTER);

                llGridContainer.addView(llRow);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rechecks selection on return, since playback may have changed while the receiver was
        // unregistered after onStop.
        updateSelectedView(getView());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Register playable changed events.
        EventsHelper.registerReceiver(
                getContext(),
                mPlayableChangedReceiver,
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED"
        );
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregister playable changed events.
        EventsHelper.unregisterReceiver(
                getContext(),
                mPlayableChangedReceiver
        );
    }

    /**
     * Walks the view tree depth first. A view tagged with an item has its selection recomputed and
     * its children are skipped, while untagged groups such as the root and the rows are searched
     * further. A null view, such as getView before onCreateView, is ignored.
     */
    public void updateSelectedView(View view) {
        if (view != null) {
            Object tag = view.getTag();
            if (tag instanceof FavoriteEntityItem) {
                tag = ((FavoriteEntityItem)tag).getItem();
            }
            if (tag instanceof NavigationEntityItem) {
                MediaService service = MediaService.sService;
                Playable playing = service != null ? service.getCurrentPlayable() : null;
                boolean isPlaying = service != null && !service.isStoped();
                boolean matchingPodcast = playing instanceof PodcastEpisode && ((PodcastEpisode) playing).getPodcast().equals(tag);
                boolean matchingPlayable = playing != null && playing.equals(tag);
                view.setSelected(isPlaying && (matchingPodcast || matchingPlayable));
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                for (int i=0; i < viewGroup.getChildCount(); i++) {
                    updateSelectedView(viewGroup.getChildAt(i));
                }
            }
        }
    }

}
