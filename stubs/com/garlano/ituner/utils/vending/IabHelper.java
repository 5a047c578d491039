// Stand-in for Play in-app billing (IabHelper and its classes; Play billing is not here): the
// helper answers as a store that is not available, so nothing is ever bought.
package com.garlano.ituner.utils.vending;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

/**
 * In-app billing helper. The Play billing service is not part of this app's environment, so it
 * answers as a store that is not available: setup fails, an inventory holds no purchases and a
 * purchase flow ends unsuccessful. Nothing is ever granted.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String UNAVAILABLE_MESSAGE = "Billing service unavailable on device.";

    /**
     * @param base64PublicKey the app's key, which verifies the signature of purchases; none arrive here
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        Log.d(TAG, UNAVAILABLE_MESSAGE);
        if (listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, UNAVAILABLE_MESSAGE));
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (listener != null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, UNAVAILABLE_MESSAGE), null);
        }
    }

    /**
     * No purchase flow starts an activity here, so no result belongs to this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Returns what the store reports for these SKUs: no purchases and no listings.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        return new Inventory();
    }

    /**
     * No service connection is held, so there is nothing to release.
     */
    public void dispose() {
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }
}
