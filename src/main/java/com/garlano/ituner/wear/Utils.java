package com.garlano.ituner.wear;

import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;

import java.util.List;

public class Utils {

    public static String getLocalNodeId(GoogleApiClient googleApiClient) {
        NodeApi.GetLocalNodeResult result = Wearable.NodeApi.getLocalNode(googleApiClient).await();
        return result.getNode().getId();
    }

    /**
     * Returns null when no node is connected; otherwise it returns the id of the first listed
     * node.
     */
    public static String getRemoteNodeId(GoogleApiClient googleApiClient) {
        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(googleApiClient).await();
        List<Node> nodesList = nodes.getNodes();
        if (nodesList == null || nodesList.size() <= 0)
            return null;
        return nodesList.get(0).getId();
    }

    public static Uri getUriForDataItem(GoogleApiClient googleApiClient, String path) {
        String nodeID = getLocalNodeId(googleApiClient);
        return new Uri.Builder()
                .scheme("wear")
                .authority(nodeID)
                .path(path)
                .build();
    }
}
