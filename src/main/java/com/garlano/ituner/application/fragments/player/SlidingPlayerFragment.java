/*
 * Drives the sliding now-playing panel, a compact control bar and an expanded detail view, from
 * the state of the shared MediaService.sService. onStart fills every view through updateUI,
 * updatePlayerProgress and loadRelatedItems, then registers mEventReceiver and a volume observer
 * that keep the views in step until onStop removes them. Each player broadcast first calls
 * updateUI, then refreshes progress, related items, buffering or an error toast as needed.
 * ProgressHandler runs a 100 ms progress loop while playing. In free builds a handler flips the
 * station and artwork images with a native ad every eight seconds. The mPreviousRadios stack
 * records radios the user zapped away from so Previous can return to them.
 */
package com.garlano.ituner.application.fragments.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.ad.natives.AdvancedNativeAd;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.application.activities.BadgesActivity;
import com.garlano.ituner.application.activities.SettingsDialogActivity;
import com.garlano.ituner.chromecast.ChromecastManager;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.navigation.NavigationManager;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.ui.view.SquareImageView;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.ituner.utils.Utils;
import com.garlano.ituner.utils.picasso.transformations.BlurTransformation;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.api.API;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.BundledMusic;
import com.garlano.mytuner.dataprovider.db.objects.Country;
import com.garlano.mytuner.dataprovider.db.objects.Music;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

public class SlidingPlayerFragment extends Fragment implements View.OnClickListener {

	/**
	 * Read by onCreateView as the layout to inflate; it is protected and non-final, so a subclass
	 * can set a different layout before the view is created.
	 */
	protected int mLayoutResource = R.layout.fragment_sliding_player;

	private View mRlSongInfo;
	private View mRlProgressContainer;
	private LinearLayout mLlRelatedItemsContainer;

	private ImageView mIvStation;
	private ImageView mIvArtwork;
	private View mIvDetailPlayWrapper;
	private TextView mTvDetailTitle;
	private TextView mTvDetailSubtitle;
	private TextView mTvMusicTitle;
	private TextView mTvMusicArtist;
	private TextView mTvEllapsed;
	private TextView mTvDuration;
	private ImageButton mIbDetailPlay;
	private ImageButton mIbDetailClose;
	private ImageButton mIbDetailBuy;
	private ImageButton mIbDetailBuy2;
	private ImageButton mIbDetailShare;
	private ImageButton mIbStationFav;
	private ImageButton mIbSongFav;
	private ImageButton mIbAlarm;
	private Button mIbPrevious;
	private Button mIbScan;
	private MediaRouteButton mMediaRouteButton;
	private SeekBar mSbVolume;

	private View mPlayerControls;
	private View mPlayerCenterWrapper;
	private View mIvPlayWrapper;
	private ImageView mIvBlurredBg;
	private TextView mTvTitle;
	private TextView mTvSubtitle;
	private ImageButton mIbMore;
	private ImageButton mIbPlay;
	private ImageButton mIbFav;
	private ImageButton mIbPro;
	private SeekBar mSbProgress;

	private View mSpaceTop;
	private View mSpaceBottom;

	/**
	 * Last URL loaded into mIvBlurredBg, so updateUI blurs and loads a background only when the
	 * chosen URL changes.
	 */
	private String mBlurredBgImageUrl = "";

	/**
	 * History of radios the user left through Scan or a related-item tap, newest on top. Previous
	 * pops it, updateUI disables Scan once it holds 50, and it is cleared when the current
	 * playable stops being a Radio.
	 */
	private final Stack<Radio> mPreviousRadios = new Stack<>();
	private AdvancedNativeAd mAdvancedNativeAd;
	/**
	 * Time each face stays shown in the cover/ad flip cycle, and the delay before the first ad
	 * appears.
	 */
	private static final int NATIVE_TRANSITION_MS = 8000;

	private SlidingPanelActionListener mListener;

	private static final int REFRESH_DELAY = 100;
	private static final int REFRESH_MESSAGE = 1;

	/**
	 * Holds only the flip-cycle runnables, so removeCallbacksAndMessages(null) on it cancels the
	 * ad cycle without touching the progress loop.
	 */
	private Handler mAdsAnimationHandler = new Handler();
	private final ProgressHandler mProgressHandler = new ProgressHandler(this);
	private AudioManager mAudioManager;
	/**
	 * Both in milliseconds as reported by MediaService; -1 until updatePlayerProgress first runs,
	 * then 0 whenever nothing seekable is playing.
	 */
	private int mElapsed = -1;
	private int mDuration = -1;
	/**
	 * True while the user drags the progress bar, so refresh stops overwriting mElapsed with the
	 * player position during the drag.
	 */
	private boolean mTouchingProgressSeekbar;

	/**
	 * Receives the player and app events registered in onStart. Every action refreshes the views
	 * through updateUI first; the image, favourite, purchase and badge events need nothing more,
	 * so they have no case below.
	 */
	private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
		@SuppressWarnings("deprecation")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A broadcast without an action is dropped before any view is touched.
			if (action == null) return;

