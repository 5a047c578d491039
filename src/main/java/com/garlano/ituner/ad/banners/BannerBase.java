/*
 * Common base for network-specific banners. It holds the network type, host activity, pixel size
 * and the listener that learns of load results, and defines the view, load and key-reading hooks.
 * The nested Factory maps a network type string to a concrete banner. destroy clears the listener
 * so results arriving after teardown go nowhere.
 */
package com.garlano.ituner.ad.banners;

import android.app.Activity;
import android.view.View;

import com.garlano.ituner.ad.AdManager;
import com.garlano.itunerlib.R;

public abstract class BannerBase {

    protected final String mType;

    protected final Activity mActivity;

    /**
     * Sizes are in pixels; AdMobBanner converts the width to dp when choosing an ad size.
     */
    protected final int mWidth;
    protected final int mHeight;

    protected BannerListener mManagerListener;

    protected BannerBase(String type, Activity activity, int width, int height, BannerListener managerListener) {
        mType = type;
        mActivity = activity;

        mWidth = width;
        mHeight = height;

        mManagerListener = managerListener;
    }

    /**
     * Subclasses call this first and then free their views. They check the listener for null
     * before each callback.
     */
    public void destroy() {
        mManagerListener = null;
    }

    public String getType() {
        return mType;
    }

    public abstract View getView();

    public abstract void load();

    public abstract void loadKeys();

    public static class Factory {

        /**
         * Matching is exact on the network constants, and the AdMob types differ only in the
         * resource id of their key. Any other string throws IllegalArgumentException, and a null
         * type throws NullPointerException from equals.
         */
        public static BannerBase createInstance(String type, Activity activity, int width, int height, BannerListener managerListener)
                throws IllegalArgumentException {
            BannerBase toReturn;

            if (type.equals(AdManager.NETWORK_FACEBOOK)) {
                toReturn = new FacebookBanner(activity, width, height, managerListener);
            } else if (type.equals(AdManager.NETWORK_MOPUB)) {
                toReturn = new MopubBanner(activity, width, height, managerListener);
            } else if (type.equals(AdManager.NETWORK_AMAZON)) {
                toReturn = new AmazonBanner(activity, width, height, managerListener);
            } else if (type.equals(AdManager.NETWORK_ADMOB_1)) {
                toReturn = new AdMobBanner(type, activity, width, height, managerListener, R.string.manifest_key_pub_admob_banner_1);
            } else if (type.equals(AdManager.NETWORK_ADMOB_2)) {
                toReturn = new AdMobBanner(type, activity, width, height, managerListener, R.string.manifest_key_pub_admob_banner_2);
            } else if (type.equals(AdManager.NETWORK_ADMOB_3)) {
                toReturn = new AdMobBanner(type, activity, width, height, managerListener, R.string.manifest_key_pub_admob_banner_3);
            } else if (type.equals(AdManager.NETWORK_ADMOB_4)) {
                toReturn = new AdMobBanner(type, activity, width, height, managerListener, R.string.manifest_key_pub_admob_banner_4);
            } else if (type.equals(AdManager.NETWORK_ADMOB_5)) {
                toReturn = new AdMobBanner(type, activity, width, height, managerListener, R.string.manifest_key_pub_admob_banner_5);
            } else if (type.equals(AdManager.NETWORK_ADMOB_CROSS_SELLING)) {
                toReturn = new AdMobBanner(type, activity, width, height, managerListener, R.string.manifest_key_pub_admob_cross_selling_banner);
            } else {
                throw new IllegalArgumentException();
            }

            return toReturn;
        }

    }
}
