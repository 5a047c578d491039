/*
 * Hosts the preferences screen inside a wrapper whose header has a close button. Each time the
 * view is created, a new PreferencesFragment is put into the wrapper's container through the child
 * fragment manager. A close tap is forwarded to the NavigationListener resolved in onAttach, which
 * is cleared again in onDetach.
 */
package com.garlano.ituner.application.fragments.navigation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.garlano.ituner.application.fragments.NavigationListener;
import com.garlano.itunerlib.R;

public class PreferencesWrapperFragment extends Fragment implements View.OnClickListener {

    // --- Callbacks ---
    private NavigationListener mNavigationListener;


    // --- Lifecycle (begin to end) ---

    public static PreferencesWrapperFragment newInstance() {
        return new PreferencesWrapperFragment();
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is preferred over a parent fragment; if neither implements the
        // interface, close taps are ignored.
        if (context instanceof NavigationListener) {
            mNavigationListener = (NavigationListener) context;
        } else if (getParentFragment() instanceof NavigationListener) {
            mNavigationListener = (NavigationListener) getParentFragment();
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The replace below swaps out whatever sits in R.id.container, so recreating the view does
        // not stack copies of the preferences fragment.
        View rootView = inflater.inflate(R.layout.fragment_preferences_wrapper, container, false);

        // Setup header
        ImageButton btClose = (ImageButton) rootView.findViewById(R.id.ib_close);
        if (btClose != null) {
            btClose.setOnClickListener(this);
        }

        // Add the preferences fragment
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, PreferencesFragment.newInstance())
                .commit();

        return rootView;
    }

    @Override public void onDetach() {
        super.onDetach();
        mNavigationListener = null;
    }

    // --- View Events ---

    @Override public void onClick(View view) {
        // Ignores clicks from other views and clicks that arrive while no listener is attached.
        if (view.getId() == R.id.ib_close && mNavigationListener != null) {
            mNavigationListener.onCloseClicked(this);
        }
    }
}
