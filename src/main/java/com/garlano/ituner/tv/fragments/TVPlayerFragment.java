/*
 * Drives an Android TV playback screen for whatever the shared MediaService instance is playing: a
 * controls row with previous, play/pause, next and favorite buttons, and a suggestions row beneath
 * it. State is read from the static MediaService.sService, which may be null, so every reader
 * checks it first. Between onStart and onStop a broadcast receiver turns player and user-selection
 * events into control refreshes. While the player is playing, a Handler loop redraws the time
 * every 100 ms. Skip-next on a radio walks related radios and records the radios left behind in a
 * stack, and skip-previous pops that stack.
 */
package com.garlano.ituner.tv.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v17.leanback.app.PlaybackFragment;
import android.support.v17.leanback.widget.Action;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.ClassPresenterSelector;
import android.support.v17.leanback.widget.ControlButtonPresenterSelector;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ListRow;
import android.support.v17.leanback.widget.ListRowPresenter;
import android.support.v17.leanback.widget.OnActionClickedListener;
import android.support.v17.leanback.widget.PlaybackControlsRow;
import android.support.v17.leanback.widget.PlaybackControlsRowPresenter;
import android.support.v4.content.ContextCompat;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.tv.managers.PicassoBackgroundManager;
import com.garlano.ituner.tv.model.TVDescriptionWrapper;
import com.garlano.ituner.tv.presenters.TVDescriptionPresenter;
import com.garlano.ituner.tv.presenters.TVNavigationEntityItemPresenter;
import com.garlano.ituner.tv.widgets.TVItemViewClickedListener;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class TVPlayerFragment extends PlaybackFragment {


    private PicassoBackgroundManager mBackgroundManager;
    private ArrayObjectAdapter mPrimaryActionsAdapter;
    private PlaybackControlsRow mPlaybackControlsRow;
    private ArrayObjectAdapter mRowsAdapter;
    private ArrayObjectAdapter mSuggestionsAdapter;
    private ListRow mSuggestionsRow;
    /**
     * Last URL handed to the background manager; lets updateImages skip reloading the blurred
     * background when the image has not changed.
     */
    private String mCurrentImageUrl;
    /**
     * Radios left through skip-next, most recent on top; skip-previous pops from it, and it is
     * cleared whenever a non-Radio (or null) playable becomes current.
     */
    private final Stack<Radio> mPreviousRadios;


    public TVPlayerFragment() {

        mPreviousRadios = new Stack<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBackgroundManager = new PicassoBackgroundManager(getActivity());
        mBackgroundManager.onCreate(getActivity());
        setOnItemViewClickedListener(new TVItemViewClickedListener(getActivity(), null));
        setFadingEnabled(false);
        // setup must run before updateControls, because updateControls dereferences the controls
        // row and the actions that setup creates.
        setup();
        updateControls();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBackgroundManager != null) {
            mBackgroundManager.onDestroy(getActivity());
            // Nulled so the null checks in onStart and onStop skip the manager once it is torn
            // down.
            mBackgroundManager = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Seven event actions are registered here and unregistered in onStop, so events are
        // handled only while the fragment is started.
        EventsHelper.registerReceiver(
                getActivity(),
                mEventReceiver,
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
                "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED",
                "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE",
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE"
        );

        updateControls();
        updateSuggestions();
        // BG_NONE keeps the fragment from drawing its own background; the blurred image from the
        // background manager shows instead.
        setBackgroundType(PlaybackFragment.BG_NONE);
        if (mBackgroundManager != null) {
            mBackgroundManager.onStart(getActivity());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getActivity(), mEventReceiver);
        // Stops the refresh loop, which would otherwise keep re-posting itself every 100 ms while
        // playback continues.
        mProgressHandler.removeCallbacksAndMessages(null);
        if (mBackgroundManager != null) {
            mBackgroundManager.onStop(getActivity());
        }
    }

    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            // The six cases from PLAYSTATE_CHANGED through BUFFER_CHANGED fall through to one
            // branch; the buffering extra defaults to -1 when absent, and updateTime reads -1 as
            // leave the buffered progress as it is.
            switch (action) {
                case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE":
                case "com.garlano.mytuner.events.USER_SELECTED_UPDATE":
                case "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED":
                    int bufferPercent = intent.getIntExtra("com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED.BUFFERING", -1);
                    updateControls(bufferPercent);
                    break;
                case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED":
                    updateSuggestions();
                    updateControls();

                    // A null or non-Radio playable breaks the radio history chain, so
                    // skip-previous falls back to getPreviousPlayable.
                    Playable playable = (MediaService.sService != null) ? MediaService.sService.getCurrentPlayable() : null;
                    if (!(playable instanceof Radio)) {
                        mPreviousRadios.clear();
                    }

                    break;
                default:
                    break;
            }

            // Runs after every action, including unmatched ones; for the buffer case this second
            // call passes -1, so the buffered value just set is kept rather than overwritten.
            updateControls();
        }
    };


    //region Setup

    private void setup() {
        // Maps row classes to presenters: the controls row to the playback presenter with a
        // description area, and ListRow to the suggestions presenter.
        ClassPresenterSelector ps = new ClassPresenterSelector();
        PlaybackControlsRowPresenter playbackControlsRowPresenter = new PlaybackControlsRowPresenter(new TVDescriptionPresenter());
        ps.addClassPresenter(PlaybackControlsRow.class, playbackControlsRowPresenter);

        ListRowPresenter suggestionListRowPresenter = new ListRowPresenter();
        ps.addClassPresenter(ListRow.class, suggestionListRowPresenter);

        mRowsAdapter = new ArrayObjectAdapter(ps);

        TVDescriptionWrapper wrapper = new TVDescriptionWrapper();
        mPlaybackControlsRow = new PlaybackControlsRow(wrapper);
        // Added first so the controls row sits at adapter position 0, which notifyControlsUpdated
        // depends on.
        mRowsAdapter.add(mPlaybackControlsRow);

        ControlButtonPresenterSelector presenterSelector = new ControlButtonPresenterSelector();
        mPrimaryActionsAdapter = new ArrayObjectAdapter(presenterSelector);
        mPlaybackControlsRow.setPrimaryActionsAdapter(mPrimaryActionsAdapter);

        final Activity activity = getActivity();
        mPlayPauseAction = new PlaybackControlsRow.PlayPauseAction(activity);
        mSkipNextAction = new PlaybackControlsRow.SkipNextAction(activity);
        mSkipPreviousAction = new PlaybackControlsRow.SkipPreviousAction(activity);
        mFavoriteAction = new FavoriteAction(activity);

        // Adapter order sets the button order: previous, play/pause, next, favorite.
        mPrimaryActionsAdapter.add(mSkipPreviousAction);
        mPrimaryActionsAdapter.add(mPlayPauseAction);
        mPrimaryActionsAdapter.add(mSkipNextAction);
        mPrimaryActionsAdapter.add(mFavoriteAction);

        HeaderItem suggestionsHeader = new HeaderItem(0, getString(R.string.TRANS_PLAYER_SUGGESTIONS));

        mSuggestionsAdapter = new ArrayObjectAdapter(new TVNavigationEntityItemPresenter(getActivity()));
        mSuggestionsRow = new ListRow(suggestionsHeader, mSuggestionsAdapter);
        mRowsAdapter.add(mSuggestionsRow);
        updateSuggestions();

        playbackControlsRowPresenter.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.mytuner_main_color));

        playbackControlsRowPresenter.setOnActionClickedListener(new OnActionClickedListener() {
            @Override
            public void onActionClicked(Action action) {
                final DaoSession daoSession = MyApplication.getInstance().getDaoSession();
                final long id = action.getId();
                // Actions are told apart by id, compared against the four actions built above.
                if (id == mPlayPauseAction.getId()) {
                    MediaServiceCommandHelper.issuePlayStopCommand(getActivity(), "ANDROID_TV");
                } else if (id == mFavoriteAction.getId()) {
                    if (MediaService.sService != null) {
                        MediaService.sService.toggleCurrentPlayableAsFavorite();
                    }
                } else if (id == mSkipNextAction.getId()) {
                    if (MediaService.sService != null) {
                        Playable playable = MediaService.sService.getCurrentPlayable();
                        Country country = Preferences.getDefaultCountry();
                        // For a radio with a default country, the first related radio not already
                        // in the history is opened and the current radio is pushed. Example:
                        // history [A], current B, related [A, C] gives A skipped, B pushed to make
                        // [A, B], and C opened. If every related radio is in the history, nothing
                        // opens.
                        if (playable instanceof Radio && country != null) {
                            List<Radio> radios = Radio.getRelated(daoSession, playable.getObjectId(), country.getId(), 5);
                            if (radios == null) return;

                            // open the first related radio that was not visited yet
                            for (Radio radio : radios) {
                                if (!mPreviousRadios.contains(radio)) {
                                    mPreviousRadios.push((Radio) playable);
                                    MediaService.sService.open(radio, "ANDROID_TV");
                                    break;
                                }
                            }
                        } else {
                            Playable nextPlayable = null;
                            if (playable != null) {
                                nextPlayable = playable.getNextPlayable(daoSession);
                            }
                            MediaService.sService.open(nextPlayable, "ANDROID_TV");
                        }
                    }
                } else if (id == mSkipPreviousAction.getId()) {
                    if (MediaService.sService != null) {
                        Playable playable = MediaService.sService.getCurrentPlayable();
                        Playable playableToOpen = null;
                        // Only a radio with a non-empty history pops from it; for example, current
                        // C with history [A, B] opens B and leaves [A]. The radio being left is
                        // not pushed, so a later skip-next may return to it.
                        if (playable instanceof Radio && !mPreviousRadios.isEmpty()) {
                            playableToOpen = mPreviousRadios.pop();
                        } else if (playable != null) {
                            playableToOpen = playable.getPreviousPlayable(daoSession);
                        }
                        MediaService.sService.open(playableToOpen, "ANDROID_TV");
                    }
                }
            }
        });

        setAdapter(mRowsAdapter);
        updateControls();
    }

    /**
     * Multi-state favorite button whose index selects a drawable: SOLID (0) is the filled star and
     * OUTLINE (1) the outline star, so the array order must match the constants.
     */
    public static class FavoriteAction extends PlaybackControlsRow.MultiAction {
        public static final int SOLID = 0;
        public static final int OUTLINE = 1;

        public FavoriteAction(Context context) {
            super(R.id.tv_favorite_action);
            setDrawables(new Drawable[]{
                    ContextCompat.getDrawable(context, R.drawable.mytuner_vec_star_filled),
                    ContextCompat.getDrawable(context, R.drawable.mytuner_vec_star)
            });
        }
    }

    private PlaybackControlsRow.PlayPauseAction mPlayPauseAction;
    private PlaybackControlsRow.SkipNextAction mSkipNextAction;
    private PlaybackControlsRow.SkipPreviousAction mSkipPreviousAction;
    private FavoriteAction mFavoriteAction;

    /**
     * Message code for the periodic time refresh.
     */
    private static final int REFRESH_MESSAGE = 1;

    /**
     * Delay in milliseconds between refreshes, as passed to sendMessageDelayed.
     */
    private static final int REFRESH_DELAY = 100;

    private final TVPlayerFragment.ProgressHandler mProgressHandler = new TVPlayerFragment.ProgressHandler(this);

    /**
     * Holds the fragment through a WeakReference so queued messages do not keep it strongly
     * reachable; a tick after it is collected does nothing.
     */
    private static class ProgressHandler extends Handler {

        WeakReference<TVPlayerFragment> mSlidingPlayerFragment;

        ProgressHandler(TVPlayerFragment slidingPlayerFragment) {
            mSlidingPlayerFragment = new WeakReference<>(slidingPlayerFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each tick calls updateTime, which clears the queue and re-queues; the explicit
                // queueNextRefresh after it then replaces that message rather than adding a second
                // one.
                case REFRESH_MESSAGE:
                    if (mSlidingPlayerFragment.get() != null) {
                        mSlidingPlayerFragment.get().updateTime();
                        mSlidingPlayerFragment.get().notifyControlsUpdated();
                        mSlidingPlayerFragment.get().queueNextRefresh(REFRESH_DELAY);
                    }
                    break;
            }
        }
    }

    private synchronized void notifyControlsUpdated() {
        // Only position 0, the controls row, is redrawn; the suggestions row is left untouched.
        mRowsAdapter.notifyItemRangeChanged(0, 1);
    }

    private synchronized void queueNextRefresh(long delay) {
        // Refreshing only continues while the player state is PLAYER_STATE_PLAYING. In any other
        // state the loop stops until updateTime or updateControls runs again.
        if (MediaService.sService == null || MediaService.sService.getPlayerState() != MediaService.PLAYER_STATE_PLAYING) {
            return;
        }
        Message msg = mProgressHandler.obtainMessage(REFRESH_MESSAGE);
        // Removing any pending refresh before sending keeps at most one refresh message queued,
        // even though several paths call this method.
        mProgressHandler.removeMessages(REFRESH_MESSAGE);
        mProgressHandler.sendMessageDelayed(msg, delay);
    }
    //endregion


    //region 'Update Controls' methods

    public synchronized void updateControls() {
        updateControls(-1);
    }

    /**
     * Refreshes titles, image, play and favorite buttons and time, then issues a single redraw of
     * the controls row at the end.
     */
    public synchronized void updateControls(int bufferingPercentage) {
        updateTitles();
        updateImages();
        updatePlayButton();
        updateFavoriteButton();
        updateTime(bufferingPercentage);
        notifyControlsUpdated();
    }

    private synchronized void updateFavoriteButton() {
        final DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        Playable playable = (MediaService.sService != null) ? MediaService.sService.getCurrentPlayable() : null;
        // The playable may be null here, and it is passed to isFavorite as-is.
        int index = UserSelectedEntity.isFavorite(daoSession, playable) ? FavoriteAction.SOLID : FavoriteAction.OUTLINE;
        mFavoriteAction.setIndex(index);
        mFavoriteAction.setIcon(mFavoriteAction.getDrawable(index));
    }

    private synchronized void updatePlayButton() {
        int index;
        // Shows the play icon when there is no service or it is stopped or paused; any other state
        // shows pause.
        if (MediaService.sService == null || MediaService.sService.isStoped() || MediaService.sService.isPaused()) {
            index = PlaybackControlsRow.PlayPauseAction.PLAY;
        } else {
            index = PlaybackControlsRow.PlayPauseAction.PAUSE;
        }
        mPlayPauseAction.setIndex(index);
        mPlayPauseAction.setIcon(mPlayPauseAction.getDrawable(index));
    }

    private synchronized void updateTitles() {
        Playable playable = (MediaService.sService != null) ? MediaService.sService.getCurrentPlayable() : null;
        Music music = (MediaService.sService != null) ? MediaService.sService.getCurrentMusic() : null;
        // The instanceof check guards the cast; setup puts a TVDescriptionWrapper in the row.
        if (mPlaybackControlsRow.getItem() instanceof TVDescriptionWrapper) {
            TVDescriptionWrapper wrapper = (TVDescriptionWrapper) mPlaybackControlsRow.getItem();
            if (playable != null) {
                if (music != null) {
                    // With track metadata, the title becomes "artist - track" (artist X and track
                    // Y give "X - Y") and the playable's title moves to the subtitle.
                    wrapper.setTitle(music.getArtist() + " - " + music.getTitle(getActivity()));
                    wrapper.setSubtitle(playable.getTitle(getActivity()).toString());
                } else {
                    wrapper.setTitle(playable.getTitle(getActivity()).toString());
                    wrapper.setSubtitle(playable.getSubTitle(getActivity()).toString());
                }
            } else {    
                // Blank text when nothing is loaded, so stale titles do not linger.
                wrapper.setTitle("");
                wrapper.setSubtitle("");
            }
        }

    }

    private synchronized void updateImages() {
        // getActivity is needed below for the bitmap and background calls, so nothing is done
        // while the fragment is detached.
        if (!isAdded() || getActivity() == null) return;

        Drawable drawable = mPlaybackControlsRow.getImageDrawable();
        // The previous row bitmap is recycled before being replaced; it is always a copy made
        // below, so the service's own bitmap is not the one recycled.
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().recycle();
        }
        final MediaService service = MediaService.sService;
        Playable current = (service != null) ? service.getCurrentPlayable() : null;
        String imageURL = (current != null) ? current.getImageURL(true) : null;
        Music currentMusic = (service != null) ? service.getCurrentMusic() : null;
        String image = (currentMusic != null) ? currentMusic.getImage() : null;
        Bitmap bitmap = null;
        if (service != null) {
            bitmap = service.getCurrentImage();
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            // A copy gives the row its own bitmap, which the next call can recycle without
            // affecting the service's image.
            mPlaybackControlsRow.setImageBitmap(getActivity(), bitmap.copy(Bitmap.Config.ARGB_8888, false));
        } else {
            // White placeholder when the service has no usable image.
            ColorDrawable colorDrawable = new ColorDrawable(Color.WHITE);
            mPlaybackControlsRow.setImageDrawable(colorDrawable);
        }
        // fall back to the playable's image when the music has none
        if (image == null || image.isEmpty()) {
            image = imageURL;
            if (image == null || image.isEmpty()) {
                image = "";
            }
        }
        // An empty URL or one equal to the last keeps the current background and avoids repeat
        // loads.
        if (!image.isEmpty() && !image.equals(mCurrentImageUrl)) {
            mCurrentImageUrl = image;
            mBackgroundManager.updateBackgroundWithBlur(getActivity(), image, true);
        }
    }

    /**
     * Suggestions by playable type: a radio gets its podcasts, or related radios if it has none; a
     * podcast episode gets related podcasts; music gets the chart list, shuffled. Anything else,
     * or an empty result, falls back to top radios of the default country near the device
     * location.
     */
    private synchronized void updateSuggestions() {
        List<Object> suggestions = new ArrayList<>();

        final DaoSession daoSession = MyApplication.getInstance().getDaoSession();
        Playable playable = (MediaService.sService != null) ? MediaService.sService.getCurrentPlayable() : null;
        if (playable instanceof Radio) {
            List<Podcast> podcasts = API.getRadioPodcasts(playable.getObjectId(), AppSettingsManager.getInstance().getAppCodename());
            if (podcasts != null) {
                suggestions.addAll(podcasts);
            }

            if (suggestions.isEmpty()) {
                List<Radio> radios = Radio.getRelated(daoSession, ((Radio) playable).getId(), ((Radio) playable).getCountry(), 5);
                if (radios != null) {
                    suggestions.addAll(radios);
                }
            }
        } else if (playable instanceof PodcastEpisode) {
            List<Podcast> podcasts = API.getRelatedPodcasts(((PodcastEpisode) playable).getPodcast().getId());
            if (podcasts != null) {
                suggestions.addAll(podcasts);
            }
        } else if (playable instanceof Music) {
            List<Music> musics = API.getCharts(((Music) playable).getCountryCode(), "most-played-on-radio");
            if (musics != null) {
                suggestions.addAll(musics);
                Collections.shuffle(suggestions);
            }
        }

        final Country defaultCountry = Preferences.getDefaultCountry();
        if (suggestions.isEmpty() && defaultCountry != null) {
            Double latitude = MytunerLocationManager.getLatitude();
            Double longitude = MytunerLocationManager.getLongitude();

            List<Radio> radios = Radio.getTopForNearestState(daoSession, defaultCountry.getId(),
                    latitude, longitude, 5);
            if (radios != null) {
                suggestions.addAll(radios);
            }
        }

        // The whole list is replaced on each call rather than merged.
        mSuggestionsAdapter.clear();
        mSuggestionsAdapter.addAll(0, suggestions);
    }

    private synchronized void updateTime() {
        updateTime(-1);
    }

    private synchronized void updateTime(int bufferedProgress) {
        // Clears every pending message; the queueNextRefresh at the end restarts the loop only if
        // the player is playing.
        mProgressHandler.removeCallbacksAndMessages(null);
        Playable current = (MediaService.sService != null) ? MediaService.sService.getCurrentPlayable() : null;
        // Seekable media shows duration and position; otherwise total, current and buffered are
        // all set to -1.
        if (current != null && current.isSeekable()) {
            final MediaService service = MediaService.sService;
            mPlaybackControlsRow.setTotalTimeLong(service.getDuration());
            mPlaybackControlsRow.setCurrentTime(service.getCurrentPosition());
            // -1 means no new buffering value, so the previous buffered progress stays.
            if (bufferedProgress != -1) {
                mPlaybackControlsRow.setBufferedProgress(bufferedProgress);
            }
        } else {
            mPlaybackControlsRow.setTotalTimeLong(-1L);
            mPlaybackControlsRow.setCurrentTime(-1);
            mPlaybackControlsRow.setBufferedProgress(-1);
        }
        queueNextRefresh(REFRESH_DELAY);
    }
    //endregion
}
