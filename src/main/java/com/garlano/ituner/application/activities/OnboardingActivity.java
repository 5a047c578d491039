/*
 * Runs a five-page swipeable onboarding flow (intro, radios, podcasts, login, end) above a small
 * player strip. Page selection drives the Prev button's visibility and the analytics reports.
 * Reaching the end page marks onboarding as finished and closes the activity, so the end page only
 * ever appears mid-swipe. The player strip mirrors the running MediaService and is redrawn in
 * onStart and on player broadcasts, which are received only between onStart and onStop. Prev and
 * back step one page left; when the activity is started with EXTRA_FROM_PREFERENCES set, they
 * close it from the intro page instead.
 */
package com.garlano.ituner.application.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.application.fragments.onboarding.OnboardingEndFragment;
import com.garlano.ituner.application.fragments.onboarding.OnboardingIntroFragment;
import com.garlano.ituner.application.fragments.onboarding.OnboardingLoginFragment;
import com.garlano.ituner.application.fragments.onboarding.OnboardingRadiosFragment;
import com.garlano.ituner.location.MytunerLocationManager;
import com.garlano.ituner.media.service.MediaService;
import com.garlano.ituner.media.service.MediaServiceCommandHelper;
import com.garlano.ituner.preference.Preferences;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.db.objects.Playable;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;
import com.viewpagerindicator.CirclePageIndicator;

