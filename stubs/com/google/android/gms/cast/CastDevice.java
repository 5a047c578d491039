// Stand-in for the Cast SDK (not served): no cast device is ever found.
package com.google.android.gms.cast;

import android.os.Bundle;

public final class CastDevice {
    private CastDevice() {
    }

    public static CastDevice getFromBundle(Bundle extras) {
        return null;
    }
}
