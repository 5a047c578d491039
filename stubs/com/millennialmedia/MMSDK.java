// Stand-in for the Millennial Media SDK (not served): initialization does nothing; no ads.
package com.millennialmedia;

import android.app.Activity;

public final class MMSDK {
    private MMSDK() {
    }

    public static void initialize(Activity activity) {
    }
}
