// Stand-in for the Wearable API (not served): the bytes to put at a path.
package com.google.android.gms.wearable;

public class PutDataRequest {
    final String mPath;
    final byte[] mData;

    PutDataRequest(String path, byte[] data) {
        mPath = path;
        mData = data;
    }
}
