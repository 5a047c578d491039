/*
 * Builds the TV home screen as a list of horizontal rows and keeps a player strip in the title bar
 * in step with the media service. The rows can include favourites, recents, top radios, stations,
 * podcasts, music charts, server-provided tabs and a preferences row. loadData rebuilds every row
 * from scratch on each call and swaps them into the single rows adapter. It runs on start and
 * again when a location, default-country or user-selection broadcast arrives. The receiver is
 * registered in onStart and removed in onStop, so updates reach the screen only while it is
 * started. Selecting an item blurs its image into the background, and the title-bar buttons open
 * the player, toggle the favourite or send a play/stop command.
 */
package com.garlano.ituner.tv.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v17.leanback.app.BrowseFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnItemViewSelectedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.navigation.entities.FavoriteEntity;
import com.garlano.ituner.navigation.entities.MusicTopsEntity;
import com.garlano.ituner.navigation.entities.NavigationEntity;
import com.garlano.ituner.navigation.entities.PodcastEntity;
import com.garlano.ituner.navigation.entities.RadioEntity;
import com.garlano.ituner.navigation.entities.RadiosMenuEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.tv.activities.TVPlayerActivity;
import com.garlano.ituner.tv.activities.TVSearchActivity;
import com.garlano.ituner.tv.adapters.TVBrowseObjectAdapter;
import com.garlano.ituner.tv.managers.PicassoBackgroundManager;
import com.garlano.ituner.tv.model.TVEntityMoreObject;
import com.garlano.ituner.tv.model.TVPreferenceObject;
import com.garlano.ituner.tv.presenters.TVNavigationEntityItemPresenter;
import com.garlano.ituner.tv.widgets.TVItemViewClickedListener;
import com.garlano.ituner.tv.widgets.TVNavigationEntityListRow;
import com.garlano.ituner.tv.widgets.TVTitleView;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.APIResponse;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.City;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.State;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Serves as its own item-selection listener and as the listener for the custom title view's player
 * buttons.
 */
