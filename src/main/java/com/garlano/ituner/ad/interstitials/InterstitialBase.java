/*
 * Sets the shared contract for interstitials from several ad networks. Each subclass reads its
 * key, requests an ad, shows it and releases it, reporting results through one manager listener.
 * The base holds the hosting activity, the network type string and an origin tag that callers set
 * to record what triggered the ad. The nested factory maps a network type string to the matching
 * subclass and gives each AdMob variant its own manifest key resource.
 */
package com.garlano.ituner.ad.interstitials;

import android.app.Activity;

import com.garlano.itunerlib.R;

public abstract class InterstitialBase {

    protected final Activity mActivity;
    protected final String mType;
    /**
     * Set by the manager; subclasses null-check it before each callback, so events that occur
     * before it is set are lost.
     */
    protected InterstitialListener mManagerListener;
    /**
     * Stays None until a caller tags the ad; this class only stores and returns the value.
     */
    protected Origin mOrigin = Origin.None;

    protected InterstitialBase(String type, Activity activity) {
        mType = type;
        mActivity = activity;
    }

    public abstract void destroy();

    public abstract void load();

    public abstract void loadKeys();

    public void setManagerListener(InterstitialListener managerListener) {
        mManagerListener = managerListener;
    }

    public abstract boolean show();

    public Origin getOrigin() {
        return mOrigin;
    }

    public void setOrigin(Origin origin) {
        mOrigin = origin;
    }

    public String getType() {
        return mType;
    }

    /**
     * Tag for what triggered an ad; the code here never interprets the values.
     */
    public enum Origin {
        None,
        Zapping,
        Timer
    }

    public static class Factory {

        /**
         * Matching is exact and case-sensitive: "admob_2" yields an AdMob instance whose type is
         * "admob_2" and which reads the second AdMob interstitial key, while "AdMob" throws.
         */
        public static InterstitialBase createInstance(String networkType, Activity activity) throws IllegalArgumentException {
            if (networkType.equals("facebook")) {
                return new FacebookInterstitial(activity);
            } else if(networkType.equals("mopub")) {
                return new MopubInterstitial(activity);
            } else if(networkType.equals("amazon")) {
                return new AmazonInterstitial(activity);
            } else if(networkType.equals("admob")) {
                return new AdMobInterstitial(activity, networkType, R.string.manifest_key_pub_admob_interstitial_1);
            } else if(networkType.equals("admob_2")) {
                return new AdMobInterstitial(activity, networkType, R.string.manifest_key_pub_admob_interstitial_2);
            } else if(networkType.equals("admob_3")) {
                return new AdMobInterstitial(activity, networkType, R.string.manifest_key_pub_admob_interstitial_3);
            } else if(networkType.equals("admob_4")) {
                return new AdMobInterstitial(activity, networkType, R.string.manifest_key_pub_admob_interstitial_4);
            } else if(networkType.equals("admob_5")) {
                return new AdMobInterstitial(activity, networkType, R.string.manifest_key_pub_admob_interstitial_5);
            } else if(networkType.equals("admob_cross_selling")) {
                return new AdMobInterstitial(activity, networkType, R.string.manifest_key_pub_admob_cross_selling_interstitial);
            } else {
                throw new IllegalArgumentException(String.format("Unknown network '%s'", networkType));
            }
        }
    }
}
