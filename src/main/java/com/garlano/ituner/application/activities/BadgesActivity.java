/*
 * Hosts the badge list and a header that summarises task progress; tapping a badge stacks its
 * detail view on top. onCreate builds the header through setupViews and adds the list fragment
 * only on a fresh start. setupViews counts completed tasks against the BadgesHelpers.BADGES array
 * and animates a progress bar toward the completed percentage.
 */
package com.garlano.ituner.application.activities;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlano.ituner.application.fragments.badges.BadgesDetailFragment;
import com.garlano.ituner.application.fragments.badges.BadgesListFragment;
import com.garlano.ituner.utils.BadgesHelpers;
import com.garlano.itunerlib.R;

public class BadgesActivity extends AppCompatActivity implements BadgesListFragment.OnBadgeClickListener {

    @Override
    public void OnBadgeClickListener(int badgeId) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The back-stack entry lets Back remove the detail and reveal the list again. Because the
        // detail is added rather than replaced, the list stays underneath it.
        transaction.addToBackStack("BADGE_DETAIL");
        // The detail slides in on enter with no exit animation; popping it uses the other two
        // animations.
        transaction.setCustomAnimations(
                R.anim.slide_in_left, 0,
                R.anim.slide_in_right, R.anim.slide_out_left);

        transaction.add(R.id.container, BadgesDetailFragment.newInstance(badgeId));
        transaction.commit();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_badges);

        setupViews();

        // After recreation the fragment manager restores the list itself, so adding it again here
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container
                            , BadgesListFragment.newInstance())
                    .commit();
        }
    }

    private static final int MAX_PROGRESS = 100;

    public void setupViews() {

        final int completeBadgesCount = BadgesHelpers.getCompleteTasksCount();
        final int allBadgesCount = BadgesHelpers.BADGES.length;

        final TextView tvTasksLeft = findViewById(R.id.tv_tasks_left);
        if (tvTasksLeft != null) {

            // The remaining count picks the message: 0 gives "all completed", 1 gives the singular
            // text, and anything else is formatted in. For example, 10 badges with 7 complete
            // shows 3.
            final int remaining = allBadgesCount - completeBadgesCount;
            if (remaining == 0) {
                tvTasksLeft.setText(R.string.TRANS_TASKS_ALL_COMPLETED);
            } else if (remaining == 1) {
                tvTasksLeft.setText(R.string.TRANS_TASKS_MISSING_ONE);
            } else {
                tvTasksLeft.setText(getString(R.string.TRANS_TASKS_MISSING, remaining));
            }
        }

        final ProgressBar pbTasksLeft = findViewById(R.id.pb_tasks_left);
        if (pbTasksLeft != null) {

            pbTasksLeft.setMax(MAX_PROGRESS);
            // The count is divided as a float before scaling. For example, 7 / 10f = 0.7, which
            // gives 70; integer division would give 0.
            final int percentage = (int) (MAX_PROGRESS * (completeBadgesCount / (float) allBadgesCount));

            // The bar animates up from 0 to the percentage. When the percentage is 0 it runs from
            // 100 down to 0 instead, so the bar still visibly moves. It waits 500 ms, then runs
            // for 1000 ms with deceleration.
            final ValueAnimator anim = ValueAnimator.ofInt(percentage != 0?0:MAX_PROGRESS, percentage);
            anim.setInterpolator(new DecelerateInterpolator());
            anim.setDuration(1000L);
            anim.setStartDelay(500L);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    pbTasksLeft.setProgress((Integer) animation.getAnimatedValue());
                }
            });
            anim.start();
        }
    }
}
