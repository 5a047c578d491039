// Stand-in for Play in-app billing (IabHelper and its classes; Play billing is not here): the
// products owned and listed.
package com.garlano.ituner.utils.vending;

import java.util.HashMap;
import java.util.Map;

/**
 * Products owned and product listings, keyed by SKU, as a store query returned them.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }
}
