/*
 * Picasso transformation that blurs an image, shrinks it to a quarter of the requested size and
 * can darken it. Each stage recycles the bitmap it used up, so only the final result stays alive.
 */
package com.garlano.ituner.utils.picasso.transformations;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;

import com.garlano.ituner.utils.ImageHelpers;
import com.squareup.picasso.Transformation;

import java.util.Locale;

public class BlurTransformation implements Transformation {

    private final int mWidth;
    private final int mHeight;
    private final int mRadius;
    private final boolean mDimImage;

    public BlurTransformation(int width, int height, int blurRadius) {
        this(width, height, blurRadius, false);
    }

    public BlurTransformation(int width, int height, int blurRadius, boolean dimImage)  {
        mWidth = width;
        mHeight = height;
        mRadius = blurRadius;
        mDimImage = dimImage;
    }

    /**
     * The key includes every constructor parameter, so Picasso caches a separate result for each
     * size, radius and dim setting.
     */
    @Override
    public String key () {
        return String.format(Locale.US, "BlurTransformation: %d %d %d %b", mWidth, mHeight, mRadius, mDimImage);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap blurred = ImageHelpers.fastblur(source, 0.5f, mRadius, true);
        if (!source.isRecycled()) source.recycle();
        // A zero dimension falls back to a fixed size: mWidth 800 gives 200, mWidth 0 gives 200,
        // and mHeight 0 gives 355.
        int newWidth = mWidth != 0 ? mWidth / 4 : 200;
        int newHeight = mHeight != 0 ? mHeight / 4 : 355;
        // extractThumbnail center-crops to the target size, and OPTIONS_RECYCLE_INPUT may already
        // have recycled blurred, which is why the next line checks first.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(blurred, newWidth, newHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        if (!blurred.isRecycled()) blurred.recycle();
        if (mDimImage) {
            Bitmap darkened = ImageHelpers.darkenBitmap(thumb, true);
            if (!thumb.isRecycled()) blurred.recycle();
            return darkened;
        } else {
            return thumb;
        }
    }

}
