// Stand-in for the Wearable API (not served): a data item kept in memory by DataApi.
package com.google.android.gms.wearable;

import android.net.Uri;

public final class DataItem {
    private final String mPath;
    private final byte[] mData;

    DataItem(String path, byte[] data) {
        mPath = path;
        mData = data;
    }

    public Uri getUri() {
        return new Uri.Builder().scheme("wear").authority(NodeApi.LOCAL_NODE_ID).path(mPath).build();
    }

    public byte[] getData() {
        return mData;
    }
}
