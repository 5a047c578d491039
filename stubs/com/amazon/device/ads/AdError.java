// Stand-in for the Amazon Mobile Ads SDK (not served): why a load failed (always no fill here).
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdError {
    public final String message;

    private AdError(String message) {
        this.message = message;
    }

    /** Reports no fill to the listener, posted on the main looper. */
    static void postNoFill(final Ad ad, final AdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad(ad, new AdError("No ad fill"));
                }
            }
        });
    }
}
