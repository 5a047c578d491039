// Stand-in for Play in-app billing (IabHelper and its classes; Play billing is not here): a
// billing operation that failed.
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
