/*
 * Shows one page of saved or suggested stations and podcasts as a grid, loading its items in the
 * background through a loader built from the FavoriteEntity passed in the arguments. The loader is
 * started or restarted with the entity's first list-order value as "ListType", and its result
 * fills the adapter or shows a message for an empty list. A broadcast receiver registered between
 * onStart and onStop refreshes the now-playing highlight on player events and reloads on
 * selection, country or location events. On tablets the adapter packs ten items into blocks of six
 * grid cells, so cell positions and item indexes are translated in both directions.
 */
package com.garlano.ituner.application.fragments.favorites;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.widget.AppCompatDrawableManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.NavigationAsyncTaskLoader;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.ui.view.ContextMenuRecyclerView;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Acts as its own loader callback, so the loader's result arrives in onLoadFinished on this
 * fragment.
 */
public class FavoritesPageFragment extends Fragment implements LoaderManager.LoaderCallbacks<List<FavoriteEntityItem>> {

    private static final String ARG_ENTITY = "entity";
    private static final int LOADER_ID = 1;
    /**
     * View types pick the cell layout: phone and big tablet cells use the single-item layout,
     * small tablet cells use the composed two-item layout.
     */
    private static final int ITEM_TYPE_PHONE = 0;
    private static final int ITEM_TYPE_TABLET_BIG = 1;
    private static final int ITEM_TYPE_TABLET_SMALL = 3;
    /**
     * Column counts of the grid; on a tablet a big cell spans 2 of the 4 columns and a small cell
     * spans 1.
     */
    private static final int GRID_SPAN_PHONE = 3;
    private static final int GRID_SPAN_TABLET = 4;
    private static final int GRID_ITEM_SPAN_BIG = 2;
    private static final int GRID_ITEM_SPAN_SMALL = 1;
    private static final int CONTEXT_MENU_DELETE = 1;
    private static final int CONTEXT_MENU_ADD_TO_FAVORITES = 2;

    private ProgressBar mPbLoading;
    private TextView mTvEmptyText;

    private FavoriteEntity mEntity;
    private FavoritesAdapter mAdapter;

    /**
     * Player events only move the now-playing highlight, while selection, country and location
     * events reset the entity's filters to the default country and restart the loader so the list
     * is rebuilt.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            switch (action) {
                case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED":
                    if (mAdapter != null) mAdapter.updateSelected();
                    break;
                case "com.garlano.mytuner.events.USER_SELECTED_UPDATE":
                case "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED":
                case "com.garlano.mytuner.location.LOCATION_UPDATED":
                    mEntity.setFilters(null, Preferences.getDefaultCountry());
                    startLoader(true);
                    break;
            }
        }
    };

    /**
     * Chooses the message for an empty list by list type; any unknown type, including the empty
     * string from getListType, gets the generic empty-list text.
     */
    private String getEmptyListString(String listType) {
        switch (listType) {
            case "RECENTS":
                return getString(R.string.TRANS_HOME_EMPTY_RECENTS);
            case "FAVORITES":
                return getString(R.string.TRANS_HOME_EMPTY_FAVORITES);
            case "NEAR_ME":
                return getString(R.string.TRANS_HOME_EMPTY_NEAR_ME);
            default:
                return getString(R.string.TRANS_GENERAL_LIST_EMPTY);
        }
    }

    /**
     * Returns the first list-order value of the entity, or an empty string when there is no entity
     * or no list order.
     */
    private String getListType() {
        return mEntity != null && mEntity.getListOrder() != null ? mEntity.getListOrder()[0] : "";
    }

    /**
     * Cells 0 and 5 of every group of six are big. With 4 columns, cells 0, 1 and 2 give spans
     * 2+1+1 and cells 3, 4 and 5 give 1+1+2, so each group fills exactly two rows.
     */
    private static boolean isBigPosition(int position) {
        return (position % 6 == 0) || ((position+1) % 6 == 0);
    }

