/*
 * Contract with a start call and the parsing of actions from a server response map.
 */
package com.garlano.agcrossselling2.action;

import java.util.AbstractMap;

public interface AGCrossSelling2ActionManager {

    void start();

    void parseActionsFromServerResponse(AbstractMap<String, Object> response);
}
