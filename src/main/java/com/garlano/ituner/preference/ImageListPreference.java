/*
 * Extends ListPreference so each dialog row shows an icon beside its text, with the saved choice
 * checked. Entries and values come from ListPreference itself. Images come only from
 * setEntryImages, which must be called before the dialog opens with an array at least as long as
 * the entries. onPrepareDialogBuilder hands the builder a custom adapter and makes this preference
 * the click listener.
 */
package com.garlano.ituner.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.garlano.itunerlib.R;

public class ImageListPreference extends ListPreference {

    private CharSequence[] mEntries;
    private CharSequence[] mEntryImages;
    private CharSequence[] mEntryValues;

    @SuppressWarnings("unused")
	public ImageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CharSequence[] getEntryImages() {
        return mEntryImages;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Re-read from ListPreference so arrays it loaded itself, and not only those passed
        // through the overridden setters, reach the adapter.
        mEntries = getEntries();
        mEntryValues = getEntryValues();

        SharedPreferences sharedPreferences = getSharedPreferences();
        // Reads the stored value with a "0" default. The adapter checks the row whose value equals
        // it.
        String savedValue = sharedPreferences.getString(getKey(), "0");

        ImageListPreferenceAdapter adapter = new ImageListPreferenceAdapter(
                getContext(),
                R.layout.customlistpreference_item,
                savedValue,
                mEntries,
                mEntryImages,
                mEntryValues
        );

        // Registers this preference as the builder's click listener, and the list uses this
        // adapter instead of plain text rows.
        builder.setAdapter(adapter, this);

        super.onPrepareDialogBuilder(builder);
    }

    @Override
    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        this.mEntries = entries;
    }

    public void setEntryImages(CharSequence[] entryImages) {
        this.mEntryImages = entryImages;
    }

    @Override
    public void setEntryValues(CharSequence[] entryValues) {
        super.setEntryValues(entryValues);
        this.mEntryValues = entryValues;
    }

}
