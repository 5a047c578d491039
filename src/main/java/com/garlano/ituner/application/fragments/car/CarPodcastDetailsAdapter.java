/*
 * Renders one text row per podcast episode for the car episode list, reusing inflated rows through
 * a Holder kept in the view tag. Each row gets an alternating background and is marked selected
 * when its episode is the one MediaService is currently playing.
 */
package com.garlano.ituner.application.fragments.car;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlano.ituner.media.service.MediaService;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.db.objects.PodcastEpisode;

public class CarPodcastDetailsAdapter extends ArrayAdapter<PodcastEpisode> {
    private final int mResource;

    public CarPodcastDetailsAdapter(Context context, int resource) {
        super(context, resource);

        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A fresh Holder is made on every call but only kept when a new row is inflated; recycled
        // rows use the one stored in their tag.
        Holder holder = new Holder();

        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(mResource, parent, false);

            holder.mTvEpisodeTitle = (TextView) row.findViewById(R.id.tv_title);

            row.setTag(holder);
        } else {
            holder = (Holder) row.getTag();
        }

        PodcastEpisode podcastEpisode = getItem(position);

        if (holder.mTvEpisodeTitle != null) {
            holder.mTvEpisodeTitle.setText(podcastEpisode != null ? podcastEpisode.getTitle(getContext()) : "");

            int evenColor = getContext().getResources().getColor(R.color.car_podcast_row_even);
            int oddColor = getContext().getResources().getColor(R.color.car_podcast_row_odd);
            // Even positions (0, 2, 4…) get the even color and odd positions the odd color.
            holder.mTvEpisodeTitle.setBackgroundColor(position % 2 == 0 ? evenColor : oddColor);

            boolean isPlaying = false;
            MediaService service = MediaService.sService;

            Playable current = null;
            if (service != null) {
                current = service.getCurrentPlayable();
            }

            // Selected only when a service exists, it is not stopped, and its current playable
            // equals this row's episode; the fragment's play-state receiver calls
            // notifyDataSetChanged so this is re-evaluated.
            if (service != null && !service.isStoped() && current != null && current.equals(podcastEpisode)) {
                isPlaying = true;
            }

            holder.mTvEpisodeTitle.setSelected(isPlaying);
        }

        return row;
    }

    private static class Holder {
        TextView mTvEpisodeTitle;
    }
}