			updateUI();
			switch (action) {
				case "com.garlano.mytuner.events.EVENT_PLAYER_UPDATE_RELATED":
					loadRelatedItems();
					break;

				case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED":
					loadRelatedItems();
					// A new playable that is not a Radio ends the zapping session, so the Previous
					// history is emptied.
					clearPreviousIfNotRadio();
					break;

				case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
				case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED":
					updatePlayerProgress();
					// Each play-state or metadata change returns the cover to the front and
					// restarts the eight-second ad cycle.
					showCoverAndReloadNativeAd();
					break;

				case "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED":
					int percent = intent.getIntExtra("com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED.BUFFERING", -1);
					if (percent != -1) {
						// Converts the percentage into the bar's millisecond scale, e.g. 50
						// percent of a 180000 ms max gives a secondary progress of 90000. When the
						// max is 0 (nothing seekable), the result is 0.
						mSbProgress.setSecondaryProgress((int) (mSbProgress.getMax() * (percent / 100f)));
					} else {
						// A missing extra defaults to -1 and clears the buffered mark.
						mSbProgress.setSecondaryProgress(0);
					}
					break;

				case "com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE":
					String message = intent.getStringExtra("com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE.MESSAGE");
					if (message != null && !message.isEmpty()) {
						Utils.showToast(context, message);
					}
					break;

			}
		}
	};

	/**
	 * With no service running, playable stays null and also fails the Radio check, so the history
	 * is cleared in that case too.
	 */
	private void clearPreviousIfNotRadio() {
		MediaService mediaService = MediaService.sService;
		Playable playable = null;
		if (mediaService != null) {
			playable = mediaService.getCurrentPlayable();
		}
		if (!(playable instanceof Radio)) {
			mPreviousRadios.clear();
		}
	}

	/**
	 * Layout for a radio that reports a current song: song info shown, spacers and progress
	 * hidden, and the station logo shrunk to 40 percent.
	 */
	private void closeRadioImage() {
		if (mRlSongInfo != null) mRlSongInfo.setVisibility(View.VISIBLE);
		if (mSpaceTop != null) mSpaceTop.setVisibility(View.GONE);
		if (mSpaceBottom != null) mSpaceBottom.setVisibility(View.GONE);
		if (mRlProgressContainer != null) mRlProgressContainer.setVisibility(View.GONE);
		// The scale check keeps repeated updateUI calls from restarting the shrink once the logo
		// is already at 40 percent.
		if (mIvStation != null && mIvStation.getScaleY() > .4f) {
			mIvStation.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Pivot at the bottom centre, so the logo shrinks toward its bottom edge and
					// stays horizontally centred.
					mIvStation.setPivotX(mIvStation.getWidth() / 2);
					mIvStation.setPivotY(mIvStation.getHeight());
					mIvStation.animate().scaleX(.4f).scaleY(.4f).setDuration(500).start();
				}
			}, 100);
		}
	}

	/**
	 * Picks up to five related items for the current playable and shows them as equal-width tiles;
	 * tapping a tile plays it or opens a podcast's episodes. It returns early when the fragment is
	 * detached or the container is missing from the inflated layout.
	 */
	private void loadRelatedItems() {
		Context context = getContext();
		if (!isAdded() || context == null || mLlRelatedItemsContainer == null) {
			return;
		}

		List<Object> tempList = new ArrayList<>();

		DaoSession session = MyApplication.getInstance().getDaoSession();
		Playable playable = null;
		if (MediaService.sService != null) {
			playable = MediaService.sService.getCurrentPlayable();
		}

		// For a radio, its podcasts come first unless isMusicApp is set; related radios from the
		// local database are used only when that yields nothing.
		if (playable instanceof Radio) {
			List<Podcast> podcasts = API.getRadioPodcasts(playable.getObjectId(), AppSettingsManager.getInstance().getAppCodename());
			if (podcasts != null && !AppSettingsManager.getInstance().isMusicApp()) {
				tempList.clear();
				tempList.addAll(podcasts);
			}

			// Fall back to related radios only when no podcasts were found
			if (tempList.isEmpty()) {
				// Related radios are looked up by the radio's own database id and country,
				// requested with 5 to match the five tiles.
				List<Radio> radios = Radio.getRelated(session, ((Radio) playable).getId(), ((Radio) playable).getCountry(), 5);
				if (radios != null) {
					tempList.clear();
					tempList.addAll(radios);
				}
			}

		} else if (playable instanceof PodcastEpisode) {

			// Related podcasts are skipped when isMusicApp is set, which leaves the list empty and
			// sends this case to the nearest-state fallback below.
			if (!AppSettingsManager.getInstance().isMusicApp()) {
				List<Podcast> podcasts = API.getRelatedPodcasts(((PodcastEpisode) playable).getPodcast()
						.getId());
				if (podcasts != null) {
					tempList.clear();
					tempList.addAll(podcasts);
				}
			}

		} else if (playable instanceof Music) {
			List<Music> musics = API.getCharts(((Music) playable).getCountryCode(), "most-played-on-radio");
			if (musics != null) {
				tempList.clear();
				tempList.addAll(musics);
				// The chart is shuffled, so each load shows a different five of it.
				Collections.shuffle(tempList);
			}
		}

		// Last resort for any playing item that produced nothing above: top radios near the last
		// known location in the default country. Any exception here is printed and leaves the list
		// empty, so the row shows five blank slots.
		if (playable != null && tempList.isEmpty()) {
			try {
				Country c = Preferences.getDefaultCountry();
				Double lat = MytunerLocationManager.getLatitude();
				Double lon = MytunerLocationManager.getLongitude();
				List<Radio> radios = null;
				if (c != null) {
					radios = Radio.getTopForNearestState(session, c.getId(), lat, lon, 5);
				}
				if (radios != null) {
					tempList.clear();
					tempList.addAll(radios);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Horizontal gap of 2 dp between tiles.
		int PADDING = Utils.dpToPx(context, 2);
		mLlRelatedItemsContainer.removeAllViews();
		// Always adds exactly five children. Missing items become empty views with the same
		// weight, so each tile keeps one fifth of the width even with fewer results.
		for (int i = 0; i < 5; i++) {
			if (i < tempList.size()) {
				final NavigationEntityItem item = (NavigationEntityItem) tempList.get(i);

				SquareImageView imageView = new SquareImageView(context);
				imageView.setDimensionToUse(SquareImageView.DIMENSION_WIDTH);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setBackgroundColor(Color.WHITE);
				imageView.setClickable(true);
				// Captures the playable current at load time; it is pushed as history when a tile
				// is tapped, even if playback changed since.
				final Playable finalPlayable = playable;
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "PLAYED_RELATED_STATION", "", 0);

						if (finalPlayable instanceof Radio) {
							// Only a radio is recorded, so Previous can return from a related
							// station to the one it was opened from.
							mPreviousRadios.push((Radio) finalPlayable);
						}

						if (item instanceof Playable) {
							if (MediaService.sService != null) {

								AdManager.getInstance().showInterstitialForZapping();

								MediaService.sService.open((Playable)item, "PLAYER");
							}
						} else if (item instanceof Podcast) {
							PodcastEpisodeEntity episodeEntity = new PodcastEpisodeEntity();
							// A podcast tile opens that podcast's episode list instead of playing
							// anything.
							episodeEntity.setFilters(null, item);
							NavigationManager.showScreen(getActivity(), episodeEntity, R.id.container, true);
						}
					}
				});

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0, 1);
				params.bottomMargin = 1;
				params.topMargin = 1;
				params.leftMargin = 1;
				params.rightMargin = 1;
				// setMargins replaces all four margins set just above, so tiles end up with
				// PADDING left and right and none top and bottom.
				params.setMargins(PADDING, 0, PADDING, 0);

				mLlRelatedItemsContainer.addView(imageView, params);

				String url = item.getImageURL(true);
				// Loaded with the station placeholder as both loading and error image, and without
				// blur.
				refreshImage(getContext(), url, imageView, true, false);
			} else {
				View dummyView = new View(context);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0, 1);
				mLlRelatedItemsContainer.addView(dummyView, params);
			}
		}
	}

	/**
	 * Layout for anything except a radio with a current song: song info hidden and the logo grown
	 * back to full size. closeArtwork is true for seekable items, which show the progress bar
	 * instead of the spacers.
	 */
	private void openRadioImage(boolean closeArtwork) {
		if (mRlSongInfo != null) mRlSongInfo.setVisibility(View.GONE);
		if (mSpaceTop != null) mSpaceTop.setVisibility(closeArtwork ? View.GONE : View.VISIBLE);
		if (mSpaceBottom != null) mSpaceBottom.setVisibility(closeArtwork ? View.GONE : View.VISIBLE);
		if (mRlProgressContainer != null) mRlProgressContainer.setVisibility(closeArtwork ? View.VISIBLE : View.GONE);
		// Like closeRadioImage, the scale check avoids restarting the animation when the logo is
		// already full size.
		if (mIvStation != null && mIvStation.getScaleY() < 1) {
			mIvStation.postDelayed(new Runnable() {
				@Override
				public void run() {
					mIvStation.setPivotX(mIvStation.getWidth() / 2);
					mIvStation.setPivotY(mIvStation.getHeight());
					mIvStation.animate().scaleX(1).scaleY(1).setDuration(500).start();
				}
			}, 100);
		}
	}

	/**
	 * Only one refresh message is ever pending, because any queued one is removed before sending.
	 * The loop keeps going only while the player state is PLAYER_STATE_PLAYING and stops on its
	 * own otherwise.
	 */
	private void queueNextRefresh(long delay) {
		MediaService sService = MediaService.sService;
		if (sService != null && sService.getPlayerState() == MediaService.PLAYER_STATE_PLAYING) {
			// The message is obtained before removeMessages, but it is not queued yet, so only an
			// older pending refresh is removed.
			Message msg = mProgressHandler.obtainMessage(REFRESH_MESSAGE);
			mProgressHandler.removeMessages(REFRESH_MESSAGE);
			mProgressHandler.sendMessageDelayed(msg, delay);
		}
	}

	/**
	 * One tick of the progress loop: it reads the position unless the user is dragging, then
	 * updates the label and bar.
	 */
	private void refresh() {
		MediaService sService = MediaService.sService;
		if (sService != null) {
			if (!mTouchingProgressSeekbar) {
				mElapsed = sService.getCurrentPosition();
			}

			// Positions at 0 or at or past the duration leave the views unchanged, so a finished
			// or unstarted track keeps its last shown time.
			if (mElapsed > 0 && mElapsed < mDuration) {
				String time = Utils.makeTimeString(getActivity(), mElapsed / 1000);
				mTvEllapsed.setText(time);
				mSbProgress.setProgress(mElapsed);
			}
		}
	}

	/**
	 * Loads an image into target with Picasso. imageUrl may also be a resource name; getIdentifier
	 * returns its id in that case and the resource is loaded instead of a network URL.
	 */
	private void refreshImage(Context context, String imageUrl, ImageView target, boolean setPlaceholder, boolean applyBlur) {
		Drawable defaultDrawable = AppCompatDrawableManager.get().getDrawable(context, R.drawable.mytuner_vec_placeholder_stations);
		if (imageUrl != null && !imageUrl.isEmpty()) {
			int imageResId = getContext().getResources().getIdentifier(imageUrl, null, getContext().getPackageName());
			RequestCreator creator;
			if (imageResId != 0) {
				creator = Picasso.with(context).load(imageResId);
			} else {
				creator = Picasso.with(context).load(imageUrl);
			}

			if (setPlaceholder) {
				creator.error(defaultDrawable);
				creator.placeholder(defaultDrawable);
			}

			if (applyBlur) {
				// The blur is built from the background view's current size, so it depends on that
				// view having been laid out.
				creator.transform(new BlurTransformation(mIvBlurredBg.getWidth(), mIvBlurredBg.getHeight(), 10));
			}

			creator.into(target);
		} else if (setPlaceholder) {
			target.setImageResource(R.drawable.mytuner_vec_placeholder_stations);
		}
	}

	/**
	 * Stops the flip cycle and turns the cover back to the front.
	 */
	private void removeAndDestroyNativeAd() {
		mAdsAnimationHandler.removeCallbacksAndMessages(null);
		setNativeAdVisibilityState(false);
	}

	/**
	 * Shows or hides the ad after delay, then schedules the opposite change NATIVE_TRANSITION_MS
	 * later, so the two faces alternate every eight seconds until the handler is cleared. Any
	 * cycle already pending is cancelled first, so only one runs at a time. Paid builds never
	 * start it.
	 */
	private void scheduleChangeNativeAdsVisibility(final boolean show, long delay) {
		if (AppSettingsManager.getInstance().isFree()) {
			mAdsAnimationHandler.removeCallbacksAndMessages(null);
			mAdsAnimationHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					setNativeAdVisibilityState(show);
					scheduleChangeNativeAdsVisibility(!show, NATIVE_TRANSITION_MS);
				}
			}, delay);
		}
	}

	/**
	 * Plays a 500 ms card flip: the ad and the two cover images rotate in opposite directions and
	 * swap opacity, so exactly one face is visible when the animation ends.
	 */
	private void setNativeAdVisibilityState(boolean visibility) {
		mAdvancedNativeAd.animate().rotationY(visibility ? 0 : -180)
				.alpha(visibility ? 1 : 0)
				.setDuration(500).start();
		mIvArtwork.animate().rotationY(visibility ? 180 : 0)
				.alpha(visibility ? 0 : 1)
				.setDuration(500).start();
		mIvStation.animate().rotationY(!visibility ? 0 : 180)
				.alpha(!visibility ? 1 : 0)
				.setDuration(500).start();

		if (visibility) {
			// A new ad is requested each time the ad face is turned forward.
			mAdvancedNativeAd.startLoading(new AdvancedNativeAd.Listener() {
				@Override
				public void onAdLoaded() {

					// The view is counted only when the ad is still showing as it finishes
					// loading; an ad that arrives after the flip back is not reported.
					if (mAdvancedNativeAd.getAlpha() > 0) {
						AnalyticsManager.getInstance().reportEvent("VIEW_ADS", "NATIVE", "ADMOB", 0);
					}
				}
			});
		}
	}

	/**
	 * Called on play-state and metadata changes, in onStart and when the panel starts opening: the
	 * cover is shown now and the ad first appears eight seconds later.
	 */
	private void showCoverAndReloadNativeAd() {
		removeAndDestroyNativeAd();

		if (AppSettingsManager.getInstance().isFree()) {
			scheduleChangeNativeAdsVisibility(true, NATIVE_TRANSITION_MS);
		}
	}

	private void startConnectingAnimation() {
		if (mIvPlayWrapper != null) {
			// Each wrapper gets its own Animation instance from loadAnimation, so the two
			// rotations run independently.
			mIvPlayWrapper.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.infinite_rotation));
		}
		if (mIvDetailPlayWrapper != null) {
			mIvDetailPlayWrapper.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.infinite_rotation));
		}
	}

	private void stopConnectingAnimation() {
		if (mIvPlayWrapper != null) {
			mIvPlayWrapper.clearAnimation();
		}
		if (mIvDetailPlayWrapper != null) {
			mIvDetailPlayWrapper.clearAnimation();
		}
	}

	/**
	 * Rebuilds the progress bar from scratch: the loop is stopped and everything reset to zero,
	 * and only a seekable playable that is playing or paused with a positive duration gets times,
	 * a max and a restarted refresh loop.
	 */
	private void updatePlayerProgress() {
		Context context = getContext();
		if (context == null) return;

		CharSequence totalTime = Utils.makeTimeString(context, 0);

		mProgressHandler.removeCallbacksAndMessages(null);
		mElapsed = mDuration = 0;

		// Detached so the resets below happen without reaching mOnProgressSeekbarChanged; it is
		// attached again only when a valid duration is known.
		mSbProgress.setOnSeekBarChangeListener(null);
		mTvEllapsed.setText(totalTime);
		mTvDuration.setText(totalTime);
		mSbProgress.setMax(0);
		mSbProgress.setProgress(0);
		mSbProgress.setSecondaryProgress(0);

		MediaService sService = MediaService.sService;
		if (sService == null) return;

		Playable playable = sService.getCurrentPlayable();
		if (playable != null && playable.isSeekable()) {
			// Position and duration are read only while playing or paused; in any other state
			// mDuration stays 0 and the bar keeps its reset values.
			if (sService.isPlaying() || sService.isPaused()) {
				mElapsed = sService.getCurrentPosition();
				mDuration = sService.getDuration();
			}

			if (mDuration > 0) {
				// Times are in milliseconds and formatted from seconds, e.g. a 215000 ms duration
				// is passed as 215.
				CharSequence ellapsed = Utils.makeTimeString(getActivity(), mElapsed / 1000);
				CharSequence duration = Utils.makeTimeString(getActivity(), mDuration / 1000);

				mSbProgress.setOnSeekBarChangeListener(null);
				mTvEllapsed.setText(ellapsed);
				mTvDuration.setText(duration);
				mSbProgress.setMax(mDuration);
				mSbProgress.setProgress(mElapsed);
				mSbProgress.setOnSeekBarChangeListener(mOnProgressSeekbarChanged);
				// Starts the loop; queueNextRefresh sends nothing unless the player is actually
				// playing.
				queueNextRefresh(REFRESH_DELAY);
			}
		}
	}

	/**
	 * Redraws every view from the service's current playable, song and state. Each view is
	 * null-checked because a given layout may not contain it, and the method returns early when
	 * the service or context is missing.
	 */
	private void updateUI() {
		MediaService sService = MediaService.sService;
		Context context = getContext();
		if (sService == null || context == null) return;
		DaoSession session = MyApplication.getInstance().getDaoSession();

		Playable playable = sService.getCurrentPlayable();
		String logoImageUrl = playable != null ? playable.getImageURL(true) : null;
		refreshImage(getContext(), logoImageUrl, mIvStation, true, false);

		CharSequence title = playable != null ? playable.getTitle(context) : null;
		if (mTvTitle != null) {
			// With nothing loaded, both titles show a welcome line built from the app name.
			mTvTitle.setText(title != null ? title : String.format("Welcome to %s!", getString(R.string.app_name)));
		}
		if (mTvDetailTitle != null) {
			mTvDetailTitle.setText(title != null ? title : String.format("Welcome to %s!", getString(R.string.app_name)));
		}

		CharSequence subtitle = playable != null ? playable.getSubTitle(context) : null;
		String metadata = sService.getCurrentMetadataString();

		// Live metadata from the stream, when present, takes the subtitle's place in both views.
		if (metadata != null && !metadata.isEmpty()) {
			if (mTvSubtitle != null) mTvSubtitle.setText(metadata);
			if (mTvDetailSubtitle != null) mTvDetailSubtitle.setText(metadata);
		} else {
			if (mTvSubtitle != null) mTvSubtitle.setText(subtitle != null ? subtitle : "");
			if (mTvDetailSubtitle != null) mTvDetailSubtitle.setText(subtitle != null ? subtitle : "");
		}

		boolean isFavorite = UserSelectedEntity.isFavorite(session, playable);
		if (mIbFav != null) {
			// Bundled music cannot be a favourite, so its star is hidden with INVISIBLE, which
			// keeps its space in the layout.
			if (playable instanceof BundledMusic) {
				mIbFav.setVisibility(View.INVISIBLE);
			} else {
				mIbFav.setVisibility(View.VISIBLE);
				mIbFav.setImageResource(isFavorite ? R.drawable.mytuner_vec_star_filled : R.drawable.mytuner_vec_star);
			}
		}

		if (mIbStationFav != null) {
			if (playable instanceof BundledMusic) {
				mIbStationFav.setVisibility(View.INVISIBLE);
			} else {
				mIbStationFav.setVisibility(View.VISIBLE);
				mIbStationFav.setImageResource(isFavorite ? R.drawable.mytuner_vec_star_filled : R.drawable.mytuner_vec_star);
			}
		}

		Music music = sService.getCurrentMusic();
		String musicArtworkUrl = music != null ? music.getImage() : null;
		refreshImage(getContext(), musicArtworkUrl, mIvArtwork, true, false);

		CharSequence musicTitle = music != null ? music.getTitle(context) : null;
		String musicArtist = music != null ? music.getArtist() : null;

		if (mTvMusicTitle != null && musicTitle != null) {
			// When the layout has no separate artist view, the artist is joined to the title with
			// a bullet, e.g. "Song • Artist".
			if (mTvMusicArtist == null && musicArtist != null) {
				mTvMusicTitle.setText(String.format("%s \u2022 %s", musicTitle, musicArtist));
			} else {
				mTvMusicTitle.setText(musicTitle);
			}
		}
		if (mTvMusicArtist != null && musicArtist != null) {
			mTvMusicArtist.setText(musicArtist);
		}

		// A radio with a recognised song gets the compact logo and song details; everything else
		// gets the large logo, with the progress bar when the playable's flags include
		// PLAYER_SEEKABLE.
		if (music != null && playable instanceof Radio) {
			closeRadioImage();
		} else {
			boolean isSeekable = playable != null &&
					(playable.getPlayerTypeFlags() & Playable.PLAYER_SEEKABLE) == Playable.PLAYER_SEEKABLE;
			openRadioImage(isSeekable);
		}

		if (mIbScan != null && mIbPrevious != null) {
			// For radios the buttons zap: Scan stays enabled until the history holds 50 entries,
			// and Previous is enabled while the history is not empty.
			if (playable instanceof Radio) {
				mIbScan.setText(getString(R.string.TRANS_PLAYER_SCAN));
				boolean canScan = mPreviousRadios.size() < 50;
				mIbScan.setEnabled(canScan);
				mIbScan.setAlpha(canScan ? 1 : .4f);
				boolean canGoToPreviousRadios = !mPreviousRadios.isEmpty();
				mIbPrevious.setEnabled(canGoToPreviousRadios);
				mIbPrevious.setAlpha(canGoToPreviousRadios ? 1 : .4f);
			} else {
				mIbScan.setText(getString(R.string.TRANS_PLAYER_NEXT));
				// For other playables both buttons follow the data: each is enabled only when the
				// session has a next or previous item.
				boolean nextAvailable = playable != null && playable.getNextPlayable(session) != null;
				mIbScan.setEnabled(nextAvailable);
				mIbScan.setAlpha(nextAvailable ? 1 : .4f);
				boolean previousAvailable = playable != null && playable.getPreviousPlayable(session) != null;
				mIbPrevious.setEnabled(previousAvailable);
				mIbPrevious.setAlpha(previousAvailable ? 1 : .4f);
			}
		}

		if (mIbSongFav != null) {
			boolean isMusicFavorite = UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(), music);
			mIbSongFav.setImageResource(isMusicFavorite ? R.drawable.mytuner_vec_star_filled : R.drawable.mytuner_vec_star);
		}

		// The blurred background prefers the song artwork and falls back to the station logo; if
		// both are empty the old background stays.
		String blurredBgImageUrl = musicArtworkUrl;
		if (blurredBgImageUrl == null || blurredBgImageUrl.isEmpty()) {
			blurredBgImageUrl = logoImageUrl != null && !logoImageUrl.isEmpty() ? logoImageUrl : "";
		}
		if (!blurredBgImageUrl.isEmpty() && !blurredBgImageUrl.equals(mBlurredBgImageUrl)) {
			mBlurredBgImageUrl = blurredBgImageUrl;
			refreshImage(getContext(), mBlurredBgImageUrl, mIvBlurredBg, false, true);
		}

		// Music shows a second buy button in place of share; every other playable can be shared.
		if (mIbDetailShare != null && mIbDetailBuy2 != null) {
			if (playable instanceof Music) {
				mIbDetailShare.setVisibility(View.INVISIBLE);
				mIbDetailBuy2.setVisibility(View.VISIBLE);
			} else {
				mIbDetailShare.setVisibility(View.VISIBLE);
				mIbDetailBuy2.setVisibility(View.INVISIBLE);
			}
		}

		// Start or stop the loading animation
		if (sService.isLoading()) {
			startConnectingAnimation();
		} else {
			stopConnectingAnimation();
		}

		if (mIbPlay != null) {
			// The pause icon also shows while loading, so a tap then stops the stream that is
			// connecting.
			mIbPlay.setImageResource(sService.isPlaying() || sService.isLoading() ? R.drawable.mytuner_vec_pause : R.drawable.mytuner_vec_play);
		}

		if (mIbDetailPlay != null) {
			mIbDetailPlay.setImageResource(sService.isPlaying() || sService.isLoading() ? R.drawable.mytuner_vec_pause : R.drawable.mytuner_vec_play);
		}

		if (mIbPro != null) {
			AppSettingsManager appSettingsManager = AppSettingsManager.getInstance();
			// The no-ads icon appears only for free builds where some badge task or the invite is
			// still unfinished and neither of the two store flags is set; in all other cases the
			// button shows the equalizer icon.
			boolean showProIcon = appSettingsManager.isFree() &&
					!BadgesHelpers.allTasksFinished() &&
					!PreferencesHelpers.didInviteSuccsessfuly(getContext()) &&
					!appSettingsManager.isAmazonRadio() &&
					!appSettingsManager.isSamsungRadio();
			mIbPro.setImageResource(showProIcon ? R.drawable.mytuner_vec_no_ads : R.drawable.mytuner_vec_equalizer);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity is used as the panel controller only if it implements
		// SlidingPanelActionListener; otherwise open and close clicks do nothing.
		if (context instanceof SlidingPanelActionListener) {
			mListener = (SlidingPanelActionListener) context;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.ib_sp_icon_close) {
			AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "CLOSE", "CLICKED_CLOSE", 0);
			if (mListener != null) mListener.closePanel();

		} else if (id == R.id.ib_icon_more || id == R.id.player_center_wrapper) {
			AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "OPEN", id == R.id.ib_icon_more ? "CLICKED_MORE" : "CLICKED_ANYWHERE", 0);
			if (mListener != null) mListener.openPanel();

		} else if (id == R.id.ib_icon_play || id == R.id.ib_sp_detail_play) {
			AdManager.getInstance().showInterstitialForZapping();

			AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "CLICKED_PLAY_STOP",
					id == R.id.ib_icon_play ? "PLAYER" : "DETAIL", 0);
			// The service decides whether this plays or stops, so the same command serves both
			// play buttons.
			MediaServiceCommandHelper.issuePlayStopCommand(getContext(), "PLAYER");

		} else if (id == R.id.ib_sp_song_buy || id == R.id.ib_sp_song_buy_2 || id == R.id.iv_sp_artwork) {
			AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "BUY_SONG", "", 0);
			Utils.buySong(getContext(), MediaService.sService);

		} else if (id == R.id.ib_sp_station_share) {
			AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "SHARE", "", 0);
			Utils.share(getContext(), MediaService.sService);

		} else if (id == R.id.ib_icon_fav || id == R.id.ib_sp_station_favs) {
			BadgesHelpers.setTaskCompleted(R.string.badge_favs);
			AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "TOGGLED_FAVORITE", id == R.id.ib_icon_fav ? "PLAYER" : "DETAIL", 0);
			Playable playable = MediaService.sService != null ? MediaService.sService.getCurrentPlayable() : null;
			UserSelectedEntity.toggleAsFavoriteAndSync(getContext(), MyApplication.getInstance().getDaoSession(),
					AppSettingsManager.getInstance().getAppCodename(), playable);
			AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "ADDED_FAVORITE", "", "", 0);

		} else if (id == R.id.ib_sp_song_fav) {
			BadgesHelpers.setTaskCompleted(R.string.badge_favs);
			AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "TOGGLED_FAVORITE", "DETAIL_SONG_FROM_RADIO", 0);
			Music song = MediaService.sService != null ? MediaService.sService.getCurrentMusic() : null;
			UserSelectedEntity.toggleAsFavoriteAndSync(getContext(), MyApplication.getInstance().getDaoSession(),
					AppSettingsManager.getInstance().getAppCodename(), song);
			AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "ADDED_FAVORITE", "", "", 0);

		} else if (id == R.id.ib_icon_pro) {
			AppSettingsManager appSettingsManager = AppSettingsManager.getInstance();
			// The equalizer opens in paid builds, or in free builds once every badge task and the
			// invite are done, outside country radio apps.
			boolean openEqualizer = !appSettingsManager.isFree() ||
					(BadgesHelpers.allTasksFinished() &&
							PreferencesHelpers.didInviteSuccsessfuly(getContext()) &&
							!appSettingsManager.isCountryRadioApp());
			// A free build of either store variant that has not earned the equalizer goes to the
			// badges screen; any other free build starts the pro purchase.
			if (openEqualizer || appSettingsManager.isAmazonRadio() || appSettingsManager.isSamsungRadio()) {

				if (openEqualizer) {
					AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "CLICKED_EQUALIZER", "", 0);
					Utils.showEqualizerDialog(getContext());
				} else {
					startActivity(new Intent(getContext(), BadgesActivity.class));
				}

			} else {
				AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "CLICKED_NO_ADS", "", 0);

				String url = AppSettingsManager.getInstance().getProUrl();
				Utils.buyPro(getActivity(), url, "pro_upgrade");
				// Both checkout steps are reported together as the purchase flow starts.
				AnalyticsManager.getInstance().reportEcommerceCheckoutStep(1);
				AnalyticsManager.getInstance().reportEcommerceCheckoutStep(2);
			}

		} else if (id == R.id.ib_sp_scan) {
			MediaService sService = MediaService.sService;
			if (sService != null) {
				Playable currentPlayable = sService.getCurrentPlayable();
				// Scan prefers the playable's own next item; radios without one zap to a related
				// station instead.
				Playable nextPlayable = currentPlayable != null ? currentPlayable.getNextPlayable(MyApplication.getInstance().getDaoSession()) : null;
				if (nextPlayable != null) {
					AdManager.getInstance().showInterstitialForZapping();

					AnalyticsManager.getInstance().reportEvent(
							"PLAYER_DETAIL", "SCAN_BUTTONS", "NEXT_OTHER", 0);
					sService.open(nextPlayable, "PLAYER");
				} else if (currentPlayable instanceof Radio) {
					Country c = Preferences.getDefaultCountry();
					// Candidates come from the default country, not the radio's own, and are
					// requested with 5; nothing happens without a default country.
					List<Radio> radios = c != null ? Radio.getRelated(MyApplication.getInstance().getDaoSession(), currentPlayable.getObjectId(), c.getId(), 5) : null;
					if (radios != null) {
						for (Radio r : radios) {
							// The first candidate not already in the history is chosen, and the
							// current radio is pushed so Previous can return to it. If all
							// candidates were visited, the click does nothing.
							if (!mPreviousRadios.contains(r)) {
								AnalyticsManager.getInstance().reportEvent(
										"PLAYER_DETAIL", "SCAN_BUTTONS", "NEXT_RADIO", 0);
								mPreviousRadios.push((Radio) currentPlayable);
								sService.open(r, "PLAYER");
								AdManager.getInstance().showInterstitialForZapping();

								break;
							}
						}
					}
				}
			}

		} else if (id == R.id.ib_sp_previous) {
			MediaService sService = MediaService.sService;
			if (sService != null) {
				Playable currentPlayable = sService.getCurrentPlayable();
				Playable previousPlayable = currentPlayable != null ? currentPlayable.getPreviousPlayable(MyApplication.getInstance().getDaoSession()) : null;
				// Previous likewise prefers the playable's own previous item and only then pops
				// the radio history.
				if (previousPlayable != null) {
					AdManager.getInstance().showInterstitialForZapping();

					AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "SCAN_BUTTONS", "PREVIOUS_OTHER", 0);
					sService.open(previousPlayable, "PLAYER");
				} else if (currentPlayable instanceof Radio && !mPreviousRadios.isEmpty()) {
					AdManager.getInstance().showInterstitialForZapping();

					AnalyticsManager.getInstance().reportEvent("PLAYER_DETAIL", "SCAN_BUTTONS", "PREVIOUS_RADIO", 0);
					sService.open(mPreviousRadios.pop(), "PLAYER");
				}
			}

		} else if (id == R.id.ib_sp_alarm) {
			Intent intent = new Intent(getContext(), SettingsDialogActivity.class);
			// The dialog activity is told which preference screen to show, limiting it to alarm
			// settings.
			intent.putExtra("SettingsActivity.EXTRA_PREFERENCES_RES", R.xml.preferences_alarm_only);
			startActivity(intent);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(mLayoutResource, container, false);
		// Every lookup may return null, since layouts for this fragment may omit views; listeners
		// are attached only to views that exist.
		mRlSongInfo = view.findViewById(R.id.song_info_wrapper);
		mRlProgressContainer = view.findViewById(R.id.sp_rl_progress_container);
		mLlRelatedItemsContainer = (LinearLayout) view.findViewById(R.id.sp_ll_sp_related_items);
		mAdvancedNativeAd = (AdvancedNativeAd) view.findViewById(R.id.rl_native_container);
		mIvStation = (ImageView) view.findViewById(R.id.iv_sp_station);
		mIvArtwork = (ImageView) view.findViewById(R.id.iv_sp_artwork);
		if (mIvArtwork != null) mIvArtwork.setOnClickListener(this);

		mIvDetailPlayWrapper = view.findViewById(R.id.ib_sp_detail_play_wrapper);
		mTvDetailTitle = (TextView) view.findViewById(R.id.tv_sp_detail_title);
		mTvDetailSubtitle = (TextView) view.findViewById(R.id.tv_sp_detail_subtitle);
		mTvMusicTitle = (TextView) view.findViewById(R.id.tv_sp_detail_song_title);
		mTvMusicArtist = (TextView) view.findViewById(R.id.tv_sp_detail_song_artist);
		mTvEllapsed = (TextView) view.findViewById(R.id.tv_ellapsed);
		mTvDuration = (TextView) view.findViewById(R.id.tv_duration);

		mIbDetailPlay = (ImageButton) view.findViewById(R.id.ib_sp_detail_play);
		if (mIbDetailPlay != null) mIbDetailPlay.setOnClickListener(this);
		mIbDetailClose = (ImageButton) view.findViewById(R.id.ib_sp_icon_close);
		if (mIbDetailClose != null) mIbDetailClose.setOnClickListener(this);
		mIbDetailBuy = (ImageButton) view.findViewById(R.id.ib_sp_song_buy);
		if (mIbDetailBuy != null) mIbDetailBuy.setOnClickListener(this);
		mIbDetailBuy2 = (ImageButton) view.findViewById(R.id.ib_sp_song_buy_2);
		if (mIbDetailBuy2 != null) mIbDetailBuy2.setOnClickListener(this);
		mIbDetailShare = (ImageButton) view.findViewById(R.id.ib_sp_station_share);
		if (mIbDetailShare != null) mIbDetailShare.setOnClickListener(this);
		mIbStationFav = (ImageButton) view.findViewById(R.id.ib_sp_station_favs);
		if (mIbStationFav != null) mIbStationFav.setOnClickListener(this);
		mIbSongFav = (ImageButton) view.findViewById(R.id.ib_sp_song_fav);
		if (mIbSongFav != null) mIbSongFav.setOnClickListener(this);
		mIbAlarm = (ImageButton) view.findViewById(R.id.ib_sp_alarm);
		if (mIbAlarm != null) mIbAlarm.setOnClickListener(this);
		mIbPrevious = (Button) view.findViewById(R.id.ib_sp_previous);
		if (mIbPrevious != null) mIbPrevious.setOnClickListener(this);
		mIbScan = (Button) view.findViewById(R.id.ib_sp_scan);
		if (mIbScan != null) mIbScan.setOnClickListener(this);
		mSpaceTop = view.findViewById(R.id.space_top);
		mSpaceBottom = view.findViewById(R.id.space_bottom);
		mMediaRouteButton = (MediaRouteButton) view.findViewById(R.id.ib_sp_chromecast);
		if (mMediaRouteButton != null) {
			// The cast button offers only the routes matched by the cast manager's selector.
			mMediaRouteButton.setRouteSelector(ChromecastManager.getInstance().getMediaRouteSelector());
		}

		mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		mSbVolume = (SeekBar) view.findViewById(R.id.sb_volume);
		if (mSbVolume != null) {
			// The volume bar uses the music stream's own scale, so its progress is a raw stream
			// volume index.
			mSbVolume.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			mSbVolume.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			mSbVolume.setOnSeekBarChangeListener(mOnVolumeSeekbarChanged);
		}

		mSbProgress = (SeekBar) view.findViewById(R.id.sb_playable_progress);
		mPlayerControls = view.findViewById(R.id.sp_player_controls);
		mPlayerCenterWrapper = view.findViewById(R.id.player_center_wrapper);
		if (mPlayerCenterWrapper != null) mPlayerCenterWrapper.setOnClickListener(this);
		mIvPlayWrapper = view.findViewById(R.id.ib_sp_play_wrapper);
		mIvBlurredBg = (ImageView) view.findViewById(R.id.iv_sp_blurred_bg);
		mTvTitle = (TextView) view.findViewById(R.id.tv_sp_title);
		// Selecting the text views lets long titles scroll as a marquee.
		if (mTvTitle != null) mTvTitle.setSelected(true);
		mTvSubtitle = (TextView) view.findViewById(R.id.tv_sp_subtitle);
		if (mTvSubtitle != null) mTvSubtitle.setSelected(true);

		mIbPlay = (ImageButton) view.findViewById(R.id.ib_icon_play);
		if (mIbPlay != null) mIbPlay.setOnClickListener(this);
		mIbMore = (ImageButton) view.findViewById(R.id.ib_icon_more);
		if (mIbMore != null) mIbMore.setOnClickListener(this);
		mIbFav = (ImageButton) view.findViewById(R.id.ib_icon_fav);
		if (mIbFav != null) mIbFav.setOnClickListener(this);
		mIbPro = (ImageButton) view.findViewById(R.id.ib_icon_pro);
		if (mIbPro != null) mIbPro.setOnClickListener(this);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Drops the reference to the activity so it is not used after detaching.
		mListener = null;
	}

	/**
	 * Panel hook: once the panel is fully closed the ad cycle stops and the cover returns.
	 */
	public void onFullyClosed() {
		removeAndDestroyNativeAd();
	}

	@Override
	public void onPause() {
		super.onPause();
		ChromecastManager.getInstance().onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		ChromecastManager.getInstance().onResume();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The views are brought up to date before the receiver is registered, so the first
		// broadcast finds them already filled.
		updateUI();
		updatePlayerProgress();
		loadRelatedItems();

		EventsHelper.registerReceiver(getActivity(), mEventReceiver,
				"com.garlano.mytuner.events.EVENT_PLAYER_UPDATE_RELATED",
				"com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",
				"com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
				"com.garlano.mytuner.events.PLAYER_CURRENT_IMAGE_CHANGED",
				"com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
				"com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED",
				"com.garlano.mytuner.events.PLAYER_ERROR_OCCURRENCE",
				"com.garlano.mytuner.events.USER_SELECTED_UPDATE",
				"com.garlano.mytuner.events.IN_APP_SUCCESSFUL",
				"com.garlano.mytuner.badge.BADGE_TASK_COMPLETED");

		// Watches the system music volume setting so the bar follows volume changes made outside
		// the app.
		Uri settingsUri = Settings.System.getUriFor(MUSIC_VOLUME_URI);
		getActivity().getContentResolver().registerContentObserver(settingsUri, true, mVolumeObserver);
		// The ad cycle is started only when some cover face is visible on screen.
		if (mIvArtwork.isShown() || mIvStation.isShown() ||
				mAdvancedNativeAd.isShown()) {
			showCoverAndReloadNativeAd();
		}
	}

	/**
	 * Panel hook: opening restarts the cover and the eight-second ad countdown.
	 */
	public void onStartOpening() {
		showCoverAndReloadNativeAd();
	}

	@Override
	public void onStop() {
		// Undoes onStart: receiver and observer removed, ad cycle cancelled and progress loop
		// stopped.
		super.onStop();

		EventsHelper.unregisterReceiver(getActivity(), mEventReceiver);
		getActivity().getContentResolver().unregisterContentObserver(mVolumeObserver);
		removeAndDestroyNativeAd();
		mProgressHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Fades the compact control bar as the panel slides. Below 0.5 it stays fully opaque; from 0.5
	 * the alpha falls linearly, e.g. 0.75 gives 0.5, and at 1.0 it reaches 0 and the bar becomes
	 * INVISIBLE.
	 */
	public void setTopControlBarAlpha(float newAlpha) {
		if (mPlayerControls != null) {
			if (newAlpha >= 0.5) {
				newAlpha = (-2 * newAlpha + 2);
				mPlayerControls.setVisibility(newAlpha <= 0 ? View.INVISIBLE : View.VISIBLE);
				mPlayerControls.setAlpha(newAlpha);
			} else {
				mPlayerControls.setVisibility(View.VISIBLE);
				mPlayerControls.setAlpha(1);
			}
		}
	}

	/** Static inner classes and interfaces **/

	private static class ProgressHandler extends Handler {
		/**
		 * Held weakly so queued refresh messages do not keep a destroyed fragment alive; once it
		 * is collected, the loop simply stops.
		 */
		WeakReference<SlidingPlayerFragment> mSlidingPlayerFragment;

		ProgressHandler(SlidingPlayerFragment fragment) {
			mSlidingPlayerFragment = new WeakReference<>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case REFRESH_MESSAGE:
					if (mSlidingPlayerFragment.get() != null) {
						// Each tick refreshes and then re-queues itself; queueNextRefresh ends the
						// loop when playback stops.
						mSlidingPlayerFragment.get().refresh();
						mSlidingPlayerFragment.get().queueNextRefresh(REFRESH_DELAY);
					}
					break;

				default:
					break;
			}
		}
	}

	/** Interfaces **/

	public interface SlidingPanelActionListener {
		void openPanel();

		void closePanel();

		boolean isPanelClosed();

		boolean isPanelPresent();
	}

	/** Volume control **/

	private static final String MUSIC_VOLUME_URI = "volume_music_speaker";
	private ContentObserver mVolumeObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// Older platform callback, routed to the two-argument version so both report changes
			// the same way.
			onChange(selfChange, null);
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onChange(boolean selfChange, Uri uri) {

			if (mSbVolume != null && mAudioManager != null) {
				// The volume is read from AudioManager, not from the changed setting, so the bar
				// shows the actual stream volume.
				int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				mSbVolume.setProgress(currentVolume);
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener mOnVolumeSeekbarChanged = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		// fromUser is not checked, so progress set by mVolumeObserver is also written to the
		// stream, using the value just read from it.
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (mAudioManager != null) {
				// Flag 0 changes the volume without showing the system volume UI.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0 /* no UI feedback */);
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener mOnProgressSeekbarChanged = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Only drags change mElapsed; programmatic progress from refresh and
			// updatePlayerProgress is ignored.
			if (!fromUser) return;

			mElapsed = progress;
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			mTouchingProgressSeekbar = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			MediaService sService = MediaService.sService;
			if (sService != null) {
				// The seek is issued once, on release, to the final position; mElapsed already
				// holds it, and the flag is cleared afterward so refresh resumes reading the
				// player position.
				sService.seekTo(bar.getProgress());
			}
			mTouchingProgressSeekbar = false;
		}
	};


}
