/*
 * Provides the TV search screen. Typed or spoken queries are stored in a SearchEntity, and its
 * results are split into a stations row and a podcasts row in the adapter that the leanback
 * SearchFragment shows. A click either starts playback or opens a podcast's episode grid. onCreate
 * registers the fragment as result provider and click listener before any query arrives. Typing is
 * debounced through a Handler, while a submitted query rebuilds the rows at once. Without
 * record-audio permission, voice input goes through an external recognizer activity whose result
 * returns through onActivityResult.
 */
package com.garlano.ituner.tv.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.app.SearchFragment;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.SpeechRecognitionCallback;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.navigation.entities.SearchEntity;
import com.garlano.ituner.tv.activities.TVNavigationGridActivity;
import com.garlano.ituner.tv.activities.TVPlayerActivity;
import com.garlano.ituner.tv.presenters.TVNavigationEntityItemPresenter;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.Radio;

import java.util.List;

public class TVSearchFragment extends SearchFragment implements SearchFragment.SearchResultProvider, OnItemViewClickedListener {

    private static final String TAG = TVSearchFragment.class.getSimpleName();
    /**
     * Request code for the external speech recognizer; onActivityResult applies only results that
     * carry this code.
     */
    private static final int REQUEST_SPEECH = 0x10;

    /**
     * Holds the current query text; setupData reads its results from here, so the query must be
     * stored before each rebuild.
     */
    private final SearchEntity mSearchEntity = new SearchEntity();
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * debounced rebuilds run on that thread.
     */
    private final Handler mSearchHandler = new Handler();
    /**
     * Top-level row adapter handed to the search UI; setupData clears and refills it, so it holds
     * at most one stations row and one podcasts row.
     */
    private final ArrayObjectAdapter mRowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

    /**
     * Reports whether RECORD_AUDIO is granted; setupSearchInput uses this to choose between the
     * built-in recognizer and the external fallback.
     */
    public static boolean hasRecordPermission(Context context) {
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public ObjectAdapter getResultsAdapter() {
       return mRowsAdapter;
    }

    // NOTE: Required for voice search
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing true asks the search bar to submit the recognized text as a query; cancelled or
        // failed recognition leaves the current query as it was.
        if (REQUEST_SPEECH == requestCode && resultCode == Activity.RESULT_OK) {
            setSearchQuery(data, true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both registrations happen before the view is created, so the first query is already
        // routed to this fragment.
        setOnItemViewClickedListener(this);
        setSearchResultProvider(this);
        setupSearchInput();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = super.onCreateView(inflater, container, savedInstanceState);

        // The speech orb is looked up by its leanback layout id; if the root or the orb is
        // missing, nothing is hidden.
        final View speechIcon = root != null ? root.findViewById(R.id.lb_search_bar_speech_orb) : null;
        if(speechIcon != null) {
            // When this settings flag is set, the voice button is removed from the search bar,
            // leaving text input only.
            if(AppSettingsManager.getInstance().isAmazonRadio()) {
                // Hide the Speech icon
                speechIcon.setVisibility(View.GONE);
            }
        }

        return root;
    }

    @Override
    public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
        // Playable items are opened in the shared media service and the player screen is shown; if
        // the service is not running, the click does nothing.
        if(item instanceof Playable) {
            if(MediaService.sService != null) {
                MediaService.sService.open((Playable)item, "ANDROID_TV");
                startActivity(new Intent(getActivity(), TVPlayerActivity.class));
            }
        } else if(item instanceof Podcast) {
            // A podcast opens a grid of its episodes: an episode entity is filtered to this
            // podcast and passed as an extra to the grid activity.
            PodcastEpisodeEntity episodes = new PodcastEpisodeEntity();
            episodes.setFilters(null, (Podcast) item);

            Intent intent = new Intent(getActivity(), TVNavigationGridActivity.class);
            intent.putExtra("TVNavigationGridActivity.EXTRA_NAV_ENTITY", episodes);
            startActivity(intent);
        }
    }

    @Override
    public boolean onQueryTextChange(String newQuery) {
        mSearchEntity.setSearchString(newQuery);

        // Dropping pending callbacks restarts the 500 ms wait on every change, so five keys typed
        // 100 ms apart give one rebuild, 500 ms after the last key.
        mSearchHandler.removeCallbacksAndMessages(null);
        mSearchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setupData();
            }
        }, 500);

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting skips the debounce and rebuilds the rows right away on the calling thread.
        mSearchEntity.setSearchString(query);
        setupData();
        return true;
    }

    /**
     * Rebuilds all rows from scratch. Results are fetched on the calling thread and sorted by
     * runtime type into two adapters that share one presenter. A row is added only when its
     * adapter is non-empty, with stations before podcasts. Items that are neither Radio nor
     * Podcast are dropped, and a null result leaves the list empty.
     */
    private void setupData() {
        mRowsAdapter.clear();

        final TVNavigationEntityItemPresenter presenter = new TVNavigationEntityItemPresenter(getActivity());

        ArrayObjectAdapter radiosAdapter = new ArrayObjectAdapter(presenter);
        ArrayObjectAdapter podcastsAdapter = new ArrayObjectAdapter(presenter);

        // get the results...
        List<NavigationEntityItem> entityResults = mSearchEntity.getEntityItems(getActivity(), null);
        if(entityResults != null) {
            for (NavigationEntityItem item : entityResults) {
                if (item instanceof Radio) {
                    radiosAdapter.add(item);
                } else if(item instanceof Podcast) {
                    podcastsAdapter.add(item);
                }
            }
        }

        if(radiosAdapter.size() > 0) {
            HeaderItem header = new HeaderItem(getString(R.string.TRANS_DRAWER_ROW_STATIONS));
            mRowsAdapter.add(new ListRow(header, radiosAdapter));
        }

        if(podcastsAdapter.size() > 0) {
            HeaderItem header = new HeaderItem(getString(R.string.TRANS_DRAWER_ROW_PODCASTS));
            mRowsAdapter.add(new ListRow(header, podcastsAdapter));
        }
    }

    private void setupSearchInput() {
        // Without record permission, fall back to an external speech recognizer activity.
        if (!hasRecordPermission(getActivity())) {
            setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
                @Override
                public void recognizeSpeech() {
                    try {
                        // If no activity can handle the recognizer intent, the failure is only
                        // logged and no query is set.
                        startActivityForResult(getRecognizerIntent(), REQUEST_SPEECH);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, "Cannot find activity for speech recognizer", e);
                    }
                }
            });
        }
    }
}
