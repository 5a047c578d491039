package com.garlano.ituner.utils.vending;

/**
 * A billing operation that failed; it carries the failing result.
 */
public class IabException extends Exception {
    private static final long serialVersionUID = 6094154707468829416L;

    private final IabResult mResult;

    public IabException(int response, String message) {
        super(message);
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return mResult;
    }
}
