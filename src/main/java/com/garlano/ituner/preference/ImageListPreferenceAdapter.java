/*
 * An ArrayAdapter over the entry texts that draws each row with a checkable title and an icon. It
 * reads the value and the image at the same position from parallel arrays. getView reuses row
 * views through a Holder stored as the view's tag. It checks the row whose value equals the
 * selected value and loads the icon through Picasso. An empty image string gives a placeholder, a
 * resolvable resource name gives that resource, and anything else is treated as a URL, with the
 * placeholder also used on error.
 */
package com.garlano.ituner.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.garlano.itunerlib.R;
import com.squareup.picasso.Picasso;

public class ImageListPreferenceAdapter extends ArrayAdapter<CharSequence> {

	private final int mResource;
	private CharSequence mSelectedValue;
	private CharSequence[] mEntries;
	private CharSequence[] mEntryValues;
	private CharSequence[] mEntryImages;

	/**
	 * Reassigned on every getView call, so it refers to the row being bound only during that call.
	 */
	private Holder mHolder;

	public ImageListPreferenceAdapter(Context context, int resource, CharSequence selectedValue, CharSequence[] entries, CharSequence[] entryImages, CharSequence[] entryValues) {
		super(context, resource, entries);
		mResource = resource;

		mEntries = entries;
		mEntryImages = entryImages;
		mEntryValues = entryValues;
		mSelectedValue = selectedValue;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A new row has its child views looked up once and cached in a Holder tag. A recycled row
		// reads the Holder back instead of searching again.
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			v = inflater.inflate(mResource, parent, false);

			mHolder = new Holder();
			mHolder.mTitle = (CheckedTextView) v.findViewById(android.R.id.text1);
			mHolder.mIcon = (ImageView) v.findViewById(R.id.iv_icon);
			v.setTag(mHolder);
		} else {
			mHolder = (Holder) convertView.getTag();
		}

		// The row count comes from entries through super, so the value and image arrays must be at
		// least that long.
		CharSequence entryValue = mEntryValues[position];

		CharSequence entry = mEntries[position];
		if ((entry != null) && (mHolder.mTitle != null)) {
			mHolder.mTitle.setText(entry);
			// mSelectedValue must be non-null. The preference passes the stored string, which
			// defaults to "0".
			boolean selected = mSelectedValue.equals(entryValue);
			mHolder.mTitle.setChecked(selected);
		}

		Drawable placeholderIcon = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_placeholder_stations);

		CharSequence entryImage = mEntryImages[position];
		if ((entryImage != null) && (mHolder.mIcon != null)) {
			if (entryImage.equals("")) {
				// Cancelling stops a pending URL load for a recycled row from replacing the
				// placeholder.
				Picasso.with(getContext()).cancelRequest(mHolder.mIcon);
				mHolder.mIcon.setImageDrawable(placeholderIcon);
			} else {

				// A null type means only a full name such as "drawable/name" resolves. Any other
				// string gives 0 and goes down the URL branch.
				int drawableId = getContext().getResources().getIdentifier(entryImage.toString(), null, getContext().getPackageName());
				if (drawableId != 0) {
					// Drawable local
					Picasso.with(getContext())
							.load(drawableId)
							.fit()
							.centerInside()
							.placeholder(placeholderIcon)
							.error(placeholderIcon)
							.into(mHolder.mIcon);
				} else {
					// Load from url
					Picasso.with(getContext())
							.load(entryImage.toString())
							.fit()
							.centerInside()
							.placeholder(placeholderIcon)
							.error(placeholderIcon)
							.into(mHolder.mIcon);
				}
			}
		}

		return v;
	}

	private static class Holder {
		public CheckedTextView mTitle;
		public ImageView mIcon;
	}
}
