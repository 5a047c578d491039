// Stand-in for the MobFox SDK (not served): native loads report an error (no fill).
package com.mobfox.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Native {
    private NativeListener mListener;

    public Native(Context context) {
    }

    public void setListener(NativeListener listener) {
        mListener = listener;
    }

    public void load(String inventoryHash) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener != null) {
                    mListener.onNativeError(new Exception("No ad fill"));
                }
            }
        });
    }
}
