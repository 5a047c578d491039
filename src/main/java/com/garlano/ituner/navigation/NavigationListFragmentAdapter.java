/*
 * Shows navigation items in a list, binding each row's title, subtitle, image, lock badge, number,
 * enable toggle and favorite button from the item and the database session. setData keeps the full
 * list in mOriginalItems and runs the filter. The filter's publishResults then replaces the
 * adapter's visible contents with the matching items. Clicks on the favorite button add or remove
 * a favorite and flip its selected state. Toggles change the item's enabled flag and redraw the
 * list.
 */
package com.garlano.ituner.navigation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatDrawableManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.AppSettingsManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.navigation.entities.FavoriteEntityItem;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.greendao.DaoSession;
import com.garlano.mytuner.dataprovider.db.objects.BundledMusic;
import com.garlano.mytuner.dataprovider.db.objects.NavigationEntityItem;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectable;
import com.garlano.mytuner.dataprovider.db.objects.UserSelectedEntity;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class NavigationListFragmentAdapter extends ArrayAdapter<NavigationEntityItem> implements View.OnClickListener, Filterable, Serializable {

    private static final long serialVersionUID = -4742250436327915166L;

    /**
     * A single filter instance is reused, and each filtering pass works from mOriginalItems rather
     * than from the visible list.
     */
    private final ItemsFilter mFilter = new ItemsFilter();
    /**
     * Holds the full unfiltered list set by setData. The items ArrayAdapter displays are the
     * filtered subset of it.
     */
    private final List<NavigationEntityItem> mOriginalItems = new ArrayList<>();
    private final int mResource;

    public NavigationListFragmentAdapter(Context context, int resource) {
        super(context, resource);

        mResource = resource;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View v = convertView;
        NavigationListFragmentAdapterHolder holder;
        if (convertView == null) {
            // Inflation goes through the context cast to Activity, so the adapter must be built
            // with an Activity context.
            v = ((Activity) getContext()).getLayoutInflater().inflate(mResource, parent, false);
            holder = new NavigationListFragmentAdapterHolder();
            holder.mTvIconText = v.findViewById(R.id.tv_icon_text);
            holder.mTvTitle = v.findViewById(R.id.tv_title);
            holder.mTvSubTitle = v.findViewById(R.id.tv_subtitle);
            holder.mIvIcon = v.findViewById(R.id.iv_icon);
            holder.mIbRightIcon = v.findViewById(R.id.ib_right_icon);
            holder.mTbToggle = v.findViewById(R.id.toggle);
            holder.mLockIcon = v.findViewById(R.id.lock_icon);
            // The holder is cached in the row's tag so that recycled rows skip the findViewById
            // lookups.
            v.setTag(holder);
        } else {
            holder = (NavigationListFragmentAdapterHolder) convertView.getTag();
        }
        // An out-of-range position yields a null item, and the row is then returned without being
        // bound.
        final NavigationEntityItem entityItem = position >= 0 && position < getCount() ? getItem(position) : null;
        if (entityItem != null) {
            MediaService service = MediaService.sService;
            // Set the currently playing element as checked in the List
            if (parent instanceof ListView) {
                // The row is checked only while the service exists, is not stopped and its current
                // playable equals this item. The position is offset because ListView positions
                // count header views: with one header, item 0 is list position 1.
                final boolean isPlayingMedia = service != null && !service.isStoped()
                        && service.getCurrentPlayable().equals(entityItem);
                ((ListView) parent).setItemChecked(position + ((ListView) parent).getHeaderViewsCount(), isPlayingMedia);
            }
            // Set the item title
            CharSequence entityItemTitle = entityItem.getTitle(getContext());
            if (entityItemTitle != null && holder.mTvTitle != null) {
                holder.mTvTitle.setText(entityItemTitle);
            }
            // Set the item sub title
            CharSequence entityItemSubTitle = entityItem.getSubTitle(getContext());
            if (entityItemSubTitle != null && holder.mTvSubTitle != null) {
                // An empty subtitle hides the view. A non-empty one sets the text and shows the
                // view again, so a recycled row that was hidden regains visibility. A null
                // subtitle leaves the view unchanged.
                if (entityItemSubTitle.equals("")) {
                    holder.mTvSubTitle.setVisibility(View.GONE);
                } else {
                    holder.mTvSubTitle.setText(entityItemSubTitle);
                    holder.mTvSubTitle.setVisibility(View.VISIBLE);
                }
            }
            // Set the item image thumbnail
            String entityItemImageURL = entityItem.getImageURL(false, 100);
            if (holder.mIvIcon != null) {
                // Cancels any pending Picasso load on this recycled ImageView first, so an image
                // requested for an earlier item does not land in this row.
                Picasso.with(getContext()).cancelRequest(holder.mIvIcon);
                if (!TextUtils.isEmpty(entityItemImageURL)) {
                    // The URL string is first tried as a resource name in the app package.
                    // getIdentifier returns 0 when no such resource exists, and only then is the
                    // string loaded by Picasso, with the placeholder shown while loading and on
                    // error.
                    int iconRes = getContext().getResources().getIdentifier(entityItemImageURL, null, getContext().getPackageName());
                    Drawable placeholderDrawable = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_placeholder_stations);
                    if (iconRes != 0) {
                        holder.mIvIcon.setImageResource(iconRes);
                    } else {
                        Picasso.with(getContext())
                                .load(entityItemImageURL)
                                .fit()
                                .centerInside()
                                .tag(getContext())
                                .placeholder(placeholderDrawable)
                                .error(placeholderDrawable)
                                .into(holder.mIvIcon);
                    }
                } else {
                    // With no image URL, the static station placeholder is shown.
                    holder.mIvIcon.setImageResource(R.drawable.mytuner_vec_placeholder_stations);
                }
            }
            // Lock icon indicator for premium music
            if (holder.mLockIcon != null) {
                // The lock shows only for bundled music not marked as free-version content, and
                // only while the app runs as the free edition.
                if (entityItem instanceof BundledMusic && !((BundledMusic) entityItem).mFreeVersion && AppSettingsManager.getInstance().isFree()) {
                    holder.mLockIcon.setVisibility(View.VISIBLE);
                } else {
                    holder.mLockIcon.setVisibility(View.GONE);
                }
            }
            // Item number
            if (holder.mTvIconText != null) {
                // Numbers are 1-based positions within the current filtered list, so position 0
                // shows 1.
                holder.mTvIconText.setText(String.valueOf(position + 1));
            }
            // Set the item Custom Behaviour Toggle
            if (holder.mTbToggle != null) {
                final boolean isEnabled = entityItem.isEnabled(MyApplication.getInstance().getDaoSession());
                // The item goes into the toggle's tag because mOnToggleListener is shared by every
                // row and finds the item through that tag.
                holder.mTbToggle.setTag(entityItem);
                holder.mTbToggle.setChecked(isEnabled);
                holder.mTbToggle.setOnCheckedChangeListener(mOnToggleListener);
                // Disabled rows are drawn at 30% opacity. The toggle's own alpha is reset to 1, so
                // its opacity follows only the row's.
                v.setAlpha(isEnabled ? 1.0f : 0.3f);
                holder.mTbToggle.setAlpha(1.0f);
            }
            // Set the button Icon
            if (holder.mIbRightIcon != null) {
                // Podcast episodes get an invisible, non-clickable button that still takes up its
                // layout space.
                if (entityItem instanceof PodcastEpisode) {
                    holder.mIbRightIcon.setTag(null);
                    holder.mIbRightIcon.setVisibility(View.INVISIBLE);
                    holder.mIbRightIcon.setImageResource(R.drawable.mytuner_vec_arrow_right);
                    holder.mIbRightIcon.setSelected(false);
                    holder.mIbRightIcon.setOnClickListener(null);
                    holder.mIbRightIcon.setClickable(false);
                } else if (entityItem instanceof UserSelectable || entityItem instanceof FavoriteEntityItem) {
                    // Favorite wrappers are unwrapped, so the favorite lookup and a later click
                    // both act on the underlying selectable item.
                    UserSelectable fav = entityItem instanceof FavoriteEntityItem ? ((FavoriteEntityItem) entityItem).getItem() : (UserSelectable) entityItem;
                    final boolean isFav = UserSelectedEntity.isFavorite(MyApplication.getInstance().getDaoSession(), fav);
                    holder.mIbRightIcon.setTag(fav);
                    holder.mIbRightIcon.setVisibility(View.VISIBLE);
                    holder.mIbRightIcon.setImageResource(R.drawable.toggle_fav_selector);
                    holder.mIbRightIcon.setSelected(isFav);
                    // The adapter itself handles the click, and the button's tag tells onClick
                    // which item it belongs to.
                    holder.mIbRightIcon.setOnClickListener(this);
                    holder.mIbRightIcon.setClickable(true);
                } else {
                    holder.mIbRightIcon.setTag(null);
                    holder.mIbRightIcon.setVisibility(View.VISIBLE);
                    holder.mIbRightIcon.setImageResource(R.drawable.mytuner_vec_arrow_right);
                    holder.mIbRightIcon.setSelected(false);
                    holder.mIbRightIcon.setOnClickListener(null);
                    holder.mIbRightIcon.setClickable(false);
                }
                // The button is kept unfocusable so it does not take focus from the row, which
                // lets row clicks still reach the ListView.
                holder.mIbRightIcon.setFocusable(false);
                holder.mIbRightIcon.setFocusableInTouchMode(false);
            }
        }

        return v;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.ib_right_icon) {
            // The tag was set in getView. Buttons left with a null tag fail the instanceof check
            // below and do nothing.
            NavigationEntityItem item = (NavigationEntityItem) v.getTag();
            // The selected state mirrors the favorite status bound in getView, and it decides
            // whether this click removes the favorite or adds it.
            boolean isSelected = v.isSelected();
            if (item instanceof UserSelectable) {
                DaoSession daoSession = MyApplication.getInstance().getDaoSession();
                String codeName = AppSettingsManager.getInstance().getAppCodename();

                if (isSelected) {
                    v.setSelected(false);
                    UserSelectedEntity.deleteFavoriteAndSync(getContext(), daoSession, codeName, (UserSelectable) item);
                } else {
                    v.setSelected(true);
                    UserSelectedEntity.createFavoriteAndSync(getContext(), daoSession, codeName, (UserSelectable) item);
                    // Only adding a favorite records badge progress and reports an analytics
                    // event.
                    BadgesHelpers.setTaskCompleted(R.string.badge_favs);
                    AnalyticsManager.getInstance().reportEvent(AnalyticsManager.Network.Firebase, "ADDED_FAVORITE", "", "", 0);
                }
            }
        }
    }

    /**
     * Replaces the full list and reapplies the search text. Filter runs its filtering on a worker
     * thread, so the visible rows change only later, when publishResults runs on the UI thread.
     */
    public void setData(List<NavigationEntityItem> items, String initialSearchText) {
        mOriginalItems.clear();
        mOriginalItems.addAll(items);
        getFilter().filter(initialSearchText);
    }

    private class ItemsFilter extends Filter {

        @NonNull
        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(@Nullable CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<NavigationEntityItem> newItems = new ArrayList<>();

            // A null or empty constraint passes the whole original list through.
            if (constraint != null && constraint.length() > 0) {
                // The constraint is lowercased and trimmed, while item search strings are only
                // lowercased, and items without a search string never match. For example, " Rock "
                // becomes "rock" and matches "Classic Rock FM". A blank constraint such as two
                // spaces trims to empty and matches every item that has a search string.
                final String constraintLowerCased = constraint.toString().toLowerCase().trim();
                for (NavigationEntityItem item : mOriginalItems) {
                    String searchString = item.getSearchString();
                    if (searchString != null) {
                        searchString = searchString.toLowerCase();
                        if (searchString.contains(constraintLowerCased)) {
                            newItems.add(item);
                        }
                    }
                }
                results.values = newItems;
                results.count = newItems.size();
            } else {
                // mOriginalItems itself is handed on, and publishResults copies its elements into
                // the adapter's own list.
                results.values = mOriginalItems;
                results.count = mOriginalItems.size();
            }

            return results;
        }

        @Override
        protected void publishResults(@Nullable CharSequence constraint, @NonNull FilterResults results) {
            @SuppressWarnings("unchecked") final List<NavigationEntityItem> items = (List<NavigationEntityItem>) results.values;
            // The visible list is cleared and refilled from the result. A null result leaves it
            // empty before the redraw.
            clear();

            if(items != null) {
                addAll(items);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Shared by every row's toggle, this listener finds the item through the tag set in getView.
     * Taps on anything other than a ToggleButton, or on one with no tagged item, are ignored.
     */
    private CompoundButton.OnCheckedChangeListener mOnToggleListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Toggle Behaviour
            if (buttonView instanceof ToggleButton) {
                final NavigationEntityItem entityItem = (NavigationEntityItem) buttonView.getTag();
                if (entityItem != null) {
                    entityItem.setEnabled(
                            getContext(),
                            MyApplication.getInstance().getDaoSession(),
                            isChecked
                    );
                    // Redraws the rows so the changed item's dimming follows its new enabled
                    // state.
                    notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Any field can stay null when the row layout lacks that id, and getView checks each one
     * before use.
     */
    private static class NavigationListFragmentAdapterHolder {
        TextView mTvIconText;
        TextView mTvTitle;
        TextView mTvSubTitle;
        ImageView mIbRightIcon;
        ImageView mLockIcon;
        ImageView mIvIcon;
        ToggleButton mTbToggle;
    }

}