public class TVBrowseFragment extends BrowseFragment implements OnItemViewSelectedListener,
                                                                TVTitleView.PlayerActionListener {

    private static final int ITEM_COUNT_LIMIT = 25; // item count for each row
    public static final String PREF_ID_DEFAULT_COUNTRY
            = "TVBrowseFragment.PREF_ID_DEFAULT_COUNTRY";

    /**
     * Outer adapter with one ListRow per section. setupViews creates it in onCreate and loadData
     * refills it wholesale, so loadData must not run before onCreate.
     */
    private TVBrowseObjectAdapter mRowsAdapter;
    /**
     * Owns the blurred screen background and receives the fragment's create/start/stop/destroy
     * calls. It is set to null in onDestroy, which is why each use checks for null first.
     */
    private PicassoBackgroundManager mBackgroundManager;

    public static TVBrowseFragment newInstance() {
        return new TVBrowseFragment();
    }

    /**
     * Styles the leanback chrome: the badge logo, the title, a headers panel that is shown and
     * reachable with Back, the headers brand color and the search orb color.
     */
    private void setupUIElements() {
        setBadgeDrawable(ContextCompat.getDrawable(getActivity(),
                R.drawable.logo_mytuner_assinatura_no_shadow));
        setTitle(getString(R.string.app_name));
        setHeadersState(HEADERS_ENABLED);
        setHeadersTransitionOnBackEnabled(true);

        // set fastLane (or headers) background color
        setBrandColor(ContextCompat.getColor(getActivity(), R.color.mytuner_main_color));
        // set search icon color
        setSearchAffordanceColor(ContextCompat.getColor(getActivity(), R.color.mytuner_second_color));
    }

    private void setupViews() {
        mRowsAdapter = new TVBrowseObjectAdapter(new ListRowPresenter());
        setAdapter(mRowsAdapter);
    }

    /**
     * Turns one navigation entity into a row, or returns null when the entity is null or yields no
     * items, so callers just skip it. Items are fetched with a result limit of 25 but only the
     * first 10 are shown. If more came back, a trailing more tile wraps the entity. For example,
     * 25 results give 10 tiles plus the more tile, while 7 results give 7 tiles and no more tile.
     */
    private static ListRow createNavigationEntityListRow(Context ctx,
                                                         long headerId,
                                                         String headerTitle,
                                                         NavigationEntity<? extends NavigationEntityItem> navigationEntity) {
        if (navigationEntity != null) {
            HeaderItem headerItem = new HeaderItem(headerId, headerTitle);
            final TVNavigationEntityItemPresenter navigationEntityPresenter = new TVNavigationEntityItemPresenter(ctx);
            ArrayObjectAdapter listRowAdapter = new ArrayObjectAdapter(navigationEntityPresenter);

            // List
            Bundle bundle = new Bundle();
            bundle.putInt("ResultLimit", 25);

            if (navigationEntity instanceof FavoriteEntity) {
                // Favourite entities are asked for the list named by the first entry of their list
                // order, such as FAVORITES or RECENTS as built in loadData.
                bundle.putString("ListType", ((FavoriteEntity) navigationEntity).getListOrder()[0]);
            }

            final List<? extends NavigationEntityItem> entityItems = navigationEntity.getEntityItems(ctx, bundle);
            if (entityItems != null && !entityItems.isEmpty()) {
                // Math.min keeps the end index in bounds when fewer than 10 items came back.
                final List<? extends NavigationEntityItem> subList = entityItems.subList(0, Math.min(10, entityItems.size()));
                listRowAdapter.addAll(0, subList);
                if(entityItems.size() > subList.size()){
                    listRowAdapter.add(new TVEntityMoreObject(navigationEntity));
                }
                // The row keeps the entity alongside its items.
                return new TVNavigationEntityListRow(headerItem, listRowAdapter, navigationEntity);
            }
        }
        return null;
    }

    /**
     * Builds a plain row from arbitrary objects with the same item presenter. Unlike
     * createNavigationEntityListRow, it neither trims the list nor appends a more tile.
     */
    private ListRow createListRow(long headerId, String headerTitle, Collection<?> objects) {
        HeaderItem header = new HeaderItem(headerId, headerTitle);
        TVNavigationEntityItemPresenter presenter = new TVNavigationEntityItemPresenter(getActivity());
        ArrayObjectAdapter adapter = new ArrayObjectAdapter(presenter);

        adapter.addAll(0, objects);

        return new ListRow(header, adapter);
    }

    /**
     * Rebuilds every home row in a fixed order and replaces the adapter contents in one step, so a
     * re-run after a broadcast discards all previous rows. Rows whose entity yields nothing are
     * dropped.
     */
    private void loadData() {
        //<editor-fold desc="User Data">
        //----------------------------------------------------------------------------------------//
        // Get Country
        final Country defaultCountry = Preferences.getDefaultCountry();

        //Selection types
        int[] selectionTypes = new int[]{UserSelectedEntity.TYPE_RADIO, UserSelectedEntity.TYPE_PODCAST};

        final List<ListRow> listRows = new ArrayList<>();
        // Header id counter that starts at 1 and advances for every row attempted, skipped ones
        // included. Ids therefore follow the order of attempts, not of the rows shown.
        int idx = 1;

        // Favorites
        final FavoriteEntity favoritesEntity = new FavoriteEntity(new String[]{"FAVORITES"}, selectionTypes, getString(R.string.TRANS_HOME_HEADER_FAVORITES));
        ListRow favoritesListRow = createNavigationEntityListRow(getActivity(), idx++, getString(R.string.TRANS_HOME_HEADER_FAVORITES), favoritesEntity);
        if (favoritesListRow != null) {
            listRows.add(favoritesListRow);
        }

        // Recents
        final FavoriteEntity recentsEntity = new FavoriteEntity(new String[]{"RECENTS"}, selectionTypes, getString(R.string.TRANS_HOME_HEADER_RECENTS));
        ListRow recentListRow = createNavigationEntityListRow(getActivity(), idx++, getString(R.string.TRANS_HOME_HEADER_RECENTS), recentsEntity);
        if (recentListRow != null) {
            listRows.add(recentListRow);
        }

        DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        // The closest city to the last known location is used only to decide whether the top
        // radios row is narrowed to a state.
        City city = City.getClosest(daoSession,MytunerLocationManager.getLatitude(),  MytunerLocationManager.getLongitude());
        boolean hasState = false;
        RadioEntity radioEntity = new RadioEntity();
        radioEntity.setFilters(null, defaultCountry);
        // The state filter replaces the country filter only when the default country uses states
        // and the closest city lies in that country. For example, if the city is in another
        // country, the row stays filtered by the default country and hasState stays false.
        if(city != null && defaultCountry != null && defaultCountry.getUseStates() && city.getCountry() == defaultCountry.getId()){
            radioEntity.setFilters(null, State.get(daoSession,city.getState()));
            hasState = true;
        }
        ListRow tops = createNavigationEntityListRow(getActivity(), idx++, getString(R.string.TRANS_HOME_HEADER_TOP), radioEntity);
        if (tops != null) {
            listRows.add(tops);
        }

        // The last two flags are always opposite, following whether the state filter was applied
        // above.
        RadiosMenuEntity radiosMenuEntity = new RadiosMenuEntity(true, hasState, !hasState);
        radiosMenuEntity.setFilters(null, defaultCountry);
        ListRow stations = createNavigationEntityListRow(getActivity(), idx++,  getString(R.string.TRANS_DRAWER_ROW_STATIONS), radiosMenuEntity);
        if (stations != null) {
            listRows.add(stations);
        }

        PodcastEntity podcastEntity = new PodcastEntity();
        podcastEntity.setFilters(null, defaultCountry);
        ListRow podcasts = createNavigationEntityListRow(getActivity(), idx++,  getString(R.string.TRANS_DRAWER_ROW_PODCASTS), podcastEntity);
        if (podcasts != null) {
            listRows.add(podcasts);
        }

        MusicTopsEntity musicEntity = new MusicTopsEntity(MusicTopsEntity.Type.MostListened);
        musicEntity.setFilters(null, defaultCountry);
        ListRow topCharts = createNavigationEntityListRow(getActivity(), idx++,  getString(R.string.TRANS_DRAWER_ROW_TOPS), musicEntity);
        if (topCharts != null) {
            listRows.add(topCharts);
        }


        // Remote Tabs
        List<APIResponse.HomeTab> homeTabs = AppSettingsManager.getInstance().getRemoteTabs();
        // Server-provided tabs become extra rows after the built-in ones. Tabs without items, or
        // whose key names a predefined favourite type, are skipped.
        for(APIResponse.HomeTab tab : homeTabs){
            if(tab.mTabItems != null && !FavoriteEntity.isPredefinedType(tab.mKey)){
                List<UserSelectable> userSelecteds = new ArrayList<>();

                // Running position given to each accepted item so the row keeps the server's
                // order. It advances only for items actually added.
                int ord = 0;
                // At most the first 10 tab items are examined. Radio ids with no local record, and
                // items with neither a radio nor a podcast, are dropped without taking a position,
                // so a tab can yield fewer than 10 items.
                for(APIResponse.HomeTabItem item : tab.mTabItems.subList(0, Math.min(tab.mTabItems.size(),10))){
                    if(item.mRadioId != null){
                        Radio radio = Radio.get(daoSession, item.mRadioId);
                        if(radio != null){
                            // Adding to 0L widens the int position to the long that setOrd takes.
                            radio.setOrd(0L + ord++); // Set ordination
                            userSelecteds.add(radio);
                        }
                    }else if(item.mPodcast != null){
                        item.mPodcast.setPosition(ord++);
                        userSelecteds.add(item.mPodcast);
                    }
                }

                // The tab key becomes the entity's only list type, which
                // createNavigationEntityListRow passes on as ListType.
                FavoriteEntity entity = new FavoriteEntity(new String[]{tab.mKey},selectionTypes, tab.mName);
                // The collected items are attached before the row is built from this entity.
                entity.setItems(userSelecteds);

                ListRow row = createNavigationEntityListRow(getActivity(), idx++, tab.mName,entity);
                if (row != null) {
                    listRows.add(row);
                }
            }
        }
        //----------------------------------------------------------------------------------------//
        //</editor-fold>

        //<editor-fold desc="Preferences">
        //----------------------------------------------------------------------------------------//
        List<TVPreferenceObject> preferences = new ArrayList<>();
        // A single preference tile whose id is PREF_ID_DEFAULT_COUNTRY. Its icon is given by
        // resource name rather than by id.
        preferences.add(new TVPreferenceObject(
                            PREF_ID_DEFAULT_COUNTRY,
                            getString(R.string.TRANS_PREF_DEFAULT_COUNTRY),
                            "mytuner_vec_tv_icon_pref_country_complete"
                        ));

        // The preferences row always comes last and takes the next header id after all the
        // attempted rows.
        ListRow preferencesListRow = createListRow(idx++, getString(R.string.TRANS_DRAWER_ROW_PREFERENCES), preferences);
        if (preferencesListRow != null) {
            listRows.add(preferencesListRow);
        }
        //----------------------------------------------------------------------------------------//
        //</editor-fold>

        mRowsAdapter.replaceAll(listRows);
    }

    /**
     * The search orb opens the separate search activity.
     */
    private final View.OnClickListener mSearchOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), TVSearchActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Creates the background manager first, then styles the chrome and wires the listeners, and
     * builds the empty rows adapter last. The rows are filled later by loadData in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBackgroundManager = new PicassoBackgroundManager(getActivity());
        mBackgroundManager.onCreate(getActivity());

        setupUIElements();

        // Clicks go to a shared TV click listener. This fragment handles only selection itself.
        setOnItemViewClickedListener(new TVItemViewClickedListener(getActivity(), null));
        setOnItemViewSelectedListener(this);

        setOnSearchClickedListener(mSearchOnClickListener);

        setupViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Nulling the manager makes later selection events skip the background update.
        if (mBackgroundManager != null) {
            mBackgroundManager.onDestroy(getActivity());
            mBackgroundManager = null;
        }
    }

    @Override
    public View onInflateTitleView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Replaces the default leanback title with a custom layout. The player strip code acts
        // only when getTitleView returns a TVTitleView.
        View view = inflater.inflate(R.layout.tv_browse_title, parent, false);
        // Stretches the title across the full width while keeping its natural height.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only NavigationEntityItem selections change the background, using the item's image URL with
     * blur. Other objects leave the background unchanged.
     */
    @Override
    public void onItemSelected(Presenter.ViewHolder itemViewHolder, Object item,
                               RowPresenter.ViewHolder rowViewHolder, Row row) {
        if (item instanceof NavigationEntityItem) {
            if (mBackgroundManager != null) {
                NavigationEntityItem navigationEntityItem = (NavigationEntityItem) item;
                mBackgroundManager.updateBackgroundWithBlur(getActivity(), navigationEntityItem.getImageURL(true), true);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Player UI Methods
    ///////////////////////////////////////////////////////////////////////////

    private synchronized void updatePlayerUI() {
        // Reads the current playable and track from the static service instance, which is null
        // when the service is not running, and fills the player strip. It is synchronized on the
        // fragment so that calls from onStart and from broadcasts don't interleave.
        if (getTitleView() instanceof TVTitleView) {
            TVTitleView titleView = (TVTitleView) getTitleView();

            // Sync player
            MediaService mediaService = MediaService.sService;
            Playable playable = mediaService != null ? mediaService.getCurrentPlayable() : null;
            Music music = mediaService != null ? mediaService.getCurrentMusic() : null;

            // Show Player
            titleView.setShowPlayer(playable != null);
            if (playable != null) {
                // With track metadata, the title is "artist - track" and the subtitle is the
                // playable's title. Without it, the playable's own title and subtitle are shown.
                if (music != null) {
                    titleView.setPlayerTitle(music.getArtist() + " - " + music.getTitle(getActivity()));
                    titleView.setPlayerSubtitle(playable.getTitle(getActivity()).toString());
                } else {
                    titleView.setPlayerTitle(playable.getTitle(getActivity()).toString());
                    titleView.setPlayerSubtitle(playable.getSubTitle(getActivity()).toString());
                }
            } else {
                titleView.setPlayerTitle("");
                titleView.setPlayerSubtitle("");
            }

            // Is Favorite
            titleView.setIsFavorite(UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(), playable));

            // Play State
            titleView.setIsPlaying(mediaService != null && !mediaService.isStoped()
                    && !mediaService.isPaused());

            // Playable Image
            String playableImage = playable != null ? playable.getImageURL(true) : null;
            String musicImage = music != null ? music.getImage() : null;

            // The track image takes precedence over the playable's image. An empty string means
            // neither exists.
            String imageUrl = musicImage != null ? musicImage : "";
            if (imageUrl == null || imageUrl.isEmpty()) {
                imageUrl = playableImage != null ? playableImage : "";
            }

            // With no image URL, the placeholder is loaded through the same target, so the strip
            // doesn't keep the previous picture.
            if(!imageUrl.isEmpty()){
                Picasso.with(getActivity())
                        .load(imageUrl)
                        .resize(100,100)
                        .centerCrop()
                        .error(R.drawable.mytuner_vec_placeholder_stations)
                        .into(mImageTarget);
            }else{
                Picasso.with(getActivity())
                        .load(R.drawable.mytuner_vec_placeholder_stations)
                        .resize(100,100)
                        .centerCrop()
                        .error(R.drawable.mytuner_vec_placeholder_stations)
                        .into(mImageTarget);
            }
        }
    }


    /**
     * Held in a field because Picasso keeps only a weak reference to targets, so the load can
     * complete. Results are applied only if the title view is still a TVTitleView.
     */
    private final Target mImageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (getTitleView() instanceof TVTitleView) {
                ((TVTitleView) getTitleView()).setPlayerImageBitmap(bitmap);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            if (getTitleView() instanceof TVTitleView) {
                ((TVTitleView) getTitleView()).setPlayerImageDrawable(errorDrawable);
            }
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    /**
     * A location update first stores the nearest country's code as the default, when one is found,
     * and then reloads the rows. A default-country change only reloads the rows. A user-selection
     * change refreshes both the player strip and the rows. The player events refresh only the
     * strip.
     */
    private BroadcastReceiver mEventsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.location.LOCATION_UPDATED":
                        Double latitude = MytunerLocationManager.getLatitude();
                        Double longitude = MytunerLocationManager.getLongitude();
                        Country country = Country.getClosestCountry(MyApplication.getInstance().getDaoSession(),latitude, longitude);
                        String countryCode = country != null ? country.getCode() : null;
                        if (countryCode != null && !countryCode.isEmpty()) {
                            Preferences.setDefaultCountryCode(countryCode);
                        }
                        loadData();
                        break;
                    case "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED":
                        loadData();
                        break;
                    case "com.garlano.mytuner.events.USER_SELECTED_UPDATE":
                        updatePlayerUI();
                        loadData();
                        break;
                    case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED":
                    case "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE":
                        updatePlayerUI();
                        break;
                }
            }
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onStart() {
        super.onStart();

        // Registered here and removed in onStop. Changes made while the fragment was stopped were
        // never received, so the strip and rows are refreshed right after.
        EventsHelper.registerReceiver(getActivity(), mEventsReceiver,
                "com.garlano.mytuner.location.LOCATION_UPDATED",
                "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED",
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
                "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED",
                "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE");

        // Update UI
        updatePlayerUI();

        // Load Data
        loadData();

        // Binds Player Title actions
        if (getTitleView() instanceof TVTitleView) {
            ((TVTitleView) getTitleView()).setPlayerActionListener(this);
        }

        // Start
        if (mBackgroundManager != null) {
            mBackgroundManager.onStart(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        EventsHelper.unregisterReceiver(getActivity(), mEventsReceiver);

        // Stop
        if (mBackgroundManager != null) {
            mBackgroundManager.onStop(getActivity());
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Player Title View Action Listener
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onArtworkClicked() {
        startActivity(new Intent(getActivity(), TVPlayerActivity.class));
    }

    @Override
    public void onFavsClicked() {
        // Does nothing when the media service instance is absent.
        if (MediaService.sService != null) {
            MediaService.sService.toggleCurrentPlayableAsFavorite();
        }
    }

    @Override
    public void onPlayStopClicked() {
        // The command carries a fixed source label.
        MediaServiceCommandHelper.issuePlayStopCommand(getActivity(), "ANDROID_TV");
    }
}
