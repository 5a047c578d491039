/*
 * Applies the stored night-mode preference to AppCompat and animates a view's height open or
 * closed. applyNightMode maps the preference string to an AppCompatDelegate mode and refreshes the
 * current activity. expand and collapse toggle visibility around an animation built by
 * slideAnimator, which writes each animated integer into the view's layout height.
 */
package com.garlano.ituner.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.view.ViewGroup;

import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.PreferencesHelpers;

public class UIUtils {
    /**
     * Convenience value for changing view height to wrap_content
     */
    public static final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Convenience value for changing view height to match_parent
     */
    public static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;

    /**
     * Convenience value for changing view height to a specific measured value
     */
    public static final int MEASURED_HEIGHT = 0;


    /**
     * These strings must match the values stored under pref_key_night_mode; an unset preference
     * falls back to NIGHT_MODE_YES.
     */
    private final static String NIGHT_MODE_YES = "yes";
    private final static String NIGHT_MODE_NO = "no";
    private final static String NIGHT_MODE_AUTO = "auto";



    public static void applyNightMode(Context context) {
        // A stored value that matches none of the cases leaves the default night mode unchanged.
        switch (PreferencesHelpers.getStringSetting(context, R.string.pref_key_night_mode, NIGHT_MODE_YES)) {
            case NIGHT_MODE_YES : {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            }
            case NIGHT_MODE_NO : {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
            }
            case NIGHT_MODE_AUTO : {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO);
                break;
            }
        }
        // Update existing views
        if (context instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) context;
            // Contexts that are not an AppCompatActivity only get the new default, with no refresh
            // of their current views here.
            activity.getDelegate().applyDayNight();
        }
    }

    public static void collapse(final View v) {
        // A view that is already GONE is left alone, so repeated calls do not restart the
        // animation.
        if(v.getVisibility() != View.GONE){
            // The animation runs from the current pixel height down to 0, and the layout height
            // stays 0 afterwards; a later expand starts from 0 anyway.
            ValueAnimator va = slideAnimator(v, v.getHeight(), 0);
            va.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Height=0, but it set visibility to GONE
                    v.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            va.start();
        }
    }

    public static void expand(final View v, int finalHeight) {
        // Any state other than VISIBLE, including INVISIBLE, triggers the expand; a view that is
        // already visible is left as is.
        if(v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
            ValueAnimator va = null;
            // WRAP_CONTENT and MATCH_PARENT are the negative LayoutParams constants. Any value
            // other than these and MEASURED_HEIGHT, including a positive pixel height, takes the
            // default branch and ends at WRAP_CONTENT.
            switch (finalHeight) {
                case WRAP_CONTENT: {
                    va = slideAnimator(v, 0, WRAP_CONTENT);
                    break;
                }
                case MATCH_PARENT: {
                    va = slideAnimator(v, 0, MATCH_PARENT);
                    break;
                }
                case MEASURED_HEIGHT: {
                    // Measuring with UNSPECIFIED specs asks the view for its natural height
                    // without parent limits. For example, a measured 240 px animates the height
                    // from 0 to 240 and leaves it fixed at 240 rather than wrap_content.
                    v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    finalHeight = v.getMeasuredHeight();
                    va = slideAnimator(v, 0, finalHeight);
                    break;
                }
                default: {
                    va = slideAnimator(v, 0, WRAP_CONTENT);
                    break;
                }
            }
            if(va != null) {
                va.start();
            }
        }
    }

    private static ValueAnimator slideAnimator(final View v, int start, int end) {

        // ofInt interpolates integers from start to end over the animator's default duration.
        ValueAnimator animator = ValueAnimator.ofInt(start, end);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                //Update Height
                int value = (Integer) valueAnimator.getAnimatedValue();

                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                // Reassigning the params through setLayoutParams requests a relayout; changing the
                // height field alone would not.
                layoutParams.height = value;
                v.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }
}
