// Stand-in for Play in-app billing (IabHelper and its classes; Play billing is not here): an
// owned product.
package com.garlano.ituner.utils.vending;

/**
 * An owned product as the store reports it.
 */
public class Purchase {
    private final String mSku;
    private final String mOrderId;

    public Purchase(String sku, String orderId) {
        mSku = sku;
        mOrderId = orderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getOrderId() {
        return mOrderId;
    }
}
