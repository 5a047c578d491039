/*
 * Shows one badge on its own screen. The badge id travels in the fragment arguments from
 * newInstance, and onCreateView resolves the icon and description resources through BadgesHelpers.
 * On every start, a badge whose task is not completed fades toward a faint grayscale image while
 * its padlock fades in. The back button pops the fragment back stack, and each start reports a
 * badge-detail view to analytics.
 */
package com.garlano.ituner.application.fragments.badges;

import android.animation.ValueAnimator;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.itunerlib.R;

public class BadgesDetailFragment extends Fragment implements View.OnClickListener {

    // Arguments
    private static final String ARGS_BADGE = "ARGS_BADGE";

    // Views
    private ImageButton mIbBack;
    private ImageView mIvBadgeIcon;
    private ImageView mIvBadgePadlock;
    private TextView mTvBadgeDesc;

    /**
     * Retrieves the badge passed in the arguments
     * @return badge id, or -1 if there are no arguments
     */
    private int getBadge() {
        return getArguments() != null ? getArguments().getInt(ARGS_BADGE) : -1;
    }

    /**
     * Creates a new instance of this fragment
     * @param badge passed badge
     * @return a new instance of this fragment
     */
    public static BadgesDetailFragment newInstance(int badge) {
        Bundle args = new Bundle();
        args.putInt(ARGS_BADGE, badge);
        BadgesDetailFragment fragment = new BadgesDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ib_back) {
            // Popping the back stack undoes the last recorded fragment transaction, so back only
            // leaves this screen when it was added with addToBackStack.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_badges_detail, container, false);

        int badgeId = getBadge();
        int badgeIcon = BadgesHelpers.getBadgeIconRes(badgeId);
        int badgeDesc = BadgesHelpers.getBadgeDescRes(badgeId);

        mIvBadgePadlock = (ImageView) view.findViewById(R.id.iv_badge_padlock);
        mIvBadgeIcon = (ImageView) view.findViewById(R.id.iv_badge_icon);
        mIvBadgeIcon.setImageResource(badgeIcon);

        mTvBadgeDesc = (TextView) view.findViewById(R.id.tv_badge_desc);
        mTvBadgeDesc.setText(badgeDesc);

        mIbBack = (ImageButton) view.findViewById(R.id.ib_back);
        mIbBack.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // One matrix is shared by every frame of this run; setSaturation overwrites it each time,
        // so no earlier frame's value carries into the next.
        final ColorMatrix matrix = new ColorMatrix();
        if(!BadgesHelpers.isTaskCompleted(getBadge())) {
            // Runs only for badges not yet earned, and again on each start. After a half-second
            // delay and over one decelerating second, the icon alpha goes from 1 to 0.2 and its
            // saturation from 1 to 0, while the padlock alpha rises from 0 to 1.
            ValueAnimator fadeAnim = ValueAnimator.ofFloat(1f, 0.2f);
            fadeAnim.setInterpolator(new DecelerateInterpolator());
            fadeAnim.setDuration(1000);
            fadeAnim.setStartDelay(500);
            fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation){
                    // The fraction is already interpolated, so saturation and padlock follow the
                    // same curve as the alpha: at fraction 0.5 the icon has saturation 0.5 and
                    // alpha 1 - 0.8 * 0.5 = 0.6, and the padlock alpha is 0.5.
                    float invAnimatedFraction = 1f - animation.getAnimatedFraction();
                    float animatedValue = (float) animation.getAnimatedValue();

                    matrix.setSaturation(invAnimatedFraction);
                    mIvBadgeIcon.setColorFilter(new ColorMatrixColorFilter(matrix));
                    mIvBadgeIcon.setAlpha(animatedValue);

                    mIvBadgePadlock.setAlpha(animation.getAnimatedFraction());
                }
            });
            fadeAnim.start();
        }

        AnalyticsManager.getInstance().reportEvent("ACHIEVEMENTS", "SAW_BADGES_DETAIL", "", 0L);
    }
}
