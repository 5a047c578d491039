// Stand-in for the Wearable API (not served): the local node only; no watch is connected unless
// one is given with setConnectedNodes.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Node lookups succeed at once here: the local node's id is always "local", and connected nodes
 * are only those last passed to setConnectedNodes, none before, unlike the Wearable API, which
 * reports real devices.
 */
public class NodeApi {
    static final String LOCAL_NODE_ID = "local";

    public interface GetLocalNodeResult extends Result {
        Node getNode();
    }

    public interface GetConnectedNodesResult extends Result {
        List<Node> getNodes();
    }

    private volatile List<Node> mConnectedNodes = Collections.emptyList();

    NodeApi() {
    }

    public void setConnectedNodes(List<? extends Node> nodes) {
        mConnectedNodes = Collections.unmodifiableList(new ArrayList<Node>(nodes));
    }

    public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
        return PendingResults.immediatePendingResult((GetLocalNodeResult) new GetLocalNodeResult() {
            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }

            @Override
            public Node getNode() {
                return new Node() {
                    @Override
                    public String getId() {
                        return LOCAL_NODE_ID;
                    }
                };
            }
        }, client);
    }

    public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
        final List<Node> nodes = mConnectedNodes;
        return PendingResults.immediatePendingResult((GetConnectedNodesResult) new GetConnectedNodesResult() {
            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }

            @Override
            public List<Node> getNodes() {
                return nodes;
            }
        }, client);
    }
}
