package com.garlano.ituner.ad.tv;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * Base for one network's TV ad. Subclasses report load and dismiss outcomes through mListener,
 * which TVAdsWrapper sets and clears.
 */
public abstract class TVAdBase {
    /**
     * Held weakly so an ad does not keep its Context alive. Callers must expect get() to return
     * null.
     */
    protected final WeakReference<Context> mContext;

    protected TVAdListener mListener;

    protected TVAdBase(Context context) {
        mContext = new WeakReference<>(context);
    }

    public static class Factory {
        public static TVAdBase createInstance(Context context, String provider) throws IllegalArgumentException {
            return null;
        }
    }

    /**
     * Loads the ad
     */
    public abstract void load();

    /**
     * Shows the loaded ad
     *
     * @param placement placement to show the ad in
     */
    public abstract void show(String placement);

    /**
     * Destroys all resources from current ad
     */
    public abstract void destroy();

    /**
     * Attaches a listener to this ad
     *
     * @param listener listener to attach to ad
     */
    public void setListener(TVAdListener listener) {
        this.mListener = listener;
    }
}
