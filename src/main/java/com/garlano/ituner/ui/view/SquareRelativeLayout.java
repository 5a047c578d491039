/*
 * Sizes a rounded-corner relative layout so that one side is derived from the other by a ratio,
 * with dimension_to_use choosing which side is given and dimension_ratio the factor. onMeasure
 * reads the given side from its measure spec, scales it and passes an EXACTLY spec for the derived
 * side, leaving the given side's spec unchanged. When the ratio is below 1, the margins on the
 * given axis are also taken off before scaling.
 */
package com.garlano.ituner.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.garlano.itunerlib.R;

public class SquareRelativeLayout extends RoundedCornersRelative {

    public static final float DEFAULT_RATIO = 1.0f;
    public static final int DIMENSION_WIDTH = 0;
    public static final int DIMENSION_HEIGHT = 1;

    private int mDimensionToUse = DIMENSION_WIDTH;
    /**
     * Derived side divided by given side; 1.0 makes the layout square.
     */
    private float mRatio = DEFAULT_RATIO;

    public SquareRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SquareRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SquareView);
        mDimensionToUse = array.getInt(R.styleable.SquareView_dimension_to_use, DIMENSION_WIDTH);
        // A missing dimension_ratio gives 1.0.
        mRatio = array.getFloat(R.styleable.SquareView_dimension_ratio, DEFAULT_RATIO);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The layout params are cast to MarginLayoutParams, so the parent has to give margin-aware
        // params.
        ViewGroup.MarginLayoutParams params = ((MarginLayoutParams) getLayoutParams());
        if (mDimensionToUse == DIMENSION_HEIGHT) {
            int contentHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Height-driven case: with height 400, ratio 0.5 and top plus bottom margins of 32,
            // the factor 1/0.5 - 1 is 1, so the width is 0.5 * (400 - 32) = 184. With a ratio of 2
            // the factor is clamped to 0, giving 800.
            int heightMeasure = (int) (mRatio * (contentHeight - (Math.max(0, (1.0f / mRatio) - 1) * (params.topMargin + params.bottomMargin))));
            super.onMeasure(MeasureSpec.makeMeasureSpec(heightMeasure, MeasureSpec.EXACTLY), heightMeasureSpec);
        } else {
            int contentWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Width-driven case with left and right margins; same arithmetic, and the cast to int
            // drops any fraction, for example 184.8 becomes 184.
            int widthMeasure = (int) (mRatio * (contentWidth - (Math.max(0, (1.0f / mRatio) - 1) * (params.leftMargin + params.rightMargin))));
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(widthMeasure, MeasureSpec.EXACTLY));
        }
    }

    public void setDimensionToUse(int dimension) {
        this.mDimensionToUse = dimension;
    }

    /**
     * Used on the next measure pass; it is not checked here, and onMeasure divides by it.
     */
    public void setRatio(float ratio) {
        this.mRatio = ratio;
    }
}
