/*
 * Turns four parallel arrays into the groups and rows of an expandable list. The constructor walks
 * the entries once. Each distinct group label, in order of first appearance, gets the next group
 * position, and each entry is added to the child list stored in a SparseArray under its group's
 * position. getChildView checks the row whose value equals the selected value and picks an icon.
 * An empty image string gives a placeholder, a name that resolves to a resource gives that
 * drawable, and anything else is loaded as a URL through Picasso. getGroupView uses a different
 * layout for an empty group label.
 */
package com.garlano.ituner.preference;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.itunerlib.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ExpandableListPreferenceAdapter extends BaseExpandableListAdapter {

	private final Context mContext;
	private final List<CharSequence> mGroups;
	private final SparseArray<List<Child>> mGroupChildren;
	private final CharSequence mSelectedValue;
	private final CharSequence[] mEntries;
	private final CharSequence[] mEntryValues;
	private final CharSequence[] mEntryGroups;
	private final CharSequence[] mEntryImages;

	public ExpandableListPreferenceAdapter(Context context,
			CharSequence[] entries, CharSequence[] entryValues,
			CharSequence[] entryGroups, CharSequence[] entryImages,
			CharSequence selectedValue) {
		this.mContext = context;
		mGroups = new ArrayList<CharSequence>();
		mGroupChildren = new SparseArray<List<Child>>();

		mEntries = entries;
		mEntryValues = entryValues;
		mEntryGroups = entryGroups;
		mEntryImages = entryImages;

		
		// The loop is bounded by mEntries only, so shorter value, group or image arrays throw
		// ArrayIndexOutOfBoundsException. For example, groups "A","B","A" give group positions A=0
		// and B=1, with entries 0 and 2 under position 0 and entry 1 under position 1.
		for ( int i = 0; i < mEntries.length; i++ ) {
			Child child = new Child();
			child.mEntry = mEntries[i];
			child.mEntryValue = mEntryValues[i];
			child.mEntryImage = mEntryImages[i];
			CharSequence ge = mEntryGroups[i];
			// Labels are matched with equals, so two entries with equal label text share one
			// group.
			if (!mGroups.contains(ge)) {
				mGroups.add(ge);
			}
			
			int index = mGroups.indexOf(ge);
			List<Child> children = mGroupChildren.get(index);
			if ( children == null ) {
				children = new ArrayList<Child>();
			}
			if ( !children.contains(child)) {
				children.add(child);
			}
			// Putting the list back stores a newly created list. For an existing list it just
			// replaces the entry with the same object.
			mGroupChildren.put(index, children);
		}

		mSelectedValue = selectedValue;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mGroupChildren.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are positions inside the group, so they repeat across groups, and hasStableIds
		// reports false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final Child child = (Child) getChild(groupPosition, childPosition);

		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			v = inflater.inflate(R.layout.customlistpreference_item, parent, false);
		}

		CheckedTextView checkBox = (CheckedTextView) v.findViewById(android.R.id.text1);
		if ((child.mEntry != null) && (checkBox != null)) {
			checkBox.setText(child.mEntry);
			// mEntryValue must be non-null here whenever the entry text is set, or equals throws.
			checkBox.setChecked(child.mEntryValue.equals(mSelectedValue));
		}

		Drawable placeholderIcon = AppCompatDrawableManager.get().getDrawable(mContext, R.drawable.mytuner_vec_placeholder_stations);
		ImageView iv_icon = (ImageView) v.findViewById(R.id.iv_icon);
		if ((child.mEntryImage != null) && (iv_icon != null)) {
			// Cancelling first stops an earlier Picasso load into a recycled view from overwriting
			// the icon chosen now.
			Picasso.with(mContext).cancelRequest(iv_icon);
			if (child.mEntryImage.equals("")) {
				iv_icon.setImageDrawable(placeholderIcon);
			} else {

				// With a null type, getIdentifier only matches a full resource name such as
				// "drawable/name" in this package, and it returns 0 when nothing matches.
				int drawableId = mContext.getResources().getIdentifier(child.mEntryImage.toString(), null, mContext.getPackageName());
				if (drawableId != 0) {
					// Drawable local
					iv_icon.setImageDrawable(ContextCompat.getDrawable(mContext, drawableId));
				} else {
					// Load from url
					Picasso.with(mContext)
							.load(child.mEntryImage.toString())
							.placeholder(placeholderIcon)
							.error(placeholderIcon)
							.into(iv_icon);
				}
			}
		}

		return v;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		List<Child> children = mGroupChildren.get(groupPosition);
		// A group position with no stored list reports zero children.
		return (children != null) ? children.size() : 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroups.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		CharSequence headerTitle = (CharSequence) getGroup(groupPosition);
		View v = convertView;

		// A non-empty label gets the header layout. A null or empty label gets the empty-group
		// layout, which may have no header TextView, hence the null check below.
		if ((headerTitle != null) && !headerTitle.equals("")) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			v = inflater.inflate(R.layout.expandablelistpreference_group_layout, parent, false);
		}
		else {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			v = inflater.inflate(R.layout.expandablelistpreference_empty_group_layout, parent, false);
		}

		TextView lblListHeader = (TextView) v.findViewById(R.id.lblListHeader);
		if (lblListHeader != null) {
			lblListHeader.setText(headerTitle);
		}

		return v;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Holds one row's text, image reference and stored value. The preference reads mEntryValue
	 * from it on click.
	 */
	public static class Child {
		public CharSequence mEntry;
		public CharSequence mEntryImage;
		public CharSequence mEntryValue;
	}
	
	
}
