package com.garlano.agcrossselling2.state;

/**
 * The follow-up ping the state asks for after a server response.
 */
public enum AGCrossSelling2ActionToResponse {
    AGCrossSelling2ActionToResponseNothing,
    AGCrossSelling2ActionToResponseSendSessionPing,
    AGCrossSelling2ActionToResponseSendTokenPing
}
