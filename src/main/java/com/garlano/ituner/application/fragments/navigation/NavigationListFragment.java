/*
 * Shows the list of child items for one NavigationEntity, which is passed in through the fragment
 * arguments. A loader fetches the items, and onLoadFinished either fills the adapter or shows an
 * empty or network-error message with an optional retry tap. For filterable entities, a header row
 * filters the adapter locally; for a SearchEntity it instead rewrites the search string and
 * restarts the loader. While the fragment is started, a broadcast receiver redraws rows on
 * play-state changes and reloads proximity radio searches when the location updates. Item taps
 * play the item, open podcast episodes, run a menu action or push the next entity's screen, then
 * notify the NavigationListener.
 */
package com.garlano.ituner.application.fragments.navigation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.application.activities.OnboardingActivity;
import com.garlano.ituner.application.fragments.NavigationListener;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.NavigationAsyncTaskLoader;
import com.garlano.ituner.navigation.NavigationListFragmentAdapter;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.CountryEntity;
import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.ituner.navigation.entities.MenuEntityItem;
import com.garlano.ituner.navigation.entities.MusicTopsEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.PodcastEntity;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.navigation.entities.RadioEntity;
import com.garlano.ituner.navigation.entities.RadiosMenuEntity;
import com.garlano.ituner.navigation.entities.SearchEntity;
import com.garlano.ituner.ui.view.QuickSandTextView;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NavigationListFragment extends Fragment
        implements LoaderManager.LoaderCallbacks<List<NavigationEntityItem>>,
        TextWatcher, View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    // --- Constants ---
    private static final int LOADER_ID = 2;
    /**
     * Bundle key under which newInstance stores the entity and onCreate reads it back.
     */
    static final String ARGS_ENTITY = "ARGS_ENTITY";

    // --- Preference Variables ---
    private NavigationEntity<?> mEntity;
    /**
     * Current filter text; it is saved in onSaveInstanceState, put back into the header in
     * addFilterRow, and passed to the adapter with every successful load.
     */
    private String mFilterString = "";
    private QuickSandTextView mNoResults;

    // --- View Variables ---
    private ListView mList;
    private ProgressBar mProgress;
    protected NavigationListFragmentAdapter mAdapter;

    // --- Header variables ---
    private QuickSandTextView mTitle;
    private EditText mEtSearch;
    private ImageButton mBtnClear;

    // --- Data Variables ---
    private NavigationAsyncTaskLoader mLoader;
    /**
     * Set when the loader delivers null and cleared on a successful load or in forceReload;
     * getNoResultsString uses it to pick the network-error message.
     */
    private boolean mNetworkError;

    // --- Callbacks ---
    private NavigationListener mNavigationListener;

    // --- Lifecycle ---

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the filter typed before the fragment was recreated.
        if (savedInstanceState != null) {
            mFilterString = savedInstanceState.getString("mFilterString");
        }

        if (getArguments() != null) {
            // The entity drives everything else (layout, loader, click routing), and onCreateView
            // dereferences it without a null check.
            mEntity = (NavigationEntity<?>) getArguments().getSerializable(ARGS_ENTITY);
        }
    }

    @Override public void onStart() {
        super.onStart();

        // Registration is paired with unregisterReceiver in onStop, so events arrive only while
        // the fragment is started.
        EventsHelper.registerReceiver(
                getContext(),
                mEventReceiver,
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.location.LOCATION_UPDATED");

        // Track location
        if (mEntity instanceof RadioEntity
                && ((RadioEntity) mEntity).isProximitySearch()) {
            // Only proximity radio searches need a position; the receiver's LOCATION_UPDATED
            // branch then reloads the list for them.
            MytunerLocationManager.triggerLocationUpdate(this);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        // Setup list view
        mList = (ListView) rootView.findViewById(R.id.list_view);
        mList.setOnItemClickListener(this);
        mList.setOnScrollListener(this);
        // Starts in the progress state (list and message hidden, spinner shown); onLoadFinished
        // switches to the list or to the empty message.
        setListShown(false);
        // initLoader reuses an existing loader with the same id, so recreating the view does not
        // refetch; forceReload passes true to discard it.
        startLoader(false);

        // Add filter header
        if(mEntity.isFilterable()) {
            // The header is added before setAdapter below, which older ListView versions require;
            // it also shifts every adapter position by one, which onItemClick compensates for.
            addFilterRow(inflater);
        }

        mProgress = (ProgressBar) rootView.findViewById(R.id.progress_bar);
        mNoResults = (QuickSandTextView) rootView.findViewById(R.id.tv_list_noresults);
        // Row layout comes from the entity, so each entity type can render its items differently.
        mAdapter = new NavigationListFragmentAdapter(getActivity(), mEntity.getItemLayoutId());
        mList.setAdapter(mAdapter);

        return rootView;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundResource(android.R.color.white);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards permission results so the location manager can continue a location request it
        // started from triggerLocationUpdate.
        MytunerLocationManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getContext(), mEventReceiver);
    }

    @Override public void onDetach() {
        super.onDetach();
        // Dropped on detach so later clicks or scroll events do not call back into a host that is
        // gone.
        mNavigationListener = null;
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back when the fragment is recreated.
        if (mFilterString != null) {
            outState.putString("mFilterString", mFilterString);
        }
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity takes precedence over a parent fragment; if neither implements
        // NavigationListener, the field stays null and every callback is skipped.
        if (context instanceof NavigationListener) {
            mNavigationListener = (NavigationListener) context;
        } else if (getParentFragment() instanceof NavigationListener) {
            mNavigationListener = (NavigationListener) getParentFragment();
        }
    }

    // --- Logic ---

    /**
     * An EventReceiver that handles various Context Sensitive events.
     */
    private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                        if (mAdapter != null) {
                            // Re-binds the visible rows so they reflect the new play state without
                            // reloading data.
                            mAdapter.notifyDataSetChanged();
                        }
                        return;

                    case "com.garlano.mytuner.location.LOCATION_UPDATED":
                        if (mEntity instanceof RadioEntity
                                && ((RadioEntity) mEntity).isProximitySearch()) {
                            // Other entities ignore location changes because their results do not
                            // depend on position.
                            forceReload();
                        }
                        return;
                }
            }
        }
    };

    private void addFilterRow(LayoutInflater inflater) {
        // Create the basic filter list view properties
        View rowFilter = inflater.inflate(R.layout.row_filter, mList, false);
        mEtSearch = (EditText) rowFilter.findViewById(R.id.et_search);
        mEtSearch.addTextChangedListener(this);
        mBtnClear = (ImageButton) rowFilter.findViewById(R.id.bt_search_clear);
        mBtnClear.setOnClickListener(this);

        // Inflate filtered string if not empty
        if (!mFilterString.equals("")) {
            // The text watcher is already registered, so this setText runs afterTextChanged, which
            // reapplies the filter or restarts a search.
            mEtSearch.setText(mFilterString);
            mBtnClear.setVisibility(View.VISIBLE);
        }

        // Add this view into the list
        mList.addHeaderView(rowFilter);
    }

    private boolean isOnboarding() {
        return getActivity() instanceof OnboardingActivity;
    }

    public static NavigationListFragment newInstance(NavigationEntity entity) {
        Bundle args = new Bundle();
        args.putSerializable(ARGS_ENTITY, entity);

        NavigationListFragment frag = new NavigationListFragment();
        frag.setArguments(args);
        return frag;
    }

    /**
     * A no-op while mTitle is null.
     */
    private void refreshTitle() {
        if (mTitle != null) {
            mTitle.setText(mEntity.getTitle(getContext()));
        }
    }

    /**
     * Does nothing unless the fragment is added and has an entity; for a FavoriteEntity, the first
     * entry of its list order is passed to the loader as "ListType".
     */
    private void startLoader(boolean restart) {
        if(isAdded() && mEntity != null) {
            Bundle args = new Bundle();

            if (mEntity instanceof FavoriteEntity) {
                args.putString("ListType", ((FavoriteEntity) mEntity).getListOrder()[0]);
            }

            if (restart) {
                getLoaderManager().restartLoader(LOADER_ID, args, NavigationListFragment.this);
            } else {
                getLoaderManager().initLoader(LOADER_ID, args, NavigationListFragment.this);
            }
        }
    }

    /**
     * Position counts as in the ListView's own adapter, so with a filter header 0 is the header
     * row; a fresh row view is built only to satisfy performItemClick, which then reaches
     * onItemClick.
     */
    public void performClick(int position) {
        if (mList != null
                && mList.getAdapter() != null
                && position < mList.getAdapter().getCount()) {

            View view = mList.getAdapter().getView(position, null, null);
            long id = mList.getAdapter().getItemId(position);
            mList.performItemClick(view, position, id);
        }
    }

    /**
     * Client-side filtering only; SearchEntity searches go through forceReload instead.
     */
    public void filter(String str) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(str);
        }
    }

    public void forceReload() {
        mNetworkError = false;

        // Only acts once onCreateLoader has run and the adapter exists; it then clears the rows,
        // shows the spinner and restarts the loader with fresh arguments.
        if(mLoader != null) {
            if (mAdapter != null) {
                setListShown(false);
                mAdapter.clear();
                startLoader(true);
                refreshTitle();
            }
        }
    }

    public String getNoResultsString(Context context) {
        if(context == null) {
            return "";
        }

        // Proximity searches are checked first, so a failed near-me search shows the near-me empty
        // text rather than the network error.
        if (mEntity instanceof RadioEntity
                && ((RadioEntity) mEntity).isProximitySearch()) {
            return context.getString(R.string.TRANS_HOME_EMPTY_NEAR_ME);
        }

        // Otherwise a network error wins over the entity-specific messages, and entities not
        // matched below get the general no-results text.
        if (mNetworkError) {
            return context.getString(R.string.TRANS_NETWORK_ERROR);
        } else if (mEntity instanceof PodcastEntity) {
            return context.getString(R.string.TRANS_PODCASTS_EMPTY);
        } else if (mEntity instanceof PodcastEpisodeEntity) {
            return context.getString(R.string.TRANS_PODCASTS_EPISODES_EMPTY);
        } else if (mEntity instanceof RadioEntity) {
            return context.getString(R.string.TRANS_SEARCH_NO_RESULTS);
        } else if (mEntity instanceof MusicTopsEntity) {
            return context.getString(R.string.TRANS_PODCASTS_TOPS_EMPTY);
        }

        return context.getString(R.string.TRANS_GENERAL_NO_RESULTS);
    }

    public void setListShown(boolean shown) {
        setListShown(shown, false);
    }

    /**
     * Three exclusive states: shown shows only the list; not shown and not empty shows only the
     * spinner; not shown and empty shows only the message. For example, (false, true) hides the
     * list and spinner and shows the message.
     */
    public void setListShown(boolean shown, boolean empty) {
        final boolean showEmpty = !shown && empty;
        final boolean showProgress = !shown && !empty;

        if (mList != null) {
            mList.setVisibility(shown ? View.VISIBLE : View.INVISIBLE);
        }

        if (mProgress != null) {
            mProgress.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
        }

        if (mNoResults != null) {
            mNoResults.setVisibility(showEmpty ? View.VISIBLE : View.INVISIBLE);

            if (showEmpty) {
                if (mEntity != null
                        && mEntity.isRefreshable()) {
                    // Refreshable entities get a retry line under the message, and the message
                    // becomes clickable; onClick routes tv_list_noresults to forceReload.
                    String retry = "\n\n\u21BB " + getActivity().getString(R.string.TRANS_LIST_RETRY);
                    mNoResults.setText(getNoResultsString(getContext()) + retry);
                    mNoResults.setOnClickListener(this);
                } else {
                    mNoResults.setText(getNoResultsString(getContext()));
                    // Removes any listener set by an earlier refreshable state so the message no
                    // longer retries.
                    mNoResults.setOnClickListener(null);
                }
            }
        }
    }

    // --- View Events ---

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
    /**
     * Fires for user typing and for programmatic setText calls, including the clear button and the
     * restore in addFilterRow.
     */
    @Override public void afterTextChanged(Editable editable) {
        // Track search string
        mFilterString = editable.toString();

        // Change Clear button visibility
        if (mBtnClear != null) {
            // The clear button is shown only while there is text to clear.
            mBtnClear.setVisibility(mFilterString.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        }

        // Handle filter string interaction
        if (mEntity instanceof SearchEntity
                && mEntity.isFilterable()) {
            // Set search string
            ((SearchEntity) mEntity).setSearchString(editable.toString());

            // Force reload
            forceReload();
        } else if (mAdapter != null) {
            filter(mFilterString);
        }
    }

    @Override public void onClick(View view) {
        int viewId = view.getId();
        // Emptying the text triggers afterTextChanged, which removes the local filter or restarts
        // the search with an empty string.
        if (viewId == R.id.bt_search_clear) {
            // Search filter functionality
            // Clear search text
            mEtSearch.setText("");
            // Remove clear button
            mBtnClear.setVisibility(View.INVISIBLE);
        } else if (viewId == R.id.tv_list_noresults) {
            // Reached only while the message has the retry listener set in setListShown.
            forceReload();
        } else if (viewId == R.id.ib_back) {
            if (mNavigationListener != null) {
                mNavigationListener.onBackClicked(this);
            }
        } else if (viewId == R.id.ib_close) {
            if (mNavigationListener != null) {
                mNavigationListener.onCloseClicked(this);
            }
            // The search entity is closed after the listener has handled the close.
            if (mEntity instanceof SearchEntity) {
                ((SearchEntity) mEntity).close();
            }
        }
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With a filter header the ListView wraps the adapter in a HeaderViewListAdapter and
        // position 0 is the header, so position 3 maps to item 2 and a tap on the header leaves
        // item null and does nothing.
        if (parent instanceof ListView) {

            // Get adapter
            ListAdapter adapter = ((ListView) parent).getAdapter();
            NavigationEntityItem item = null;
            if (adapter instanceof HeaderViewListAdapter) {
                adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                if (adapter != null && position > 0) {
                    item = ((NavigationListFragmentAdapter) adapter).getItem(position - 1);
                }
            } else if (adapter instanceof NavigationListFragmentAdapter) {
                item = ((NavigationListFragmentAdapter) adapter).getItem(position);
            }

            // Check if item follows a special interface
            if (item instanceof FavoriteEntityItem) {
                // Favorites wrap the real item; it is unwrapped so the checks below and the
                // listener see the underlying object.
                item = ((FavoriteEntityItem) item).getItem();
            }

            // If item found
            if (item != null) {
                // Check submenu
                NavigationEntity<? extends NavigationEntityItem> nextEntity = mEntity.getNextEntity();
                // Without a next entity the tap acts on the item itself; otherwise it navigates
                // deeper.
                if (nextEntity == null) {
                    // No valid submenu
                    if (item instanceof Playable && MediaService.sService != null) {
                        AdManager.getInstance().showInterstitialForZapping();
                        MediaService.sService.open(((Playable) item), "LIST");
                    } else if (item instanceof Podcast) {
                        PodcastEpisodeEntity podcastEntity = new PodcastEpisodeEntity();
                        // The episode list is filtered by the tapped podcast alone, with no parent
                        // entity.
                        podcastEntity.setFilters(null, item);
                        NavigationManager.showScreen(getActivity(), podcastEntity, R.id.container, true);
                    } else if (item instanceof MenuEntityItem) {
                        ((MenuEntityItem) item).onClick(getActivity());
                    }
                } else {
                    // Load it -> Open next menu in navigation
                    nextEntity.setFilters(mEntity, item);
                    // The next entity is narrowed by the current entity and the tapped item before
                    // its screen is shown.
                    NavigationManager.showScreen(getActivity(), nextEntity, R.id.container);

                    if (nextEntity instanceof RadiosMenuEntity
                            && mEntity instanceof CountryEntity) {
                        // Choosing a country that leads to a radios menu marks the location badge
                        // as done.
                        BadgesHelpers.setTaskCompleted(R.string.badge_location);
                    }
                }

                // Notify listener
                if (mNavigationListener != null) {
                    // Called after the playback or navigation above, with the unwrapped item.
                    mNavigationListener.onItemClicked(this, item);
                }
            }
        }
    }

    // --- AbsListView

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Image loads tagged with this context pause during a fling and resume when the list is
        // idle or under the finger.
        Picasso picasso = Picasso.with(getContext());
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
            case SCROLL_STATE_TOUCH_SCROLL:
                picasso.resumeTag(getContext());
                break;
            default:
                picasso.pauseTag(getContext());
                break;
        }

        // Notify listener
        if (mNavigationListener != null) {

            // Reported once per scroll-state change rather than per scrolled frame.
            mNavigationListener.onScroll(this);

        }

    }



    @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }


    // --- Loader Events ---

    @Override public Loader<List<NavigationEntityItem>> onCreateLoader(int id, Bundle args) {
        // Keeping the loader lets forceReload tell whether loading has started.
        mLoader = new NavigationAsyncTaskLoader<>(getActivity(), args, mEntity);
        return mLoader;
    }

    @Override public void onLoadFinished(Loader<List<NavigationEntityItem>> loader, List<NavigationEntityItem> data) {
        // A null result means the fetch failed and sets the error flag; an empty list or a missing
        // adapter shows the empty message and leaves the flag as it was.
        if (data == null
                || mAdapter == null
                || data.isEmpty()) {
            if (data == null) {
                mNetworkError = true;
            }
            setListShown(false, true);
        } else {
            mNetworkError = false;
            mAdapter.clear();
            // The current filter is passed with the data, so text typed before the load completed
            // still applies to the new rows.
            mAdapter.setData(data, mFilterString);
            setListShown(true);
        }
    }

    @Override public void onLoaderReset(Loader<List<NavigationEntityItem>> loader) { }
}
