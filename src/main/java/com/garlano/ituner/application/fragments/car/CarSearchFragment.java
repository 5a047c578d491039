/*
 * Searches radios from the car screen. A search action on the keyboard stores the text in a
 * SearchEntity and restarts the loader. onLoadFinished hands the results to CarPlaylistManager,
 * links them as a previous/next chain and shows only the radios, or an empty-state text. Tapping a
 * row opens it in MediaService, a play-state broadcast refreshes the highlighted row, and the
 * scroll buttons drive a repeating loop through queueNextScroll, ScrollHandler and scrollResults;
 * the search field is disabled while a search runs and re-enabled when results arrive.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.entities.SearchEntity;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.util.List;

public class CarSearchFragment extends CarEntityFragment<Radio> {
    /**
     * 100 ms between scroll steps; SCROLL_UP and SCROLL_DOWN are the Message.what codes for each
     * direction.
     */
    private static final int SCROLL_DELAY = 100;
    private static final int SCROLL_UP = 1;
    private static final int SCROLL_DOWN = 2;

    private CarSearchAdapter mAdapter;

    private EditText mEtSearch;
    private ListView mLvSearchResults;
    private TextView mTvEmpty;

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Non-Playable items, and taps while no MediaService instance exists, do nothing.
            Object object = parent.getAdapter().getItem(position);
            if (object instanceof Playable && MediaService.sService != null) {
                MediaService.sService.open((Playable) object, "JLR");
            }
        }
    };

    /**
     * Holds this fragment so each handled message can scroll the list and queue the next step.
     */
    private ScrollHandler mScrollHandler = new ScrollHandler(this);

    /**
     * ACTION_DOWN starts a self-repeating scroll loop, and ACTION_UP or ACTION_CANCEL from either
     * button stops it.
     * Returning false lets the button still handle the touch itself.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            int viewId = view.getId();

            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (viewId == R.id.ib_scroll_up) {
                        // Clearing everything first stops a loop still running from the other
                        // button, so only one direction is active.
                        mScrollHandler.removeCallbacksAndMessages(null);
                        queueNextScroll(SCROLL_DELAY, SCROLL_UP);
                    } else if (viewId == R.id.ib_scroll_down) {
                        mScrollHandler.removeCallbacksAndMessages(null);
                        queueNextScroll(SCROLL_DELAY, SCROLL_DOWN);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mScrollHandler.removeCallbacksAndMessages(null);
                    break;
            }

            return false;
        }
    };

    private BroadcastReceiver mPlayableChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The adapter exists once onActivityCreated has run; broadcasts that arrive earlier
            // are ignored.
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    public CarSearchFragment() {
    }

    /**
     * Removing pending messages with the same code before sending keeps at most one queued step
     * per direction from this method; each step follows the previous one by delay milliseconds.
     */
    private void queueNextScroll(int delay, int what) {
        Message message = mScrollHandler.obtainMessage(what);
        mScrollHandler.removeMessages(what);
        mScrollHandler.sendMessageDelayed(message, delay);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View root = getView();
        if (root != null) {
            mEtSearch = (EditText) root.findViewById(R.id.et_search);
            // Only the IME search action is handled, and only while the entity is a SearchEntity;
            // returning false for other actions leaves them to the default handling.
            mEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean success = false;
                    if (actionId == EditorInfo.IME_ACTION_SEARCH &&
                            mEntity instanceof SearchEntity) {

                        ((SearchEntity) mEntity).setSearchString(mEtSearch.getText().toString());
                        restartLoader();

                        // Disables the field to block another submission until onLoadFinished
                        // re-enables it.
                        v.setEnabled(false);

                        success = true;
                    }
                    return success;
                }
            });

            mLvSearchResults = (ListView) root.findViewById(R.id.lv_search_results);
            // The adapter starts empty; each finished load replaces its contents.
            mAdapter = new CarSearchAdapter(getActivity(), R.layout.car_search_row);
            mLvSearchResults.setAdapter(mAdapter);
            mLvSearchResults.setOnItemClickListener(mOnItemClickListener);

            ImageButton scrollUpButton = (ImageButton) root.findViewById(R.id.ib_scroll_up);
            ImageButton scrollDownButton = (ImageButton) root.findViewById(R.id.ib_scroll_down);

            scrollUpButton.setOnTouchListener(mOnTouchListener);
            scrollDownButton.setOnTouchListener(mOnTouchListener);

            mTvEmpty = (TextView) root.findViewById(R.id.tv_bg_text);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Each attach starts from a new SearchEntity, whose search string is set later by the
        // editor action.
        mEntity = new SearchEntity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_car_search, container, false);
    }

    @Override
    public void onLoadFinished(Loader<List<Radio>> loader, List<Radio> data) {
        if(mEtSearch != null) {
            // Re-enabled on every result, including null or empty ones, so an unsuccessful search
            // does not lock the field.
            mEtSearch.setEnabled(true);
        }

        // The raw results, before filtering to radios, go to the playlist manager.
        CarPlaylistManager.getInstance().setPlaylist(getContext(), data);

        if(data != null && !data.isEmpty()) {
            Playable previous = null;
            // Links consecutive items as previous/next playables: for [A, B, C] A.next=B,
            // B.prev=A, B.next=C, C.prev=B. An item that is not a Playable throws at the cast, and
            // the catch skips it without changing previous, so the chain jumps over it.
            for (NavigationEntityItem item : data) {
                try {
                    if (previous != null) {
                        previous.setNextPlayable((Playable) item);
                        ((Playable) item).setPreviousPlayable(previous);
                    }
                    previous = (Playable) item;
                } catch (Exception ignored) {
                }
            }

            // Clearing first makes each search replace the list instead of extending it.
            mAdapter.clear();
            for (NavigationEntityItem item : data) {
                // Online results may hold podcasts too; this list shows radios only.
                if (item instanceof Radio) {
                    mAdapter.add((Radio) item);
                }
            }

            // With results present the empty-state text is hidden; when data is null or empty the
            // list is cleared and the text shown.
            mTvEmpty.setVisibility(View.GONE);
        } else {
            mAdapter.clear();
            mTvEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only between onStart and onStop, so highlights follow play-state changes only
        // while started.
        EventsHelper.registerReceiver(getContext(), mPlayableChangedReceiver, "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
    }

    @Override
    public void onStop() {
        super.onStop();

        EventsHelper.unregisterReceiver(getContext(), mPlayableChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        // Ends any running scroll loop before the list view is destroyed.
        mScrollHandler.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }

    /**
     * A negative direction aims one row above the first visible, otherwise one below the last:
     * with rows 3 to 8 visible, up targets 2 and down 9.
     */
    public void scrollResults(int direction) {
        if (mLvSearchResults != null) {
            int scrollTo;

            if (direction < 0) {
                scrollTo = mLvSearchResults.getFirstVisiblePosition() - 1;
            } else {
                scrollTo = mLvSearchResults.getLastVisiblePosition() + 1;
            }

            mLvSearchResults.smoothScrollToPosition(scrollTo);
        }
    }

    /**
     * Each handled message scrolls one step and re-queues itself. The loop runs until the touch
     * listener or onDestroyView clears the queue.
     */
    private static class ScrollHandler extends Handler {
        private final CarSearchFragment mCarSearchFragment;

        public ScrollHandler(CarSearchFragment carSearchFragment) {
            mCarSearchFragment = carSearchFragment;
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);

            switch (message.what) {
                case SCROLL_UP:
                    mCarSearchFragment.scrollResults(-1);
                    mCarSearchFragment.queueNextScroll(SCROLL_DELAY, SCROLL_UP);
                    break;
                case SCROLL_DOWN:
                    mCarSearchFragment.scrollResults(1);
                    mCarSearchFragment.queueNextScroll(SCROLL_DELAY, SCROLL_DOWN);
                    break;
                default:
                    // Any other code is ignored and not re-queued.
                    break;
            }
        }
    }
}
