package com.google.admob.mobfox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.google.android.gms.ads.formats.NativeAd;

/**
 * A MobFox image asset handed to AdMob as a native ad image: the bitmap as a drawable of the
 * asset's size. It has no URI, because the image is already loaded.
 */
public class MobfoxNativeMappedImage extends NativeAd.Image {

    private final Drawable mDrawable;

    public MobfoxNativeMappedImage(Context context, int width, int height, Bitmap image) {
        mDrawable = new BitmapDrawable(context.getResources(), image);
        mDrawable.setBounds(0, 0, width, height);
    }

    @Override
    public Drawable getDrawable() {
        return mDrawable;
    }

    @Override
    public Uri getUri() {
        return null;
    }
}
