package com.garlano.agcrossselling2.ping;

import java.util.HashMap;

/**
 * What the server bridge sends: the ping's attributes become the request's query parameters.
 */
public interface AGCrossSelling2Ping {

    HashMap<String, Object> getAttributes();
}
