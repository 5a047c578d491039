/*
 * Loads images with Picasso, scaled to the screen size, into the leanback BackgroundManager of one
 * activity. The constructor reads the display metrics once. onCreate attaches the
 * BackgroundManager to the activity window with a default theme drawable. The updateBackground
 * variants then load into one shared Target, which applies a bitmap or the error drawable only
 * while the manager is attached. onStop releases the manager, and no update runs unless the app
 * reports it is on Android TV.
 */
package com.garlano.ituner.tv.managers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.support.v17.leanback.app.BackgroundManager;
import android.util.DisplayMetrics;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.utils.picasso.transformations.BlurTransformation;
import com.garlano.itunerlib.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoBackgroundManager {
    private final static int DEFAULT_RES_ID = R.drawable.tv_bg;

    private BackgroundManager mBackgroundManager;
    /**
     * One long-lived target is reused for every load. Picasso holds targets weakly, so keeping it
     * in a field stops pending loads from being dropped, and a new load into the same target
     * replaces an older one.
     */
    private final PicassoBackgroundManagerTarget mBackgroundTarget = new PicassoBackgroundManagerTarget();
    /**
     * Filled in by the constructor; every load is resized and center-cropped to these pixel
     * dimensions.
     */
    private final DisplayMetrics mMetrics = new DisplayMetrics();

    public PicassoBackgroundManager(final Activity activity) {
        activity.getWindowManager().getDefaultDisplay().getMetrics(mMetrics);
    }

    public void onStart(final Activity activity) {

    }

    /**
     * Releases the background target.
     */
    public void onStop(final Activity activity) {
        if(mBackgroundTarget != null) {
            mBackgroundTarget.release();
        }
    }

    public void onDestroy(final Activity activity) {
    }

    /**
     * Called on activity onCreate().
     */
    public void onCreate(final Activity activity) {
        // Must run before any update, because the target ignores results until this manager is set
        // and attached.
        mBackgroundManager = BackgroundManager.getInstance(activity);
        mBackgroundManager.setThemeDrawableResourceId(DEFAULT_RES_ID);
        mBackgroundManager.attach(activity.getWindow());
    }

    public void updateBackground(final Activity activity, final int drawableId) {
        // A failed resource load falls back to the default background drawable.
        if (!MyApplication.getInstance().isAndroidTV()) return;
        Picasso.with(activity)
                .load(drawableId)
                .resize(mMetrics.widthPixels, mMetrics.heightPixels)
                .centerCrop()
                .error(DEFAULT_RES_ID)
                .into(mBackgroundTarget);
    }

    public void updateBackground(final Activity activity, final String url) {
        if(!MyApplication.getInstance().isAndroidTV()) return;
        // A null or empty URL is ignored and the current background stays as it is.
        if(url == null || url.isEmpty()) return;

        Picasso.with(activity)
                .load(url)
                .resize(mMetrics.widthPixels, mMetrics.heightPixels)
                .centerCrop()
                .error(DEFAULT_RES_ID)
                .into(mBackgroundTarget);
    }

    public void updateBackgroundWithBlur(final Activity activity, final String url, boolean isDarkTheme) {
        if(!MyApplication.getInstance().isAndroidTV()) return;
        if(url == null || url.isEmpty()) return;

        // The blur is applied after the resize to screen size, with radius 20 and the theme flag
        // passed to BlurTransformation.
        Picasso.with(activity)
                .load(url)
                .resize(mMetrics.widthPixels, mMetrics.heightPixels)
                .centerCrop()
                .transform(new BlurTransformation(mMetrics.widthPixels, mMetrics.heightPixels, 20, isDarkTheme))
                .error(DEFAULT_RES_ID)
                .into(mBackgroundTarget);
    }

    public class PicassoBackgroundManagerTarget implements Target {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
            // Results that arrive before onCreate or after the manager is detached are discarded.
            if (mBackgroundManager != null && mBackgroundManager.isAttached()) {
                mBackgroundManager.setBitmap(bitmap);
            }
        }

        @Override
        public void onBitmapFailed(final Drawable errorDrawable) {
            if (mBackgroundManager != null && mBackgroundManager.isAttached()) {
                mBackgroundManager.setDrawable(errorDrawable);
            }
        }

        @Override
        public void onPrepareLoad(final Drawable placeHolderDrawable) {

        }

        @Override
        public int hashCode() {
            // The hash comes from the BackgroundManager, so it needs onCreate to have run first.
            return mBackgroundManager.hashCode();
        }

        public void release() {
            mBackgroundManager.release();
        }
    }
}
