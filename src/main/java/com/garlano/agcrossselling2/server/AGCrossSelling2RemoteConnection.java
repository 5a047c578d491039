package com.garlano.agcrossselling2.server;

import com.google.gson.JsonElement;

/**
 * Sends one GET request and reports the parsed JSON answer, or that the server was not reached.
 */
public interface AGCrossSelling2RemoteConnection {

    void sendGetRequestToUrlWithDelegate(String url, AGCrossSelling2RemoteConnectionDelegate delegate);

    interface AGCrossSelling2RemoteConnectionDelegate {

        void receivedResponseFromTheServer(JsonElement info);

        void unableToReachToServer();
    }
}
