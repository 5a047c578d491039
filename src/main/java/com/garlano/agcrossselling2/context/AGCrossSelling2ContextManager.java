package com.garlano.agcrossselling2.context;

import android.content.Context;

/**
 * Holds the context given to AGCrossSelling2.start, for files, dialogs and local broadcasts.
 */
public class AGCrossSelling2ContextManager {

    private static final AGCrossSelling2ContextManager singletonObject = new AGCrossSelling2ContextManager();
    private Context currentContext;

    public static AGCrossSelling2ContextManager getSingletonObject() {
        return singletonObject;
    }

    public Context getCurrentContext() {
        return currentContext;
    }

    public void setContext(Context context) {
        this.currentContext = context;
    }
}
