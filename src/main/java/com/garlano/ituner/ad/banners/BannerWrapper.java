package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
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

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts over from the first network of the current order.
     */
    private final Runnable mRestart = new Runnable() {
        @Override
        public void run() {
            synchronized (BannerWrapper.this) {
                if (mIsRunning) {
                    onStart(mActivity, mContainer, mPriorities);
                }
            }
        }
    };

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
        if (!mIsRunning || mActivity == null || mContainer == null || mPriorities == null) {
            return;
        }
        if (mCurrentTypeIndex >= mPriorities.length) {
            Log.e(TAG, "No banner from any network");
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
        mHandler.removeCallbacks(mRestart);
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
        mHandler.removeCallbacks(mRestart);
        destroyBanner();
        mIsRunning = false;
        setup(activity, container, priorities);
        mIsRunning = true;
        mCurrentTypeIndex = 0;
        load();
    }

    public synchronized void onStop() {
        mHandler.removeCallbacks(mRestart);
        mIsRunning = false;
        destroyBanner();
    }

    /**
     * The ad settings arrive on a network thread, possibly while a banner is already running with
     * the default order: a running wrapper then starts over with the new order on the main thread.
     */
    public synchronized void setup(Activity activity, ViewGroup container, String[] priorities) {
        mActivity = activity;
        mContainer = container;
        mPriorities = priorities;
        if (mIsRunning) {
            mHandler.post(mRestart);
        }
    }
}
