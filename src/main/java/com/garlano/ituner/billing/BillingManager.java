/*
 * Decides whether the pro upgrade is sold through in-app billing, and drives that billing. onStart
 * reads a public key from the app metadata and, only when it is non-empty, creates an IabHelper
 * and starts setup. When setup succeeds, the setup listener queries the inventory for both pro
 * SKUs and records in preferences whether either was bought. A successful purchase flow records
 * the purchase, sends a success event, stops ads and reports the transaction to analytics. The
 * key, helper and activity are set only in onStart, so the other methods do nothing useful before
 * it runs.
 */
package com.garlano.ituner.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garlano.ituner.MyApplication;
import com.garlano.ituner.ad.AdManager;
import com.garlano.ituner.analytics.AnalyticsManager;
import com.garlano.ituner.preference.Preferences;
import com.garlano.ituner.utils.vending.IabException;
import com.garlano.ituner.utils.vending.IabHelper;
import com.garlano.ituner.utils.vending.IabResult;
import com.garlano.ituner.utils.vending.Inventory;
import com.garlano.ituner.utils.vending.Purchase;
import com.garlano.ituner.utils.vending.SkuDetails;
import com.garlano.itunerlib.R;
import com.garlano.mytuner.dataprovider.helpers.EventsHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to abstract if we're using Google billing or not
 */
public class BillingManager {

    // Constants
    private static final String TAG = BillingManager.class.getSimpleName();
    public static final String PRO_UPGRADE_SKU = "pro_upgrade";
    public static final String PRO_UPGRADE_SALE_SKU = "pro_upgrade_sale";
    /**
     * Request code used when launching the purchase flow.
     */
    public static final int IN_APP_PURCHASE_REQUEST = 10001;
    // Class fields
    private static BillingManager sInstance;
    /**
     * Weak so the shared instance does not keep a stopped activity alive; get() can return null
     * once it is collected.
     */
    private WeakReference<Activity> mActivity;
    private IabHelper mBillingHelper;
    /**
     * Empty until onStart reads the key; an empty key means no helper is created and
     * shouldUseInApp returns false.
     */
    private String mBase64PublicKey = "";

    // Singleton pattern
    private BillingManager() {
    }

    // Singleton pattern
    public static BillingManager getInstance() {
        // Created on first call and reused afterwards; no locking is done.
        if (sInstance == null) {
            sInstance = new BillingManager();
        }
        return sInstance;
    }

