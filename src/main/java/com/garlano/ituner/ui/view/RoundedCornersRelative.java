/*
 * Clips a relative layout and its children to a rectangle whose four corners can each have their
 * own radius, read once from XML in init. A single corner_radius greater than zero overrides the
 * per-corner attributes. Corners are named by start and end, and dispatchDraw maps them to left
 * and right using the is_rtl resource boolean before it builds the clip path.
 */
package com.garlano.ituner.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.garlano.itunerlib.R;

public class RoundedCornersRelative extends RelativeLayout {

    /**
     * Radii in pixels, named by layout direction rather than by screen side.
     */
    private float mTopStartRadius, mTopEndRadius, mBottomStartRadius, mBottomEndRadius;

    public RoundedCornersRelative(Context context) {
        super(context);
        init(context, null);
    }

    public RoundedCornersRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundedCornersRelative(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // A software layer makes the path clip in dispatchDraw run on a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornersView);
            int cornerRadius = array.getDimensionPixelSize(R.styleable.RoundedCornersView_corner_radius, 0);
            // A positive corner_radius wins over every per-corner attribute; with corner_radius 12
            // and top_start_radius 30, all four corners get 12.
            if (cornerRadius > 0) {
                mTopStartRadius = cornerRadius;
                mTopEndRadius = cornerRadius;
                mBottomStartRadius = cornerRadius;
                mBottomEndRadius = cornerRadius;
            } else {
                // Each corner left unset defaults to 0, a square corner.
                mTopStartRadius = array.getDimensionPixelSize(R.styleable.RoundedCornersView_top_start_radius, 0);
                mTopEndRadius = array.getDimensionPixelSize(R.styleable.RoundedCornersView_top_end_radius, 0);
                mBottomStartRadius = array.getDimensionPixelSize(R.styleable.RoundedCornersView_bottom_start_radius, 0);
                mBottomEndRadius = array.getDimensionPixelSize(R.styleable.RoundedCornersView_bottom_end_radius, 0);
            }
            array.recycle();
        } else {
            mTopStartRadius = 0;
            mTopEndRadius = 0;
            mBottomStartRadius = 0;
            mBottomEndRadius = 0;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int count = canvas.save();
        float[] radii;
        // The direction comes from a resource boolean, not from the view's own layout direction.
        boolean isRtl = getResources().getBoolean(R.bool.is_rtl);
        if (isRtl) {
            // addRoundRect reads pairs of x and y radii in the order top-left, top-right,
            // bottom-right, bottom-left; in right-to-left the end corners are on the left, so
            // top-left takes mTopEndRadius and bottom-left takes mBottomEndRadius.
            radii = new float[]{
                    mTopEndRadius, mTopEndRadius,
                    mTopStartRadius, mTopStartRadius,
                    mBottomStartRadius, mBottomStartRadius,
                    mBottomEndRadius, mBottomEndRadius
            };
        } else {
            // Left-to-right puts start on the left: top-left is top-start and bottom-left is
            // bottom-start.
            radii = new float[]{
                    mTopStartRadius, mTopStartRadius,
                    mTopEndRadius, mTopEndRadius,
                    mBottomEndRadius, mBottomEndRadius,
                    mBottomStartRadius, mBottomStartRadius
            };
        }
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), radii, Path.Direction.CW);
        // REPLACE drops the clip already on the canvas, and the second call intersects with the
        // same path; restoreToCount removes both after the children are drawn.
        canvas.clipPath(path, Region.Op.REPLACE);
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }

}
