/*
 * Keeps a time of day as an "hour:minute" string behind a dialog that holds a TimePicker in the
 * device's 12 or 24 hour style. The stored or default string is parsed into lastHour and
 * lastMinute. Those values are loaded into the picker when the dialog is bound, and saved back
 * only when OK closes the dialog and the change listener accepts the new string.
 */
package com.garlano.ituner.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class TimePreference extends DialogPreference
{
	private int lastHour = 0;
	private int lastMinute = 0;
	private TimePicker picker = null;

	/**
	 * Gives the number before the first colon, so 8 for "08:30", or -1 for null; a non-numeric
	 * part makes Integer.parseInt throw NumberFormatException.
	 */
	public static int getHour(String time)
	{
		int hour = -1;
		if (time != null)
		{
			String[] pieces = time.split(":");
			if (pieces.length > 0)
			{
				hour = Integer.parseInt(pieces[0]);
			}
		}
		return hour;
	}

	/**
	 * Gives the number after the first colon, so 30 for "08:30", or -1 for null or for a string
	 * with no colon.
	 */
	public static int getMinute(String time)
	{
		int minute = -1;
		if (time != null)
		{
			String[] pieces = time.split(":");
			if (pieces.length > 1)
			{
				minute = Integer.parseInt(pieces[1]);
			}
		}
		return minute;
	}

	public TimePreference(Context ctxt, AttributeSet attrs) 
	{
		super(ctxt, attrs);
		setPositiveButtonText(ctxt.getString(android.R.string.ok));
		setNegativeButtonText(ctxt.getString(android.R.string.cancel));
	}

	@Override
	protected void onBindDialogView(View v)
	{
		super.onBindDialogView(v);
		picker.setCurrentHour(lastHour);
		picker.setCurrentMinute(lastMinute);
	}

	@Override
	protected View onCreateDialogView()
	{
		picker = new TimePicker(getContext());
		
		boolean is24Hour = DateFormat.is24HourFormat(getContext());
		picker.setIs24HourView(is24Hour);
		return (picker);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		if (positiveResult)
		{
			lastHour = picker.getCurrentHour();
			lastMinute = picker.getCurrentMinute();
			// Parts are not zero padded, so 9:05 is saved as "9:5"; getHour and getMinute still
			// read that back as 9 and 5.
			String time = String.valueOf(lastHour) + ":" + String.valueOf(lastMinute);
			if (callChangeListener(time))
			{
				persistString(time);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index)
	{
		return (a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
	{
		String time = null;
		if (restoreValue)
		{
			if (defaultValue == null)
			{
				// With no default in the XML, a time that was never saved starts at "00:00",
				// giving hour 0 and minute 0.
				time = getPersistedString("00:00");
			}
			else
			{
				time = getPersistedString(defaultValue.toString());
			}
		}
		else
		{
			time = defaultValue.toString();
		}
		lastHour = getHour(time);
		lastMinute = getMinute(time);
	}

}