public class OnboardingActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Boolean intent extra; when true, Prev is visible on the intro page, and Prev or back on that
     * page finishes the activity.
     */
    public static final String EXTRA_FROM_PREFERENCES = "EXTRA_FROM_PREFERENCES";

    /**
     * Root content view of the activity, faded out during the last swipe.
     */
    private View mContentView;
    private ViewPager mViewPager;
    private Button mBtnPrev;
    private Button mBtnNext;
    private ImageButton mIbPlay;
    private ImageView mIvPlayWrapper;
    private View mPlayerContainer;
    private TextView mTvPlayerTitle;
    private TextView mTvPlayerSubtitle;

    /**
     * These positions must match the getItem switch and getCount().
     */
    private static final int POS_INTRO = 0;
    private static final int POS_RADIOS = 1;
    private static final int POS_PODCASTS = 2;
    private static final int POS_LOGIN = 3;
    private static final int POS_END = 4;

    /**
     * Builds one fragment per page; the radios and podcasts pages use the same fragment class with
     * a different type argument.
     */
    private static class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must equal POS_END + 1; the Next button derives its last position from this count.
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment f;
            switch (position) {
                case POS_INTRO:
                    f = OnboardingIntroFragment.newInstance();
                    break;
                case POS_RADIOS:
                    f = OnboardingRadiosFragment.newInstance(OnboardingRadiosFragment.TYPE_RADIOS);
                    break;
                case POS_PODCASTS:
                    f = OnboardingRadiosFragment.newInstance(OnboardingRadiosFragment.TYPE_PODCASTS);
                    break;
                case POS_LOGIN:
                    f = OnboardingLoginFragment.newInstance();
                    break;
                case POS_END:
                    f = OnboardingEndFragment.newInstance();
                    break;
                default:
                    // Any position outside 0..4 fails fast rather than returning a null fragment.
                    throw new RuntimeException("Unrecognized position!");
            }
            return f;
        }
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // While swiping from login toward the end page, the whole content fades out. For
            // example, at offset 0.25 the alpha is 0.75. The end page is therefore seen only while
            // fading.
            if (mContentView != null && position == POS_LOGIN) {
                mContentView.setAlpha(1f - positionOffset);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Prev is hidden only on the intro page of a normal launch. For example, position 0
            // without the extra gives INVISIBLE, and position 0 with it gives VISIBLE.
            mBtnPrev.setVisibility(position == POS_INTRO && !launchedFromPreferences() ? View.INVISIBLE : View.VISIBLE);
            switch (position) {
                case POS_RADIOS:
                    AnalyticsManager.getInstance().reportEvent("ONBOARDING", "SAW_RADIOS_PAGE", "", 0);
                    AnalyticsManager.getInstance().reportScreenView("ONBOARDING_RADIOS");
                    break;
                case POS_PODCASTS:
                    AnalyticsManager.getInstance().reportEvent("ONBOARDING", "SAW_PODCASTS_PAGE", "", 0);
                    AnalyticsManager.getInstance().reportScreenView("ONBOARDING_PODCASTS");
                    break;
                case POS_LOGIN:
                    AnalyticsManager.getInstance().reportEvent("ONBOARDING", "SAW_LOGIN_PAGE", "", 0);
                    AnalyticsManager.getInstance().reportScreenView("ONBOARDING_LOGIN");
                    break;
                case POS_END:
                    AnalyticsManager.getInstance().reportEvent("ONBOARDING", "COMPLETED_ONBOARDING", "", 0);
                    // The finished flag is written before finish(), so selecting the end page by
                    // swipe or by Next completes onboarding.
                    Preferences.setBooleanSetting(R.string.pref_key_finished_onboarding, true);
                    finish();
                    break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * False when there is no intent or the extra is absent.
     */
    private boolean launchedFromPreferences() {
        return getIntent() != null && getIntent().getBooleanExtra(EXTRA_FROM_PREFERENCES, false);
    }

    private void setupPlayerControls() {
        // The static service reference may be null when the service is not running; null is
        // treated as nothing playing, which hides the strip.
        MediaService s = MediaService.sService;
        Playable currentPlayable = s != null ? s.getCurrentPlayable() : null;

        // The play wrapper spins only while the service is loading.
        if (s != null && s.isLoading()) {
            Animation a = AnimationUtils.loadAnimation(this, R.anim.infinite_rotation);
            mIvPlayWrapper.startAnimation(a);
        } else {
            mIvPlayWrapper.clearAnimation();
        }
        // The pause icon shows while playing or loading, so the button reads as "stop" during
        // buffering too.
        if (s != null && (s.isPlaying() || s.isLoading())) {
            mIbPlay.setImageResource(R.drawable.mytuner_vec_pause);
        } else {
            mIbPlay.setImageResource(R.drawable.mytuner_vec_play);
        }
        mPlayerContainer.setVisibility(( currentPlayable != null ? View.VISIBLE : View.GONE ));
        mTvPlayerTitle.setText(( currentPlayable != null ? currentPlayable.getTitle(this) : "" ));
        mTvPlayerSubtitle.setText(( currentPlayable != null ? currentPlayable.getSubTitle(this) : "" ));
    }

    @Override
    public void onBackPressed() {
        // On the intro page of a normal launch neither branch runs, so back leaves the activity
        // open.
        if (launchedFromPreferences() && mViewPager.getCurrentItem() == POS_INTRO) {
            finish();
        } else if (mViewPager.getCurrentItem() > POS_INTRO) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem()-1);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_prev) {
            int currentPosition = mViewPager.getCurrentItem();
            if (launchedFromPreferences() && currentPosition == POS_INTRO) {
                finish();
            } else if (currentPosition > POS_INTRO) {
                mViewPager.setCurrentItem(currentPosition - 1);
            }
        } else if (id == R.id.btn_next) {
            int currentPosition = mViewPager.getCurrentItem();
            // Clamps to the last page. For example, from login (3) Next selects 4, the end page,
            // whose selection finishes the activity.
            int maxPosition = mViewPager.getAdapter().getCount() - 1;
            mViewPager.setCurrentItem( currentPosition < maxPosition ? currentPosition+1 : maxPosition );
        } else if (id == R.id.ib_icon_play) {
            // Only sends the command; the resulting state change comes back as a broadcast that
            // redraws the strip.
            MediaServiceCommandHelper.issuePlayStopCommand(this, "ONBOARDING_PLAYER");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        mContentView = findViewById(android.R.id.content);
        mViewPager = findViewById(R.id.pager);
        CirclePageIndicator pageIndicator = findViewById(R.id.page_indicator);
        if (mViewPager != null) {
            // A limit of 5 covers all other pages, so no page fragment is torn down while swiping.
            mViewPager.setOffscreenPageLimit(5);
            mViewPager.setAdapter(new PagerAdapter(getSupportFragmentManager()));
            mViewPager.addOnPageChangeListener(mOnPageChangeListener);
            if (pageIndicator != null) {
                pageIndicator.setViewPager(mViewPager);
            }
        }

        mBtnPrev = findViewById(R.id.btn_prev);
        // Set here because the page listener runs only on page changes and never for the initial
        // page; this matches its rule for position 0.
        mBtnPrev.setVisibility(launchedFromPreferences() ? View.VISIBLE : View.INVISIBLE);
        mBtnPrev.setOnClickListener(this);
        mBtnNext = findViewById(R.id.btn_next);
        mBtnNext.setOnClickListener(this);

        mPlayerContainer = findViewById(R.id.player_controls);
        mTvPlayerTitle = findViewById(R.id.tv_sp_title);
        mTvPlayerSubtitle = findViewById(R.id.tv_sp_subtitle);
        mIvPlayWrapper = findViewById(R.id.ib_sp_play_wrapper);
        mIbPlay = findViewById(R.id.ib_icon_play);
        mIbPlay.setOnClickListener(this);

        Preferences.recalcDefaultCountryCode();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MytunerLocationManager.onRequestPermissionsResult(this, requestCode, permissions, grantResults, false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Redraws before registering so changes made while the activity was stopped are shown at
        // once.
        setupPlayerControls();
        // Registered here and removed in onStop; the two calls must stay paired.
        EventsHelper.registerReceiver(this, mEventReceiver,
                "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED",
                "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED");
        // Reported on every start, including a return from the background.
        AnalyticsManager.getInstance().reportEvent("ONBOARDING", "STARTED_ONBOARDING", "", 0);
        AnalyticsManager.getInstance().reportScreenView("ONBOARDING_START");
        MytunerLocationManager.triggerLocationUpdate(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventsHelper.unregisterReceiver(this, mEventReceiver);
    }

    /**
     * Both player events lead to a full redraw of the strip through setupPlayerControls.
     */
    private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent != null ? intent.getAction() : null;
            if (intent == null) return;

            switch (action) {
                case "com.garlano.mytuner.events.PLAYER_PLAYABLE_CHANGED":
                case "com.garlano.mytuner.events.PLAYER_PLAYSTATE_CHANGED": {
                    setupPlayerControls();
                    break;
                }
            }
        }
    };

}
