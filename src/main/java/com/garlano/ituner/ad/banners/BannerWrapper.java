package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * Shows one banner inside the container, trying the networks in mPriorities order and moving to
 * the next one on a load error. When every network fails the container stays empty until the next
 * onStart.
 */
public class BannerWrapper implements BannerListener {

    private static final String TAG = BannerWrapper.class.getSimpleName();

    private Activity mActivity;
    private ViewGroup mContainer;
    private String[] mPriorities;
    private BannerBase mBanner;

    private int mCurrentTypeIndex = 0;
    private boolean mIsRunning = false;

    private void destroyBanner() {
        if (mBanner != null) {
            View view = mBanner.getView();
            if (view != null && view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Clearing the listener in destroy drops callbacks from a torn-down banner.
            mBanner.destroy();
            mBanner = null;
        }
    }

    /**
     * Creates and loads the network at mCurrentTypeIndex. A network that fails synchronously calls
     * onLoadError from inside load(), which moves on to the next one.
     */
    private void load() {
        destroyBanner();
        if (!mIsRunning || mActivity == null || mContainer == null || mPriorities == null
                || mCurrentTypeIndex >= mPriorities.length) {
            return;
        }

        String engine = mPriorities[mCurrentTypeIndex];
        try {
            Log.e(TAG, String.format(Locale.US, "Loading banner for \"%s\"", engine));
            // The container fills the screen width and wraps the banner's height.
            mBanner = BannerBase.Factory.createInstance(engine, mActivity,
                    mActivity.getResources().getDisplayMetrics().widthPixels, mContainer.getHeight(), this);
            mBanner.load();
        } catch (Exception e) {
            Log.e(TAG, String.format(Locale.US, "Error when loading banner for \"%s\"", engine), e);
            onLoadError();
        }
    }

    public synchronized void onCreate() {
        mIsRunning = false;
    }

    public synchronized void onDestroy() {
        destroyBanner();
        mIsRunning = false;
    }

    @Override
    public synchronized void onLoadError() {
        if (mIsRunning) {
            mCurrentTypeIndex++;
            load();
        }
    }

    @Override
    public synchronized void onLoadSuccess() {
        View view = mBanner != null ? mBanner.getView() : null;
        if (mIsRunning && view != null && view.getParent() == null) {
            mContainer.addView(view);
        }
    }

    /**
     * Each started activity brings its own container, so the banner is loaded anew from the first
     * network.
     */
    public synchronized void onStart(Activity activity, ViewGroup container, String[] priorities) {
        destroyBanner();
        setup(activity, container, priorities);
        mIsRunning = true;
        mCurrentTypeIndex = 0;
        load();
    }

    public synchronized void onStop() {
        mIsRunning = false;
        destroyBanner();
    }

    public void setup(Activity activity, ViewGroup container, String[] priorities) {
        mActivity = activity;
        mContainer = container;
        mPriorities = priorities;
    }
}
