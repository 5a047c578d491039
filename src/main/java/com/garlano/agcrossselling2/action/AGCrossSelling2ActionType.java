package com.garlano.agcrossselling2.action;

/**
 * Sent and received as the ordinal (0 to 4) or the name.
 */
public enum AGCrossSelling2ActionType {
    AGCrossSelling2ActionTypeSystem,
    AGCrossSelling2ActionTypeSurvey,
    AGCrossSelling2ActionTypeRater,
    AGCrossSelling2ActionTypeImage,
    AGCrossSelling2ActionTypeHTML
}
