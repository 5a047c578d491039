// Stand-in for the Wearable API (not served): binary data attached to a DataMap.
package com.google.android.gms.wearable;

import java.io.Serializable;

public final class Asset implements Serializable {
    private final byte[] mData;

    private Asset(byte[] data) {
        mData = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data.clone());
    }

    public byte[] getData() {
        return mData;
    }
}
