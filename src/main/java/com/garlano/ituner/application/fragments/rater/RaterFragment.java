/*
 * Shows one of two yes/no prompts and reports the tapped answer to the host. The prompt is chosen
 * by an int type kept in the fragment's arguments. newInstance stores the type, and onCreateView
 * reads it to pick the layout and wire both answer views to onClick. onClick reads it again to
 * route the answer to onEnjoyResult or onRateResult. The host context must implement the listener
 * interface or onAttach throws, and the reference is cleared on detach so later clicks are
 * dropped.
 */
package com.garlano.ituner.application.fragments.rater;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.itunerlib.R;

public class RaterFragment extends Fragment implements View.OnClickListener {

    /**
     * Implemented by the host; each callback gets true for the yes view and false for the no view.
     */
    public interface RaterFragmentListener {
        void onEnjoyResult(boolean answer);

        void onRateResult(boolean answer);
    }

    /**
     * Any type value other than TYPE_ENJOY behaves as TYPE_RATE in both the layout choice and the
     * callback routing, e.g. newInstance(5) shows the rate layout and calls onRateResult.
     */
    public static final int TYPE_ENJOY = 0;
    public static final int TYPE_RATE = 1;

    private static final String ARG_TYPE = "ARG_TYPE";

    private RaterFragmentListener mListener;

    // ***************************** //
    // *****   Class Methods   ***** //
    // ***************************** //
    // vvvvvvvvvvvvvvvvvvvvvvvvvvvvv //

    private int getType() {
        // Falls back to TYPE_ENJOY when no arguments were set, so a fragment built with the plain
        // constructor shows the enjoy prompt.
        return (getArguments() != null) ? getArguments().getInt(ARG_TYPE, TYPE_ENJOY) : TYPE_ENJOY;
    }

    // ***************************** //
    // *****   Class Methods   ***** //
    // ***************************** //
    // ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ //

    // ***************************************** //
    // *****   Static Accessory Components ***** //
    // ***************************************** //
    // vvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvvv //

    public static RaterFragment newInstance(final int type) {
        final Bundle args = new Bundle();
        // The type lives in the arguments bundle rather than a field, so it is restored when the
        // system recreates the fragment.
        args.putInt(ARG_TYPE, type);
        final RaterFragment fragment = new RaterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // ***************************************** //
    // *****   Static Accessory Components ***** //
    // ***************************************** //
    // ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^ //

    // *************************** //
    // *****   Life Cycle    ***** //
    // *************************** //
    // vvvvvvvvvvvvvvvvvvvvvvvvvv //

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Fails at attach rather than at the first click if the host does not implement the
        // listener.
        if (context instanceof RaterFragmentListener) {
            mListener = (RaterFragmentListener) context;
        } else {
            throw new RuntimeException("Context must be of type RaterFragmentListener");
        }
    }

    @Override
    public void onClick(final View view) {

        // Views other than the two answer views fall through both branches and are ignored.
        final int id = view.getId();
        final int type = getType();

        if (id == R.id.tv_rater_yes) {
            // Null after onDetach, so a late click does nothing.
            if (mListener != null) {
                if (type == TYPE_ENJOY) {
                    mListener.onEnjoyResult(true);
                } else {
                    mListener.onRateResult(true);
                }
            }
        } else if (id == R.id.tv_rater_no) {
            if (mListener != null) {
                if (type == TYPE_ENJOY) {
                    mListener.onEnjoyResult(false);
                } else {
                    mListener.onRateResult(false);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View rootView = inflater.inflate(getType() == TYPE_ENJOY ? R.layout.fragment_rater_enjoy : R.layout.fragment_rater_rate, container, false);

        final View rateYes = rootView.findViewById(R.id.tv_rater_yes);
        // Null checks let either layout leave out an answer view or the logo without crashing.
        if (rateYes != null) {
            rateYes.setOnClickListener(this);
        }

        final View rateNo = rootView.findViewById(R.id.tv_rater_no);
        if (rateNo != null) {
            rateNo.setOnClickListener(this);
        }

        final View logo = rootView.findViewById(R.id.iv_rater_logo);
        if (logo != null) {
            // INVISIBLE rather than GONE keeps the logo's space, so the rest of the layout does
            // not shift.
            logo.setVisibility(AppSettingsManager.getInstance().isCountryRadioApp() ? View.INVISIBLE : View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the host reference so the fragment does not hold it after detach.
        mListener = null;
    }

    // *************************** //
    // *****   Life Cycle    ***** //
    // *************************** //
    // ^^^^^^^^^^^^^^^^^^^^^^^^^^^ //
}
