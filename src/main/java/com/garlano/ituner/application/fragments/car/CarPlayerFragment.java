/*
 * Provides the car-screen player controls: it shows the current playable's title and subtitle or
 * progress, and sends play/stop, previous/next and hold-to-seek to the shared MediaService
 * instance. Every action reads MediaService.sService and does nothing while it is null. The
 * display is refreshed in onStart and then by broadcasts received between onStart and onStop,
 * which also carry previous/next requests. Previous and next come from CarPlaylistManager, while
 * rewind and fast-forward use touch events that drive a Handler loop of 2-second seeks every 100
 * ms.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.utils.Utils;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.util.Locale;

public class CarPlayerFragment extends Fragment {
    /**
     * Delay in milliseconds between seek steps while a seek button is held.
     */
    private static final int SEEK_DELAY = 100;
    /**
     * Milliseconds moved per seek step. Holding a button for one second gives about ten steps,
     * roughly 20 seconds of media.
     */
    private static final int SEEK_DELTA = 2000;
    /**
     * Used both as the Handler message what and as the direction passed to seek.
     */
    private static final int SEEK_BACK = 1;
    private static final int SEEK_FRONT = 2;
    private TextView mTvTitle;
    private TextView mTvSubtitle;

    private ImageButton mIbPlay;
    private ImageButton mIbStop;
    private ImageButton mIbRewind;
    private ImageButton mIbFastForward;
    private ImageButton mIbPrevious;
    private ImageButton mIbNext;
    /**
     * Play-state, metadata, playlist and buffer events refresh buttons, then titles, then
     * progress, so the progress text can overwrite the subtitle just set by updatePlayerTitles.
     * The buffering extra defaults to -1 when absent, and updatePlayerProgress treats -1 like 100,
     * showing no percentage.
     */
    private BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            switch (action) {
                case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED":
                case "com.garlano.mytuner.events.CAR_PLAYLIST_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED":
                    updateButtons();
                    updatePlayerTitles();
                    int buffering = intent.getIntExtra(
                            "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED.BUFFERING", -1);
                    updatePlayerProgress(buffering);
                    break;
                case "com.garlano.mytuner.events.CAR_PLAY_PREV":
                    goToPrevious();
                    break;
                case "com.garlano.mytuner.events.CAR_PLAY_NEXT":
                    goToNext();
                    break;
            }
        }
    };
    /**
     * Play and stop issue the identical play/stop command; updateButtons decides which of the two
     * is visible.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MediaService mediaService = MediaService.sService;
            if (mediaService == null)
                return;
            int id = v.getId();
            if (id == R.id.ib_car_play) {
                MediaServiceCommandHelper.issuePlayStopCommand(getContext(), "JLR");
            } else if (id == R.id.ib_car_stop) {
                MediaServiceCommandHelper.issuePlayStopCommand(getContext(), "JLR");
            } else if (id == R.id.ib_car_previous) {
                goToPrevious();
            } else if (id == R.id.ib_car_next) {
                goToNext();
            }
        }
    };
    private final CarPlayerHandler mHandler = new CarPlayerHandler(this);
    /**
     * Rewind and fast-forward act on press and release, not on clicks. ACTION_DOWN first clears
     * every pending message, so pressing one direction cancels a loop still running in the other,
     * and release or cancel ends the loop. Returning true consumes every event, so these buttons
     * produce no clicks.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            int action = e.getAction();
            int id = v.getId();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (id == R.id.ib_car_rewind) {
                        mHandler.removeCallbacksAndMessages(null);
                        queueNextSeek(SEEK_DELAY, SEEK_BACK);
                    } else if (id == R.id.ib_car_fast_forward) {
                        mHandler.removeCallbacksAndMessages(null);
                        queueNextSeek(SEEK_DELAY, SEEK_FRONT);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (id == R.id.ib_car_rewind || id == R.id.ib_car_fast_forward) {
                        mHandler.removeCallbacksAndMessages(null);
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Queues a single seek step after `delay`, and only while the player state is
     * PLAYER_STATE_PLAYING. Removing pending messages of the same `what` keeps at most one step
     * queued per direction.
     */
    private void queueNextSeek(long delay, int reason) {
        MediaService sService = MediaService.sService;
        if (sService == null || sService.getPlayerState() != MediaService.PLAYER_STATE_PLAYING)
            return;

        // Obtaining the message before removing is harmless: the new message is not yet queued, so
        // removeMessages drops only older steps.
        Message msg = mHandler.obtainMessage(reason);
        mHandler.removeMessages(reason);
        mHandler.sendMessageDelayed(msg, delay);
    }

    /**
     * Moves the position by SEEK_DELTA in the given direction, clamped to 0..duration, and returns
     * true only when no clamp was needed, so the hold loop stops at either end. Examples with
     * duration 60000: from 10000 forward seeks to 12000 and returns true; from 59000 forward seeks
     * to 60000 and returns false; from 1000 back seeks to 0 and returns false.
     */
    private boolean seek(int reason) {
        MediaService sService = MediaService.sService;
        if (sService == null) {
            return false;
        }
        // Outside PLAYER_STATE_PLAYING the result is false, which also ends a running hold loop.
        int playerState = sService.getPlayerState();
        if (playerState != MediaService.PLAYER_STATE_PLAYING) {
            return false;
        }
        final int duration = sService.getDuration();
        int delta;
        if (reason == SEEK_FRONT) {
            delta = +SEEK_DELTA;
        } else {
            delta = -SEEK_DELTA;
        }
        final int seekPosition = sService.getCurrentPosition() + delta;
        if (seekPosition > duration) {
            sService.seekTo(duration);
        } else if (seekPosition < 0) {
            sService.seekTo(0);
        } else {
            sService.seekTo(seekPosition);
            return true;
        }
        return false;
    }

    /**
     * Shows stop while playing or buffering and play otherwise. Seek buttons appear only while
     * playing a seekable playable. Next/previous follow the car playlist.
     */
    private void updateButtons() {
        MediaService sService = MediaService.sService;
        if (sService == null) {
            return;
        }
        int playerState = sService.getPlayerState();
        // INVISIBLE keeps the hidden button's space in the layout, so swapping play and stop does
        // not shift the other controls.
        if (mIbStop != null && mIbPlay != null) {
            if ((playerState == MediaService.PLAYER_STATE_PLAYING) || (playerState == MediaService.PLAYER_STATE_LOADING)) {
                mIbStop.setVisibility(View.VISIBLE);
                mIbPlay.setVisibility(View.INVISIBLE);
            } else {
                mIbStop.setVisibility(View.INVISIBLE);
                mIbPlay.setVisibility(View.VISIBLE);
            }
        }
        Playable currentPlayable = sService.getCurrentPlayable();
        if (mIbRewind != null && mIbFastForward != null && currentPlayable != null) {
            int playerTypeFlags = currentPlayable.getPlayerTypeFlags();
            // The mask test needs every bit of PLAYER_SEEKABLE set in the playable's flags.
            if ((playerState == MediaService.PLAYER_STATE_PLAYING) && ((playerTypeFlags & Playable.PLAYER_SEEKABLE) == Playable.PLAYER_SEEKABLE)) {
                mIbRewind.setVisibility(View.VISIBLE);
                mIbFastForward.setVisibility(View.VISIBLE);
            } else {
                mIbRewind.setVisibility(View.INVISIBLE);
                mIbFastForward.setVisibility(View.INVISIBLE);
            }
        }
        if (mIbNext != null) {
            // hasNext calls getNext, so a playable outside the car playlist is judged by its own
            // next playable from the DAO session.
            boolean enabled = currentPlayable != null && CarPlaylistManager.getInstance().hasNext(currentPlayable);
            mIbNext.setEnabled(enabled);
            mIbNext.setAlpha(enabled ? 1f : 0.2f);
        }
        if (mIbPrevious != null) {
            boolean enabled = currentPlayable != null && CarPlaylistManager.getInstance().hasPrevious(currentPlayable);
            mIbPrevious.setEnabled(enabled);
            mIbPrevious.setAlpha(enabled ? 1f : 0.2f);
        }
    }

    private void updatePlayerProgress(int buffering) {
        // Stops once the fragment is detached, because getString and getActivity below need an
        // attached fragment.
        if (!isAdded())
            return;
        MediaService sService = MediaService.sService;
        if (sService == null) {
            return;
        }
        Playable currentPlayable = sService.getCurrentPlayable();
        if (currentPlayable == null) return;
        final int flags = currentPlayable.getPlayerTypeFlags();
        if (mTvSubtitle != null) {
            // A seekable playable that is playing shows position and duration in seconds, divided
            // from milliseconds, so 65000 becomes 65. A buffering value other than -1 or 100 is
            // appended; 40 gives "(40%)".
            if (((flags & Playable.PLAYER_SEEKABLE) == Playable.PLAYER_SEEKABLE) && sService.isPlaying()) {
                final String currentTimeString = Utils.makeTimeString(getActivity(), sService.getCurrentPosition() / 1000);
                final String durationString = Utils.makeTimeString(getActivity(), sService.getDuration() / 1000);
                if (buffering == -1 || buffering == 100) {
                    mTvSubtitle.setText(String.format("%s / %s", currentTimeString, durationString));
                } else {
                    mTvSubtitle.setText(String.format("%s / %s (%s%%)", currentTimeString, durationString, String.valueOf(buffering)));
                }
            } else if ((sService.isPlaying() || sService.isLoading()) && buffering != 100 && buffering != -1) {
                // Playback that is playing or loading and not seekable shows the loading text with
                // the percentage, for example buffering 40 appends (40%).
                String text = String.format(Locale.US, "%s (%s%%)", getString(R.string.TRANS_GENERAL_LOADING), buffering);
                mTvSubtitle.setText(text);
            } else if (sService.isLoading()) {
                mTvSubtitle.setText(getString(R.string.TRANS_GENERAL_LOADING));
            } else {
                // With nothing to report, the subtitle goes back to the metadata or to the
                // playable's own subtitle.
                updatePlayerTitles();
            }
        }
    }

    private void updatePlayerTitles() {
        MediaService sService = MediaService.sService;
        if (sService == null) {
            return;
        }
        final Playable currentPlayable = sService.getCurrentPlayable();
        CharSequence title;
        if (currentPlayable != null) {
            title = currentPlayable.getTitle(getContext());
        } else {
            title = "";
        }
        if (mTvTitle != null) {
            // The text is set only when it changed, so the same title is not reassigned on every
            // broadcast. setSelected(true) is what a TextView needs for marquee ellipsizing to
            // run.
            if (!mTvTitle.getText().equals(title)) {
                mTvTitle.setText(title);
                mTvTitle.setSelected(true);
            }
        }
        // Stream metadata from the service takes priority over the playable's subtitle. With no
        // playable and no metadata, the subtitle is cleared.
        String mCurrentMetadataString = sService.getCurrentMetadataString();
        CharSequence subtitle = "";
        if (currentPlayable != null) {
            subtitle = currentPlayable.getSubTitle(getContext());
        }
        if (mTvSubtitle != null) {
            if (mCurrentMetadataString != null) {
                mTvSubtitle.setText(mCurrentMetadataString);
            } else {
                mTvSubtitle.setText(subtitle);
            }
        }
    }

    /**
     * Opens the playable after the current one, as returned by CarPlaylistManager. At the end of
     * the playlist getNext returns null and nothing happens. The receiver also calls this for
     * CAR_PLAY_NEXT.
     */
    public void goToNext() {
        // media service
        MediaService sService = MediaService.sService;
        if (sService == null) {
            return;
        }
        final Playable currentPlayable = sService.getCurrentPlayable();
        final Playable next = CarPlaylistManager.getInstance().getNext(currentPlayable);
        if (next != null) {
            sService.open(next, "JLR");
        }
    }

    /**
     * The mirror of goToNext, also used for CAR_PLAY_PREV; nothing happens at the start of the
     * playlist.
     */
    public void goToPrevious() {
        // media service
        MediaService sService = MediaService.sService;
        if (sService == null) {
            return;
        }
        final Playable currentPlayable = sService.getCurrentPlayable();
        final Playable previous = CarPlaylistManager.getInstance().getPrevious(currentPlayable);
        if (previous != null) {
            sService.open(previous, "JLR");
        }
    }

    /**
     * A listener is attached only to views that are found, and the update methods null-check the
     * same fields.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();
        if (view != null) {
            mTvTitle = (TextView) view.findViewById(R.id.tv_metadata_title);
            mTvSubtitle = (TextView) view.findViewById(R.id.tv_metadata_subtitle);
            mIbPlay = (ImageButton) view.findViewById(R.id.ib_car_play);
            if (mIbPlay != null) {
                mIbPlay.setOnClickListener(mOnClickListener);
            }
            mIbStop = (ImageButton) view.findViewById(R.id.ib_car_stop);
            if (mIbStop != null) {
                mIbStop.setOnClickListener(mOnClickListener);
            }
            mIbRewind = (ImageButton) view.findViewById(R.id.ib_car_rewind);
            if (mIbRewind != null) {
                mIbRewind.setOnTouchListener(mOnTouchListener);
            }
            mIbFastForward = (ImageButton) view.findViewById(R.id.ib_car_fast_forward);
            if (mIbFastForward != null) {
                mIbFastForward.setOnTouchListener(mOnTouchListener);
            }
            mIbPrevious = (ImageButton) view.findViewById(R.id.ib_car_previous);
            if (mIbPrevious != null) {
                mIbPrevious.setOnClickListener(mOnClickListener);
            }
            mIbNext = (ImageButton) view.findViewById(R.id.ib_car_next);
            if (mIbNext != null) {
                mIbNext.setOnClickListener(mOnClickListener);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_player, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // State is refreshed before registering, because broadcasts sent while the fragment was
        // stopped were not received.
        updateButtons();
        updatePlayerTitles();
        EventsHelper.registerReceiver(getContext(), mEventReceiver,
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_METADATA_CHANGED",
                "com.garlano.mytuner.events.PLAYER_BUFFER_CHANGED",
                "com.garlano.mytuner.events.USER_SELECTED_UPDATE",
                "com.garlano.mytuner.events.CAR_PLAYLIST_CHANGED",
                "com.garlano.mytuner.events.CAR_PLAY_PREV", "com.garlano.mytuner.events.CAR_PLAY_NEXT");
    }

    @Override
    public void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(getContext(), mEventReceiver);
    }

    /**
     * Drives hold-to-seek: each step that succeeds queues the next one. The loop stops when
     * ACTION_UP or ACTION_CANCEL clears the queue, when seek returns false, or when playback
     * leaves PLAYER_STATE_PLAYING.
     */
    private static class CarPlayerHandler extends Handler {
        private final CarPlayerFragment mCarPlayerFragment;

        public CarPlayerHandler(CarPlayerFragment mCarPlayerFragment) {
            this.mCarPlayerFragment = mCarPlayerFragment;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SEEK_BACK:
                case SEEK_FRONT:
                    if (mCarPlayerFragment.seek(msg.what)) {
                        mCarPlayerFragment.queueNextSeek(SEEK_DELAY, msg.what);
                    }
                    break;
            }
        }
    }
}