    /**
     * Create a helper for the billing and add listeners
     *
     * @param context app context
     */
    private void setupBillingHelper(final Context context) {
        try {
            // With no key no helper is created, so purchaseInapp and handleBillingActivityResult
            // do nothing.
            if (mBase64PublicKey == null || mBase64PublicKey.isEmpty()) {
                return;
            }

            mBillingHelper = new IabHelper(context, mBase64PublicKey);
            // Setup results are delivered to mOnIabSetupFinishedListener.
            mBillingHelper.startSetup(mOnIabSetupFinishedListener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getAppPublicKey() {
        return mBase64PublicKey;
    }

    /**
     * Pass the onactivityresult to the billing class
     *
     * @param requestCode activity result request code
     * @param resultCode  activity result result code
     * @param data        data
     */
    public void handleBillingActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "handleBillingActivityResult(" + requestCode + ", " + resultCode + ", data);");
        if (mBillingHelper != null) {
            // Ignored when no helper was created.
            mBillingHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    public void onStart(Activity activity) {
        mActivity = new WeakReference<>(activity);

        MyApplication app = MyApplication.getInstance();
        Bundle metadata = app.getMetadataBundle();
        if (metadata == null) {
            // Missing metadata is treated as fatal and an Error is thrown instead of falling back
            // to ads.
            throw new Error("could not access metadata");
        }

        // A missing key defaults to "", which turns in-app billing off.
        this.mBase64PublicKey = metadata.getString(app.getString(R.string.manifest_key_app_def_billing_public_key), "");

        // Each onStart replaces the previous helper with a new one.
        setupBillingHelper(activity);
    }

    public void onStop() {
        if (mBillingHelper != null) {
            try {
                // Failures while disposing are swallowed; the field is not cleared, so it refers
                // to the disposed helper until the next onStart.
                mBillingHelper.dispose();
            } catch (Exception ignored) {
            }
        }
    }

    public void purchaseInapp(String sku) {
        try {
            if (mBillingHelper != null && mActivity.get() != null) {
                // The sku is passed both as the product and as the extra data argument.
                mBillingHelper.launchPurchaseFlow(
                        mActivity.get(),
                        sku,
                        IN_APP_PURCHASE_REQUEST,
                        mOnIabPurchaseFinishedListener,
                        sku
                );
            }
        } catch (Exception e) {
            // Any exception from launching is logged and no purchase is started.
            Log.e(TAG, "error when buying inapp", e);
        }
    }

    /**
     * Get whether to use inapp or adverts (depends on whether a public key is set)
     *
     * @return true if use inapp purchase
     */
    public boolean shouldUseInApp() {
        return mBase64PublicKey != null && !mBase64PublicKey.isEmpty();
    }

    private IabHelper.OnIabPurchaseFinishedListener mOnIabPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            // Failed or empty results are ignored, and nothing is recorded.
            if (result.isSuccess() && info != null) {
                Preferences.setBooleanSetting(R.string.pref_key_other_did_buy_inapp, true);
                EventsHelper.sendEvent(mActivity.get(), "com.garlano.mytuner.events.IN_APP_SUCCESSFUL");
                AdManager.getInstance().onDestroy();
                try {
                    List<String> additionalSkuList = new ArrayList<>();
                    additionalSkuList.add(info.getSku());
                    // Queries details for the purchased SKU so its price and title can be
                    // reported.
                    Inventory inventory = mBillingHelper.queryInventory(true, additionalSkuList);
                    SkuDetails skuDetails = inventory.getSkuDetails(info.getSku());
                    if (skuDetails != null) {
                        long microPrice = skuDetails.getMicrosPrice();
                        // The price comes in micro-units: 4990000 micros becomes 4.99.
                        float priceValue = (float) microPrice / 1000000f;
                        String currency = skuDetails.getCurrencyCode();
                        String transactionId = info.getOrderId();
                        String sku = info.getSku();
                        String productName = skuDetails.getTitle();
                        AnalyticsManager.getInstance().reportEcommerceTransaction(transactionId, sku, productName, priceValue, currency);
                    }
                } catch (IabException e) {
                    e.printStackTrace();
                }
                // Checkout step 3 is reported after every successful purchase, even when the
                // details lookup failed.
                AnalyticsManager.getInstance().reportEcommerceCheckoutStep(3);
            }
        }
    };

    private IabHelper.OnIabSetupFinishedListener mOnIabSetupFinishedListener
            = new IabHelper.OnIabSetupFinishedListener() {

        @Override
        public void onIabSetupFinished(IabResult result) {
            if (result.isSuccess() && mBillingHelper != null) {
                Log.d(TAG, "In-app Billing is set up OK");

                try {
                    List<String> additionalSkuList = new ArrayList<>();
                    additionalSkuList.add(PRO_UPGRADE_SKU);
                    additionalSkuList.add(PRO_UPGRADE_SALE_SKU);
                    Inventory inventory = mBillingHelper.queryInventory(true, additionalSkuList);
                    // Owning either the regular or the sale SKU counts as owning the upgrade.
                    if (inventory.hasPurchase(PRO_UPGRADE_SKU) || inventory.hasPurchase(PRO_UPGRADE_SALE_SKU)) {
                        Log.d(TAG, "inventory.hasPurchase() == true");
                        Preferences.setBooleanSetting(R.string.pref_key_other_did_buy_inapp, true);
                        EventsHelper.sendEvent(mActivity.get(), "com.garlano.mytuner.events.IN_APP_SUCCESSFUL");
                        AdManager.getInstance().onDestroy();
                    } else {
                        Log.d(TAG, "inventory.hasPurchase() == false");
                        // The flag is reset to false when neither SKU is owned, so preferences
                        // follow the store inventory after each successful setup.
                        Preferences.setBooleanSetting(R.string.pref_key_other_did_buy_inapp, false);
                    }
                } catch (Exception e) {
                    // On a query failure the stored flag keeps its previous value.
                    Log.e(TAG, "onIabSetupFinished", e);
                }

            } else {
                // A failed setup leaves the stored flag unchanged.
                Log.e(TAG, "In-app Billing setup failed: " + result);
            }
        }
    };
}
