/*
 * Makes a rounded-corner image view square by passing one of its two measure specs to the
 * superclass for both dimensions. The dimension_to_use XML attribute, or setDimensionToUse, picks
 * whether the width or the height spec is used.
 */
package com.garlano.ituner.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.garlano.itunerlib.R;

public class SquareImageView extends RoundCornersImageView {

    public static final int DIMENSION_WIDTH = 0;
    public static final int DIMENSION_HEIGHT = 1;

    /**
     * Width drives the size by default, including for views made with the one-argument
     * constructor, which does not call init.
     */
    private int mDimensionToUse = DIMENSION_WIDTH;

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * This init is separate from the superclass's private init, which has already read the corner
     * radius.
     */
    private void init(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.SquareView);
        mDimensionToUse = array.getInt(R.styleable.SquareView_dimension_to_use, DIMENSION_WIDTH);
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Passing the same spec twice makes the superclass measure against equal constraints; with
        // the height spec at exactly 200 px, the width is also given exactly 200 px.
        if (mDimensionToUse == DIMENSION_HEIGHT) {
            super.onMeasure(heightMeasureSpec, heightMeasureSpec);
        } else {
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }

    /**
     * The value is read only in onMeasure, so it applies from the next measure pass.
     */
    public void setDimensionToUse(int dimension) {
        this.mDimensionToUse = dimension;
    }
}
