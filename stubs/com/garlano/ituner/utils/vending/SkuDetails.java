// Stand-in for Play in-app billing (IabHelper and its classes; Play billing is not here): a
// product's store listing.
package com.garlano.ituner.utils.vending;

/**
 * Store listing of a product: title and price (in micros, 990000 is 0.99) with its currency.
 */
public class SkuDetails {
    private final String mTitle;
    private final long mMicrosPrice;
    private final String mCurrencyCode;

    public SkuDetails(String title, long microsPrice, String currencyCode) {
        mTitle = title;
        mMicrosPrice = microsPrice;
        mCurrencyCode = currencyCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public long getMicrosPrice() {
        return mMicrosPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }
}
