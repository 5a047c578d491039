// Stand-in for the Wearable data layer (not served): items put are kept in memory by path and can
// be read back; nothing leaves this device.
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataApi {

    public interface DataItemResult extends Result {
        DataItem getDataItem();
    }

    private final Map<String, DataItem> mItems = new ConcurrentHashMap<>();

    DataApi() {
    }

    /**
     * Keeps the item only in this in-memory map, keyed by path, instead of syncing it to other
     * nodes as the Wearable API does.
     */
    public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
        if (!client.isConnected()) {
            return result(client, new Status(CommonStatusCodes.API_NOT_CONNECTED), null);
        }
        DataItem item = new DataItem(request.mPath, request.mData);
        mItems.put(request.mPath, item);
        return result(client, Status.RESULT_SUCCESS, item);
    }

    public PendingResult<DataItemResult> getDataItem(GoogleApiClient client, Uri uri) {
        // Ignores the node in the uri, unlike the Wearable API.
        DataItem item = mItems.get(uri.getPath());
        return result(client, item != null ? Status.RESULT_SUCCESS : new Status(CommonStatusCodes.ERROR), item);
    }

    private static PendingResult<DataItemResult> result(GoogleApiClient client, final Status status, final DataItem item) {
        return PendingResults.immediatePendingResult((DataItemResult) new DataItemResult() {
            @Override
            public Status getStatus() {
                return status;
            }

            @Override
            public DataItem getDataItem() {
                return item;
            }
        }, client);
    }
}
