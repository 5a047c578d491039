/*
 * Clips an image view to a rounded rectangle whose single radius comes from the corner_radius XML
 * attribute. The same path is rebuilt in both onDraw and dispatchDraw, and each clip is undone
 * with restoreToCount so it does not leak into drawing that happens after this view.
 */
package com.garlano.ituner.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.garlano.itunerlib.R;

/**
 * Image view holding one corner radius, used for a rounded-rectangle clip around onDraw and
 * dispatchDraw.
 */
public class RoundCornersImageView extends AppCompatImageView {

    /**
     * Radius in pixels, used for both the x and y radius of every corner.
     */
    private float mRadius;

    public RoundCornersImageView(Context context) {
        super(context);
        init(context, null);
    }

    public RoundCornersImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public RoundCornersImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Runs in a software layer, so the path clips below are applied on a software canvas.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        if (attrs != null) {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornersView);
            // The dimension is resolved to whole pixels; if it is absent the radius is 0, which
            // leaves the corners square.
            mRadius = array.getDimensionPixelSize(R.styleable.RoundedCornersView_corner_radius, 0);
            array.recycle();
        } else {
            // Views built in code start with a radius of 0 and have no way here to change it.
            mRadius = 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = canvas.save();
        Path path = new Path();
        // The rectangle is sized from the view's own width and height, while dispatchDraw sizes it
        // from the canvas.
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), mRadius, mRadius, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int count = canvas.save();
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), mRadius, mRadius, Path.Direction.CW);
        // REPLACE first discards whatever clip the canvas already held, then the next call
        // intersects with the same path, so the final clip is exactly the rounded rectangle.
        canvas.clipPath(path, Region.Op.REPLACE);
        canvas.clipPath(path);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }
}
