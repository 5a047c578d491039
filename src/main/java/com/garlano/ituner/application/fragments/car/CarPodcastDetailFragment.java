/*
 * Shows one podcast's episodes on a car screen. The Podcast that newInstance stores in the
 * arguments supplies the header image and title. In onAttach it also sets the filters of a
 * PodcastEpisodeEntity, whose loader results reach onLoadFinished and fill the list adapter.
 * Tapping an episode hands it to the running MediaService, and a play-state broadcast refreshes
 * the rows so the playing one is highlighted. The scroll buttons drive a repeating loop shared by
 * the touch listener, queueNextScroll, ScrollHandler and scrollEpisodes; the adapter is built in
 * onActivityCreated, so loader results arriving before it exists are dropped by the null check.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.entities.PodcastEpisodeEntity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Podcast;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CarPodcastDetailFragment extends CarEntityFragment<PodcastEpisode> {
    /**
     * Key under which newInstance stores the Podcast; onAttach and onActivityCreated read it back
     * with the same key.
     */
    private static final String ARG_PODCAST_OBJ = "CarPodcastDetailFragment.ARG_PODCAST_OBJ";

    /**
     * Milliseconds between two scroll steps while a button is held; SCROLL_UP and SCROLL_DOWN are
     * the Message.what codes that pick the direction.
     */
    private static final int SCROLL_DELAY = 100;
    private static final int SCROLL_UP = 1;
    private static final int SCROLL_DOWN = 2;

    private CarPodcastDetailsAdapter mAdapter;
    private ListView mLvEpisodes;

    /**
     * Refreshes the rows on each play-state broadcast so the adapter re-evaluates which episode is
     * playing; it is only registered between onStart and onStop.
     */
    private BroadcastReceiver mPlayableChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive before onActivityCreated has created the adapter, so that
            // case is skipped.
            if (mAdapter != null)
                mAdapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            if (viewId == R.id.ib_car_back) {
                // Returns to the previous fragment on the back stack.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    };

    /**
     * Press-and-hold scrolling: ACTION_DOWN starts a self-repeating message loop and ACTION_UP
     * or ACTION_CANCEL ends it. Returning false leaves the event to the button for its own pressed
     * state.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int viewId = view.getId();

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (viewId == R.id.ib_scroll_up) {
                        // Clearing all pending messages first means a press on one button cancels
                        // a loop left running by the other, so only one direction scrolls at a
                        // time.
                        mScrollHandler.removeCallbacksAndMessages(null);
                        queueNextScroll(SCROLL_DELAY, SCROLL_UP);
                    } else if (viewId == R.id.ib_scroll_down) {
                        mScrollHandler.removeCallbacksAndMessages(null);
                        queueNextScroll(SCROLL_DELAY, SCROLL_DOWN);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // An ACTION_UP or ACTION_CANCEL from either button stops all pending scroll
                    // steps.
                    mScrollHandler.removeCallbacksAndMessages(null);
                    break;
            }

            return false;
        }
    };

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is taken from the adapter at the tapped position; anything that is not a
            // Playable, or a tap while no MediaService instance exists, is ignored.
            Object object = parent.getAdapter().getItem(position);
            if (object instanceof Playable && MediaService.sService != null) {
                MediaService.sService.open((Playable) object, "JLR");
            }
        }
    };

    /**
     * Holds this fragment so each handled message can call back into it; onDestroyView empties its
     * queue.
     */
    private ScrollHandler mScrollHandler = new ScrollHandler(this);

    public CarPodcastDetailFragment() {
    }

    /**
     * The podcast travels as a Serializable in the arguments bundle, which the framework keeps
     * when it re-creates the fragment, instead of through a constructor.
     */
    public static CarPodcastDetailFragment newInstance(Podcast podcast) {
        CarPodcastDetailFragment fragment = new CarPodcastDetailFragment();

        Bundle args = new Bundle();
        args.putSerializable(ARG_PODCAST_OBJ, podcast);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Drops any pending message with the same code before sending the new one, so this method
     * never leaves two queued steps for one direction; the first step runs 100 ms after the press,
     * then one every 100 ms while the handler keeps re-queuing.
     */
    private void queueNextScroll(int delay, int what) {
        Message message = mScrollHandler.obtainMessage(what);
        mScrollHandler.removeMessages(what);
        mScrollHandler.sendMessageDelayed(message, delay);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View rootView = getView();

        if (rootView != null) {
            // Every view lookup is null-checked below, so a layout without one of these views only
            // loses that feature.
            ImageButton backButton = (ImageButton) rootView.findViewById(R.id.ib_car_back);

            ImageButton scrollUpButton = (ImageButton) rootView.findViewById(R.id.ib_scroll_up);
            ImageButton scrollDownButton = (ImageButton) rootView.findViewById(R.id.ib_scroll_down);

            final ImageView picture = (ImageView) rootView.findViewById(R.id.iv_icon);
            TextView title = (TextView)rootView.findViewById(R.id.tv_title);

            if (backButton != null) {
                backButton.setOnClickListener(mOnClickListener);
            }

            if (scrollUpButton != null) {
                scrollUpButton.setOnTouchListener(mOnTouchListener);
            }

            if (scrollDownButton != null) {
                scrollDownButton.setOnTouchListener(mOnTouchListener);
            }

            Bundle args = getArguments();

            if (args != null) {
                Podcast podcast = (Podcast) args.getSerializable(ARG_PODCAST_OBJ);

                if(picture != null && podcast != null) {
                    // The URL is rewritten to ask for a larger image: any run such as "100x100bb"
                    // becomes "400x400bb", so ".../100x100bb.jpg" turns into ".../400x400bb.jpg";
                    // a null URL becomes an empty string.
                    String pictureURL = podcast.getImageURL(true);
                    if(pictureURL != null) {
                        pictureURL = pictureURL.replaceAll("\\d+x\\d+bb", "400x400bb");
                    } else {
                        pictureURL = "";
                    }

                    Picasso.with(getActivity())
                            .load(pictureURL)
                            .tag(getActivity())
                            .into(picture);

                    // Here we adapt the size of our podcast picture
                    picture.setMaxWidth(rootView.getWidth()/2);

                    // Runs once after the next layout pass and then unregisters itself, because
                    // the measured widths and heights it compares are only reliable after layout.
                    rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                            // With a root 800 px wide, a picture 500 px wide is capped at 400; a
                            // picture 300 wide and 250 tall instead gets width 250, which makes it
                            // square.
                            if (picture.getWidth() > rootView.getWidth()/2) {
                                picture.setMaxWidth(rootView.getWidth()/2);
                            } else {
                                picture.getLayoutParams().width = picture.getHeight();
                                picture.requestLayout();
                            }
                        }
                    });
                }

                if(title != null && podcast != null) {
                    title.setText(podcast.getTitle(getContext()));
                }
            }

            mLvEpisodes = (ListView) rootView.findViewById(R.id.lv_episodes);
            if (mLvEpisodes != null) {
                // Rows use car_podcast_episode_row; the adapter starts empty and onLoadFinished
                // fills it.
                mAdapter = new CarPodcastDetailsAdapter(getActivity(), R.layout.car_podcast_episode_row);

                mLvEpisodes.setAdapter(mAdapter);
                mLvEpisodes.setOnItemClickListener(mOnItemClickListener);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Bundle args = getArguments();
        if (args != null) {
            Podcast podcast = (Podcast) args.getSerializable(ARG_PODCAST_OBJ);

            // The inherited mEntity becomes an episode entity filtered by this podcast; without
            // arguments it is left as it was.
            mEntity = new PodcastEpisodeEntity();
            mEntity.setFilters(null, podcast);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_podcast, container, false);
    }

    @Override
    public void onLoadFinished(Loader<List<PodcastEpisode>> loader, List<PodcastEpisode> data) {

        // Null data, or results arriving before the adapter exists, leave the list unchanged.
        if(mAdapter != null && data != null) {
            Playable previous = null;
            // Chains consecutive Playable items in both directions and skips the rest: for [A, B,
            // C] this sets A.next=B, B.prev=A, B.next=C and C.prev=B, so each episode knows its
            // neighbours in list order.
            for (NavigationEntityItem item : data) {
                if (item instanceof Playable) {
                    if (previous != null) {
                        previous.setNextPlayable((Playable) item);
                        ((Playable) item).setPreviousPlayable(previous);
                    }
                    previous = (Playable) item;
                }
            }

            // addAll appends to whatever the adapter already holds; it does not clear it first.
            mAdapter.addAll(data);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop, so row highlights only follow play-state changes
        // while the fragment is started.
        EventsHelper.registerReceiver(getContext(), mPlayableChangedReceiver, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
    }

    @Override
    public void onStop() {
        super.onStop();

        EventsHelper.unregisterReceiver(getContext(), mPlayableChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        // Stops the scroll loop before the views go away, so no queued step runs against a list
        // that is being torn down.
        mScrollHandler.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }

    public void scrollEpisodes(int direction) {
        if (mLvEpisodes != null) {
            // A negative direction targets the row just above the first visible one, otherwise the
            // row just below the last: with rows 5 to 9 visible, up aims at 4 and down at 10.
            int scrollTo = direction < 0 ? mLvEpisodes.getFirstVisiblePosition() - 1 : mLvEpisodes.getLastVisiblePosition() + 1;
            mLvEpisodes.smoothScrollToPosition(scrollTo);
        }
    }

    /**
     * Each handled message scrolls one step and re-queues itself. The loop runs until the touch
     * listener or onDestroyView clears the queue.
     */
    private static class ScrollHandler extends Handler {
        private final CarPodcastDetailFragment mCarPodcastDetailFragment;

        public ScrollHandler(CarPodcastDetailFragment carPodcastDetailFragment) {
            mCarPodcastDetailFragment = carPodcastDetailFragment;
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
                case SCROLL_UP:
                    mCarPodcastDetailFragment.scrollEpisodes(-1);
                    mCarPodcastDetailFragment.queueNextScroll(SCROLL_DELAY, SCROLL_UP);
                    break;
                case SCROLL_DOWN:
                    mCarPodcastDetailFragment.scrollEpisodes(1);
                    mCarPodcastDetailFragment.queueNextScroll(SCROLL_DELAY, SCROLL_DOWN);
                    break;
                default:
                    // Unknown codes are ignored and not re-queued, which ends any loop carrying
                    // them.
                    break;
            }
        }
    }
}