    /**
     * The entity goes into the arguments bundle, so onCreate can read it back when the fragment is
     * recreated.
     */
    public static FavoritesPageFragment newInstance(FavoriteEntity entity) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_ENTITY, entity);

        FavoritesPageFragment fragment = new FavoritesPageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing while the fragment is detached. A restart discards any previous result and
     * loads again, while init reuses an existing loader with this id.
     */
    private void startLoader(boolean restart) {
        if (isAdded()) {
            Bundle args = new Bundle();
            args.putString("ListType", mEntity.getListOrder()[0]);
            if (restart) getLoaderManager().restartLoader(LOADER_ID, args, this);
            else getLoaderManager().initLoader(LOADER_ID, args, this);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context menu selections are offered to fragments until one returns true, so every path
        // here returns false and only the page with the user-visible hint acts.
        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        String codename = AppSettingsManager.getInstance().getAppCodename();


        ContextMenuRecyclerView.RecyclerViewContextMenuInfo info
                = (ContextMenuRecyclerView.RecyclerViewContextMenuInfo) item.getMenuInfo();

        // getItemIndex maps the long-pressed cell, plus its half, to an index in the item list;
        // getItem returns null for indexes past the end.
        final int position = mAdapter != null ? mAdapter.getItemIndex(info) : -1;

        FavoriteEntityItem entityItem = mAdapter != null ? mAdapter.getItem(position) : null;

        if (getUserVisibleHint() && item.getItemId() == CONTEXT_MENU_DELETE) {
            if (mAdapter != null && entityItem != null) {
                // Only removes the stored entry; the page itself is refreshed through the loader
                // when an update event or resume restarts it.
                entityItem.delete(getContext());
                return false;
            }
        }

        else if (getUserVisibleHint() && item.getItemId() == CONTEXT_MENU_ADD_TO_FAVORITES ) {

            if (mAdapter != null) {

                UserSelectable userSelectable = null;

                if (entityItem != null) {
                    userSelectable = entityItem.getItem();
                }


                if (userSelectable != null){
                    // Stores the item as a favorite and syncs it under the app codename, then
                    // reports the addition to analytics.
                    UserSelectedEntity.createFavoriteAndSync(getContext(), daoSession, codename, userSelectable);

                    AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "ADDED_FAVORITE", "", "", 0L);
                }

            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEntity = (FavoriteEntity) getArguments().getSerializable(ARG_ENTITY);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only a long press inside the custom recycler view carries an adapter position, so the
        // favorite option depends on that info type.
        if(menuInfo instanceof ContextMenuRecyclerView.RecyclerViewContextMenuInfo) {

            ContextMenuRecyclerView.RecyclerViewContextMenuInfo info = (ContextMenuRecyclerView.RecyclerViewContextMenuInfo)menuInfo;

            final int realPosition = mAdapter != null ? mAdapter.getItemIndex(info) : -1;

            FavoriteEntityItem entityItem = mAdapter != null ? mAdapter.getItem(realPosition) : null;
            UserSelectable userSelectable = null;
            if (entityItem != null) {
                userSelectable = entityItem.getItem();
            }

            //add "Add to Favorites"
            if (userSelectable != null){
                DaoSession daoSession = MyApplication.getInstance().getDaoSession();


                // The option is offered only when the item is not already a favorite, so the same
                // item is never offered twice.
                if (!UserSelectedEntity.isFavorite(daoSession, userSelectable)) {
                    menu.add(0, CONTEXT_MENU_ADD_TO_FAVORITES, 0, "Add to Favorites");
                }

            }

        }


        //add "Delete" only if list is "Recents" or "Favorites"
        String listType = getListType();
        // Delete is added whatever view was pressed, but only for the RECENTS and FAVORITES lists.
        if("RECENTS".equals(listType) ||
                "FAVORITES".equals(listType)) {
            menu.add(0, CONTEXT_MENU_DELETE, 0, getString(R.string.TRANS_GENERAL_DELETE));
        }
    }

    @Override
    public Loader<List<FavoriteEntityItem>> onCreateLoader(int id, Bundle args) {
        // The loader receives both the arguments bundle (holding "ListType") and the entity that
        // decides what is loaded.
        return new NavigationAsyncTaskLoader<>(getActivity(), args, mEntity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorites_page, container, false);

        mPbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);
        if (mPbLoading != null) {
            // Tints the indeterminate spinner with the app's main color.
            int color = ContextCompat.getColor(getContext(), R.color.mytuner_main_color);
            mPbLoading.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        mTvEmptyText = (TextView) view.findViewById(R.id.tv_favorites_empty);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rv_items);
        if (recyclerView != null) {
            // The tablet flag picks the column count, the span lookup and the adapter's
            // item-to-cell mapping, so all three always agree.
            boolean isTablet = getContext().getResources().getBoolean(R.bool.is_tablet);
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), isTablet ? GRID_SPAN_TABLET : GRID_SPAN_PHONE);
            GridLayoutManager.SpanSizeLookup spanLookup = new SpanLookup(isTablet);
            layoutManager.setSpanSizeLookup(spanLookup);
            recyclerView.setLayoutManager(layoutManager);
            mAdapter = new FavoritesAdapter(isTablet);
            // Stable ids come from the items' unique ids, through getItemId.
            mAdapter.setHasStableIds(true);
            recyclerView.setAdapter(mAdapter);
            // Makes long presses on grid cells open the menu built in onCreateContextMenu.
            registerForContextMenu(recyclerView);
        }

        return view;
    }

    @Override
    public void onLoadFinished(Loader<List<FavoriteEntityItem>> loader, List<FavoriteEntityItem> data) {
        // Reads the list type back from the loader's own arguments rather than from the entity, so
        // the empty message matches the list that was loaded.
        String listType = loader instanceof NavigationAsyncTaskLoader
                ? ((NavigationAsyncTaskLoader)loader).getArgs() != null
                    ? ((NavigationAsyncTaskLoader)loader).getArgs().getString("ListType", "")
                    : ""
                : "";

        mPbLoading.setVisibility(View.GONE);

        if (mAdapter != null) {
            // A null or empty result clears any earlier items before the empty text is shown;
            // otherwise the new list replaces the old one.
            if(data == null || data.isEmpty()) {
                mAdapter.clear();
                mTvEmptyText.setText(getEmptyListString(listType));
                mTvEmptyText.setVisibility(View.VISIBLE);
            }
            else {
                mTvEmptyText.setVisibility(View.GONE);
                mAdapter.addAll(data);
            }

            // The highlight index is recomputed after every load because the items' indexes may
            // have changed.
            mAdapter.updateSelected();
        }
        else {
            mTvEmptyText.setVisibility(View.GONE);
            mTvEmptyText.setText(getEmptyListString(listType));
            mTvEmptyText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<FavoriteEntityItem>> loader) { }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so items changed on other screens are shown.
        startLoader(true);
        if (mAdapter != null) mAdapter.updateSelected();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Connect to events
        EventsHelper.registerReceiver(getContext(), mEventReceiver,
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
                "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED",
                "com.garlano.mytuner.location.LOCATION_UPDATED");

        // Update location
        if("NEAR_ME".equalsIgnoreCase(getListType()))
            MytunerLocationManager.triggerLocationUpdate(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the receiver registered in onStart, so events are handled only while the
        // fragment is started.
        EventsHelper.unregisterReceiver(getContext(), mEventReceiver);
    }

    /**
     * Keeps the flat item list and maps adapter positions (grid cells) to item indexes; on phones
     * the two are equal, on tablets each 6-cell block holds 10 items.
     */
    class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.FavoritesViewHolder> {

        final private List<FavoriteEntityItem> mItems = new ArrayList<>();
        private boolean mIsTablet;
        /**
         * Index in mItems of the item now playing, or -1 when none is.
         */
        private int mCurrentlyPlayingIndex = -1;

        FavoritesAdapter(boolean isTablet) {
            mIsTablet = isTablet;
        }

        /**
         * Binds one item into one title and icon pair, or hides the view two levels above the
         * title when the index is past the end, as with the empty second half of a last composed
         * cell. A null view, as in a single-item cell's second slot, leaves it untouched.
         */
        private void setupItemView(int realPosition, TextView textView, ImageView imageView) {
            if (textView != null && imageView != null) {
                ViewGroup itemView = (ViewGroup) textView.getParent().getParent();

                if (realPosition < mItems.size()) {
                    FavoriteEntityItem item = mItems.get(realPosition);
                    // Cancels any earlier image request for this recycled view so a slow older
                    // load cannot overwrite the new image.
                    Picasso.with(getContext()).cancelRequest(imageView);
                    String imageURL = item.getImageURL(true);
                    if (imageURL != null && !imageURL.isEmpty()) {
                        // An image name that resolves to a packaged drawable is loaded from
                        // resources; a result of 0 means no such resource, and the string is then
                        // loaded as a URL.
                        int imageRes = getContext().getResources().getIdentifier(imageURL, null, getContext().getPackageName());
                        Drawable d = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_placeholder_stations);
                        if (imageRes != 0)
                            Picasso.with(getContext())
                                    .load(imageRes)
                                    .fit().centerInside()
                                    .tag(getContext())
                                    .placeholder(d)
                                    .error(d).into(imageView);
                        else
                            Picasso.with(getContext())
                                    .load(imageURL)
                                    .fit().centerInside()
                                    .tag(getContext())
                                    .placeholder(d)
                                    .error(d).into(imageView);
                    }
                    else imageView.setImageResource(R.drawable.mytuner_vec_placeholder_stations);

                    textView.setText(item.getTitle(getContext()));
                    // Marks the cell selected when this item is the one playing, which lets the
                    // layout show a highlight.
                    itemView.setSelected(realPosition == mCurrentlyPlayingIndex);
                    itemView.setVisibility(View.VISIBLE);
                } else itemView.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Replaces all items with the new collection; a null collection leaves the list unchanged.
         * A range insert is sent only when the list was empty, otherwise the whole set is redrawn.
         */
        void addAll(Collection<FavoriteEntityItem> items) {
            if (items != null) {
                int countPre = mItems.size();
                mItems.clear();
                mItems.addAll(items);
                if (countPre == 0) notifyItemRangeInserted(0, mItems.size());
                else notifyDataSetChanged();
            }
        }

        void clear() {
            mItems.clear();
            notifyDataSetChanged();
        }

        public FavoriteEntityItem getItem(int position) {
            return position < mItems.size() ? mItems.get(position) : null;
        }

        @Override
        public int getItemCount() {
            // On tablets this counts cells, not items. For 13 items: one full block gives 6 cells
            // and the remaining 3 need 3/2+1 = 2 more (a big cell for item 10 and a composed cell
            // for items 11 and 12), so 8 cells.
            int count = mItems.size();
            if(mIsTablet && count != 0)
            {
                // every 10 items fill 6 rows: 2 big rows with one item and 4 rows with two items
                int fullBlocks = count/10;
                int remainder = count%10;

                count = fullBlocks*6;
                if(remainder != 0) count += remainder/2+1;
            }
            return count;
        }

        @Override
        public long getItemId(int position) {
            // The id of a composed cell is the id of its first item.
            return mItems.get(getRealPosition(position)).getUniqueId();
        }

        @Override
        public int getItemViewType(int position) {
            // Phones use one view type for every cell; tablets choose big or small by the cell's
            // place in its group of six.
            return mIsTablet
                    ? FavoritesPageFragment.isBigPosition(position)
                    ? ITEM_TYPE_TABLET_BIG
                    : ITEM_TYPE_TABLET_SMALL
                    : ITEM_TYPE_PHONE;
        }

        /**
         * Returns the item index of a cell's first item. On tablets, with m = position % 6, the
         * result is 2m minus 1 (when m > 0) plus 10 per full block: cells 0 to 5 map to items 0,
         * 1, 3, 5, 7, 9, and cell 8 maps to 2*2-1+10 = 13.
         */
        int getRealPosition(int position) {
            if(mIsTablet)
            {
                int mod6 = position%6;
                return mod6+mod6-(mod6 == 0 ? 0 : 1)+(position/6)*10;
            }
            return position;
        }

        /** The item a context menu is for: the second half of a composed cell is tagged true. */
        int getItemIndex(ContextMenuRecyclerView.RecyclerViewContextMenuInfo info) {
            return getRealPosition(info.position) + (Boolean.TRUE.equals(info.targetView.getTag()) ? 1 : 0);
        }

        /**
         * Inverse of getRealPosition on tablets: item 13 has mod10 = 3, so its cell is 6 + (3+1)/2
         * = 8, the composed cell that holds items 13 and 14.
         */
        private int getCellPosition(int realPosition) {
            if (!mIsTablet) return realPosition;
            int mod10 = realPosition%10;
            return (realPosition/10)*6+(mod10 == 0 ? 0 : (mod10+1)/2);
        }

        @Override
        public void onBindViewHolder(FavoritesViewHolder holder, int position) {
            // Every cell binds the item after its first one too; single-item cells have no second
            // views, so setupItemView skips that call.
            int realPosition = getRealPosition(position);
            int realPosition2 = realPosition+1;

            setupItemView(realPosition, holder.mTvTitle1, holder.mIvIcon1);
            setupItemView(realPosition2, holder.mTvTitle2, holder.mIvIcon2);
        }

        @Override
        public FavoritesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout;
            // Unknown view types fall back to the composed layout.
            switch(viewType)
            {
                case ITEM_TYPE_PHONE:
                case ITEM_TYPE_TABLET_BIG:
                    layout = R.layout.fragment_favorites_page_item;
                    break;
                case ITEM_TYPE_TABLET_SMALL:
                    layout = R.layout.fragment_favorites_page_item_composed;
                    break;
                default:
                    layout = R.layout.fragment_favorites_page_item_composed;
                    break;
            }
            View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            return new FavoritesViewHolder(v);
        }

        /**
         * Finds the playing item by comparing the service's current playable with each item, first
         * match only. No service, a stopped service or an empty list clears the highlight. Both
         * the old and the new cell are redrawn, mapped through getCellPosition.
         */
        void updateSelected() {
            int prePlayingIndex = mCurrentlyPlayingIndex;
            MediaService service = MediaService.sService;
            if (!mItems.isEmpty() && service != null && !service.isStoped()) {
                Playable current = service.getCurrentPlayable();
                mCurrentlyPlayingIndex = -1;
                for (int i = 0; i < mItems.size(); ++i) {
                    FavoriteEntityItem item = mItems.get(i);
                    if (current != null && current.equals(item.getItem())) {
                        mCurrentlyPlayingIndex = i;
                        break;
                    }
                }
            }
            else mCurrentlyPlayingIndex = -1;

            if (prePlayingIndex != -1) notifyItemChanged(getCellPosition(prePlayingIndex));
            if (mCurrentlyPlayingIndex != -1) notifyItemChanged(getCellPosition(mCurrentlyPlayingIndex));
        }

        /**
         * Tags each clickable view with whether it is the second half of a composed cell, which
         * onClick and getItemIndex add to the cell's first item index.
         */
        class FavoritesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

            final TextView mTvTitle1;
            final ImageView mIvIcon1;
            final TextView mTvTitle2;
            final ImageView mIvIcon2;

            FavoritesViewHolder(View itemView) {
                super(itemView);

                View subitem1 = itemView.findViewById(R.id.favorite_item_1);
                View subitem2 = itemView.findViewById(R.id.favorite_item_2);
                // Composed layouts contain both sub-items; otherwise the whole cell is one item
                // with no second title or icon.
                if(subitem1 != null && subitem2 != null)
                {
                    mTvTitle1 = (TextView) subitem1.findViewById(R.id.tv_title);
                    mIvIcon1 = (ImageView) subitem1.findViewById(R.id.iv_icon);
                    subitem1.setTag(false);
                    subitem1.setOnClickListener(this);
                    subitem1.setOnLongClickListener(this);

                    mTvTitle2 = (TextView) subitem2.findViewById(R.id.tv_title);
                    mIvIcon2 = (ImageView) subitem2.findViewById(R.id.iv_icon);
                    subitem2.setTag(true);
                    subitem2.setOnClickListener(this);
                    subitem2.setOnLongClickListener(this);
                }
                else
                {
                    mTvTitle1 = (TextView) itemView.findViewById(R.id.tv_title);
                    mIvIcon1 = (ImageView) itemView.findViewById(R.id.iv_icon);
                    mTvTitle2 = null;
                    mIvIcon2 = null;
                    itemView.setTag(false);
                    itemView.setOnClickListener(this);
                    itemView.setOnLongClickListener(this);
                }
            }

            @Override
            public void onClick(View itemView) {
                // Clicks on a cell that has just been removed have no adapter position and are
                // ignored.
                boolean isIndex2 = (boolean)itemView.getTag();
                int position = getAdapterPosition();
                if(position == RecyclerView.NO_POSITION) return;
                int realPosition = getRealPosition(position)+(isIndex2 ? 1 : 0);
                if(position < mItems.size()) {
                    UserSelectable userSelectable = mItems.get(realPosition).getItem();
                    // Podcasts open their episode list in the main container; playable items start
                    // playback with the "HOME" source after the zapping interstitial is offered.
                    if (userSelectable instanceof Podcast) {
                        PodcastEpisodeEntity newEntity = new PodcastEpisodeEntity();
                        newEntity.setFilters(null, userSelectable);
                        NavigationManager.showScreen(getActivity(), newEntity, R.id.container, true);
                    }
                    else if (userSelectable instanceof Playable && MediaService.sService != null) {
                        AdManager.getInstance().showInterstitialForZapping();
                        MediaService.sService.open((Playable) userSelectable, "HOME");
                    }
                }
            }

            @Override
            public boolean onLongClick(View view) {
                // Opens the context menu built in onCreateContextMenu and always consumes the long
                // press.
                try { view.showContextMenu(); }
                catch(Exception e) { e.printStackTrace(); }
                return true;
            }
        }
    }

    /**
     * Gives the grid each cell's column span, using the same big-cell rule as the adapter's view
     * types so layouts and spans match.
     */
    private static class SpanLookup extends GridLayoutManager.SpanSizeLookup {

        private final boolean mIsTablet;

        SpanLookup(boolean isTablet) {
            mIsTablet = isTablet;
        }

        @Override
        public int getSpanSize(int position) {
            // Phones give every cell one of 3 columns; tablets give big cells 2 of the 4 columns
            // and small cells 1.
            return mIsTablet
                    ? FavoritesPageFragment.isBigPosition(position)
                    ? GRID_ITEM_SPAN_BIG
                    : GRID_ITEM_SPAN_SMALL
                    : GRID_ITEM_SPAN_SMALL;
        }
    }
}
