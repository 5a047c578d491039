/*
 * Receives the server's answer as a map of attributes.
 */
package com.garlano.agcrossselling2.server;

import java.util.HashMap;

public interface AGCrossSelling2ServerBridgeDelegate {

    void receivedResponseFromServer(HashMap<String, Object> attributes);
}
