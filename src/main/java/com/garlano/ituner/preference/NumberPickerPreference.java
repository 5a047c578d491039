package com.garlano.ituner.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

/**
 * Dialog preference that picks a whole number from 0 to MAX_VALUE and persists it as an int (the
 * sleep timer's minutes; 0 means off).
 */
public class NumberPickerPreference extends DialogPreference {

    private static final int MAX_VALUE = 240;

    private NumberPicker mPicker;
    private int mValue;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(context.getString(android.R.string.ok));
        setNegativeButtonText(context.getString(android.R.string.cancel));
    }

    @Override
    protected View onCreateDialogView() {
        mPicker = new NumberPicker(getContext());
        mPicker.setMinValue(0);
        mPicker.setMaxValue(MAX_VALUE);
        mPicker.setValue(getValue());
        return mPicker;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Commits a value still being typed into the picker.
            mPicker.clearFocus();
            int value = mPicker.getValue();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
    }

    /**
     * The stored value, which other code may also write under the same key.
     */
    public int getValue() {
        return getPersistedInt(mValue);
    }

    public void setValue(int value) {
        mValue = value;
        persistInt(value);
    }
}
