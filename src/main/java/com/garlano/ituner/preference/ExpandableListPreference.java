/*
 * Provides a dialog preference whose choices appear in an expandable list, grouped by a label,
 * each with text, a stored value and an image. The caller fills the four parallel arrays through
 * the setters before the dialog opens. onPrepareDialogBuilder reads the saved value, builds a
 * fresh adapter from those arrays, expands only groups with an empty label and collapses the rest.
 * Tapping a child row saves that child's value string under this preference's key and closes the
 * dialog. No separate confirm step is needed.
 */
package com.garlano.ituner.preference;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;

import com.garlano.itunerlib.R;

public class ExpandableListPreference extends DialogPreference {

    private CharSequence[] mEntries;
    private CharSequence[] mEntryGroups;
    private CharSequence[] mEntryImages;
    private CharSequence[] mEntryValues;
    private ExpandableListPreferenceAdapter mAdapter;
    private ExpandableListView mExpandableListView;

    @SuppressWarnings("unused")
	public ExpandableListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharSequence[] getEntries() {
        return mEntries;
    }

    public CharSequence[] getEntryGroups() {
        return mEntryGroups;
    }

    public CharSequence[] getEntryImages() {
        return mEntryImages;
    }

    public CharSequence[] getEntryValues() {
        return mEntryValues;
    }

    public CharSequence getValue() {
        // Returns "0" when nothing is stored yet, the same default the dialog uses to decide which
        // row is checked.
        return getSharedPreferences().getString(getKey(), "0");
    }

    @Override
    @SuppressLint("InflateParams")
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);

        SharedPreferences sharedPreferences = getSharedPreferences();
        // Passed to the adapter so the row whose value equals it is drawn checked, or "0" on first
        // use.
        String savedValue = sharedPreferences.getString(getKey(), "0");

        View view = LayoutInflater.from(getContext()).inflate(R.layout.expandablelistpreference_layout, null);
        mExpandableListView = (ExpandableListView) view.findViewById(R.id.lvExp);

        // All four arrays must already be set and as long as mEntries, because the adapter indexes
        // every one of them by entry position.
        mAdapter = new ExpandableListPreferenceAdapter(getContext(), mEntries, mEntryValues, mEntryGroups, mEntryImages, savedValue);
        mExpandableListView.setAdapter(mAdapter);
        
        // The listener is attached to each newly built list, since a new view and adapter are
        // created every time the dialog is prepared.
        mExpandableListView.setOnChildClickListener(mOnChildClickListener);
        
        int count = mAdapter.getGroupCount();
        // The unlabelled group starts expanded and labelled groups start collapsed. For example,
        // groups "" and "Europe" open showing the first group's rows, with "Europe" closed.
        for ( int i = 0; i < count; i++ ) {
        	CharSequence group = (CharSequence) mAdapter.getGroup(i);
        	if ( group.equals("") ) {
        		mExpandableListView.expandGroup(i);
        	} else {
        		mExpandableListView.collapseGroup(i);
        	}
        }

        builder.setView(view);

        // Choosing a value happens by tapping a child row, so this button has no listener of its
        // own.
        builder.setPositiveButton("", null);
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public void setEntryGroups(CharSequence[] entriesGroups) {
    	mEntryGroups = entriesGroups;
    }

    public void setEntryImages(CharSequence[] entryImages) {
        mEntryImages = entryImages;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }
    
    private ExpandableListView.OnChildClickListener mOnChildClickListener = new ExpandableListView.OnChildClickListener() {
    	@Override
    	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    		boolean ret = false;

            Dialog dialog = getDialog();
            // Without a showing dialog or a built adapter, the click is not consumed and false is
            // returned.
            if ( dialog != null ) {
            	if ( mAdapter != null ) {
            		ret = true;
            		ExpandableListPreferenceAdapter.Child child = (
            			ExpandableListPreferenceAdapter.Child
            		) mAdapter.getChild( groupPosition, childPosition );
            		
                    // persistString writes under getKey(), the same key that getValue and the next
                    // dialog read from.
                    persistString(child.mEntryValue.toString());
                    dialog.dismiss();
            	}            	
            }
            
            return ret;
    	}
    };

}
