/*
 * Lists every badge in BadgesHelpers.BADGES under the signed-in user's picture and name, graying
 * out and dimming badges whose task is not completed. Tapping a row hands the badge id at that
 * position to the host activity if it implements OnBadgeClickListener, and the close button
 * finishes the whole activity. Between onStart and onStop, a receiver listens for login, logout
 * and default-country events and reruns setupViews, so the header follows the login state. onStart
 * also refreshes the header once and reports a list view to analytics.
 */
package com.garlano.ituner.application.fragments.badges;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatDrawableManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.ituner.utils.LoginUtils;
import com.garlano.ituner.utils.picasso.transformations.CircleImageTransformation;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.squareup.picasso.Picasso;

public class BadgesListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    // Interfaces
    public interface OnBadgeClickListener {
        /**
         * Receives the id of the tapped badge, not its row position.
         */
        void OnBadgeClickListener(int badge);
    }

    // Variables
    private OnBadgeClickListener mListener;

    // Views
    private ImageView mIvProfilePic;
    private TextView mTvUserName;

    // Receivers
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        // Created with the fragment, so it posts to the looper of the thread that built the
        // fragment; the refresh runs as a separate message after onReceive returns.
        private final Handler handler = new Handler();

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or action is ignored; all three events trigger the same refresh, and
            // any other action falls through unhandled.
            String action = intent != null ? intent.getAction() : null;
            if (action != null) {
                switch (action) {
                    case "com.garlano.mytuner.events.LOGIN_LOGGEDIN":
                    case "com.garlano.mytuner.events.LOGIN_LOGGEDOUT":
                    case "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED":
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                setupViews();
                            }
                        });
                        break;
                }
            }
        }
    };

    /**
     * Creates a new instance of this fragment
     * @return a new instance of this fragment
     */
    public static BadgesListFragment newInstance() {
        return new BadgesListFragment();
    }

    /**
     * Does nothing once the fragment has no view, as when a refresh posted earlier runs after the
     * view is gone; the field null checks cover layouts lacking either view.
     */
    private void setupViews() {
        View view = getView();
        if (view != null) {
            boolean isLogged = LoginUtils.isLogged();

            if (mIvProfilePic != null) {
                mIvProfilePic.setVisibility(isLogged ? View.VISIBLE : View.GONE);

                String profilePicUrl = LoginUtils.getUserPictureUrl();
                // One placeholder serves as the image when no picture URL is known and as
                // Picasso's loading and error image, so the header never stays blank; a loaded
                // picture is cropped to a circle.
                final Drawable placeholderPhoto = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.mytuner_vec_user_placeholder);
                if (profilePicUrl == null || profilePicUrl.isEmpty()) {
                    mIvProfilePic.setImageDrawable(placeholderPhoto);
                } else {
                    Picasso.with(getContext())
                            .load(profilePicUrl)
                            .placeholder(placeholderPhoto)
                            .error(placeholderPhoto)
                            .transform(new CircleImageTransformation())
                            .into(mIvProfilePic);
                }
            }

            if (mTvUserName != null) {
                String name = LoginUtils.getUserName();
                // A null or empty name becomes an empty string, so a previous user's name is
                // cleared rather than left behind after logout.
                mTvUserName.setText(name != null && !name.isEmpty() ? name : "");
                mTvUserName.setVisibility(isLogged ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof OnBadgeClickListener) {
            mListener = (OnBadgeClickListener) context;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ib_close) {
            // Closes the hosting activity, not just this fragment.
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_badges_list, container, false);

        ImageButton ibClose = (ImageButton) view.findViewById(R.id.ib_close);
        ibClose.setOnClickListener(this);

        mTvUserName = (TextView) view.findViewById(R.id.tv_user_name);
        mIvProfilePic = (ImageView) view.findViewById(R.id.iv_profile_pic);

        ListView lvBadges = (ListView) view.findViewById(R.id.lv_badges);
        // The adapter is given no items; its getCount supplies the row count from
        // BadgesHelpers.BADGES.
        lvBadges.setAdapter(new BadgesAdapter(getContext(), R.layout.row_badge));
        lvBadges.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (mListener != null) {
            // The position indexes BADGES directly because the adapter builds row n from
            // BADGES[n].
            mListener.OnBadgeClickListener(BadgesHelpers.BADGES[position]);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        setupViews();

        // Paired with the unregister in onStop, so refresh events arrive only while started; the
        // setupViews call above covers changes made while stopped.
        EventsHelper.registerReceiver(
                getContext(),
                mEventReceiver,
                "com.garlano.mytuner.events.LOGIN_LOGGEDIN",
                "com.garlano.mytuner.events.LOGIN_LOGGEDOUT",
                "com.garlano.mytuner.events.PREF_DEFAULT_COUNTRY_CHANGED"
        );

        AnalyticsManager.getInstance().reportEvent("ACHIEVEMENTS", "SAW_BADGES_LIST", "", 0L);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventsHelper.unregisterReceiver(getContext(),
                mEventReceiver);
    }

    /**
     * Row adapter whose rows come entirely from BadgesHelpers.BADGES rather than from the
     * ArrayAdapter's own item list.
     */
    private static class BadgesAdapter extends ArrayAdapter<String> {

        // Resource ID used to instantiate row layouts
        private final int mResId;

        /**
         * Sets up a new BadgesList Adapter to be used by the "BadgesListFragment" listview.
         *
         * @param context to add the Adapter
         * @param resource from which to take row layout
         */
        public BadgesAdapter(Context context, int resource) {
            super(context, resource);
            mResId = resource;
        }

        @Override
        public int getCount() {
            return BadgesHelpers.BADGES.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BadgesHolder holder;
            View view = convertView;

            // A row is inflated only when no recycled view is offered; the holder kept in the
            // view's tag spares the findViewById lookups on reuse.
            if(view == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                view = inflater.inflate(mResId, parent, false);

                holder = new BadgesHolder();
                holder.mIvIcon = (ImageView) view.findViewById(android.R.id.icon);
                holder.mTvText = (TextView) view.findViewById(android.R.id.text1);

                view.setTag(holder);
            } else {
                holder = (BadgesHolder) convertView.getTag();
            }

            int badgeId = BadgesHelpers.BADGES[position];
            boolean isCompleted = BadgesHelpers.isTaskCompleted(badgeId);

            int badgeTitle = BadgesHelpers.getBadgeTitleRes(badgeId);
            int badgeIcon = BadgesHelpers.getBadgeIconRes(badgeId);

            holder.mTvText.setText(badgeTitle);
            holder.mIvIcon.setImageResource(badgeIcon);

            // Every row is reset in full because a recycled row may still carry the look of a
            // badge in the other state: saturation 0 and alpha 0.4 when incomplete, full color and
            // alpha 1 when completed.
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(isCompleted ? 1F : 0);
            final ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            holder.mIvIcon.setColorFilter(filter);

            view.setAlpha(isCompleted ? 1F : 0.4F);

            return view;
        }

        // Holder
        private static class BadgesHolder {
            private ImageView mIvIcon;
            private TextView mTvText;
        }

    }
}
