/*
 * Renders the car search results as one row per Radio, with title, station icon and an alternating
 * background, and reuses rows through a Holder stored in the view tag. The row of the radio
 * MediaService is currently playing is marked selected. Icons load asynchronously through Picasso,
 * with a station placeholder shown while loading, on failure, or when a radio has no icon URL.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.Radio;
import com.squareup.picasso.Picasso;

public class CarSearchAdapter extends ArrayAdapter<Radio> {

    private final int mResource;

    public CarSearchAdapter(Context context, int resource) {
        super(context, resource);

        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        // Only kept for newly inflated rows; recycled rows take the Holder stored in their tag.
        Holder holder = new Holder();

        if (row == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            row = layoutInflater.inflate(mResource, parent, false);

            holder.mTvTitle = (TextView) row.findViewById(R.id.tv_title);
            holder.mIvIcon = (ImageView) row.findViewById(R.id.iv_icon);
            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        // Alternate background color
        int evenColor = ContextCompat.getColor(getContext(), R.color.car_podcast_row_even);
        int oddColor = ContextCompat.getColor(getContext(), R.color.car_podcast_row_odd);
        // Colors the whole row: position 0 gets the even color, position 1 the odd one, and so on.
        row.setBackgroundColor(position % 2 == 0 ? evenColor : oddColor);

        Radio radio = getItem(position);

        if (holder.mTvTitle != null && radio != null) {

            holder.mTvTitle.setText(radio.getTitle(getContext()));

            boolean isPlaying = false;
            MediaService service = MediaService.sService;

            Playable current = null;
            if (service != null) {
                current = service.getCurrentPlayable();
            }

            // Selected only while a service exists, is not stopped, and its current playable
            // equals this radio.
            if (service != null && !service.isStoped() && current != null && current.equals(radio)) {
                isPlaying = true;
            }

            holder.mTvTitle.setSelected(isPlaying);

            String iconUrl = radio.getImageURL(true);

            // A null or empty URL skips the image request and shows the placeholder instead.
            if (holder.mIvIcon != null && iconUrl != null && !iconUrl.isEmpty()) {
                // Every "/radios/" segment in the URL is swapped for "/tvos_radios/", so
                // ".../radios/x.png" becomes ".../tvos_radios/x.png".
                iconUrl = iconUrl.replace("/radios/", "/tvos_radios/");
                Drawable placeholder = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_placeholder_stations);

                // The placeholder shows while loading and replaces a failed load; tagging the
                // request with the context groups it with the other requests made from that
                // context.
                Picasso.with(getContext())
                        .load(iconUrl)
                        .tag(getContext())
                        .placeholder(placeholder)
                        .error(placeholder)
                        .into(holder.mIvIcon);
            } else if (holder.mIvIcon != null) {
                // Cancelling matters on a recycled row: a load still pending for the previous
                // radio would otherwise finish later and overwrite the placeholder.
                Picasso.with(getContext()).cancelRequest(holder.mIvIcon);
                holder.mIvIcon.setImageDrawable(AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_placeholder_stations));
            }
        }

        return row;
    }

    private static class Holder {
        TextView mTvTitle;
        ImageView mIvIcon;
    }
}
