package com.garlano.agcrossselling2.action;

/**
 * Sent and received as the ordinal (0 to 2) or the name.
 */
public enum AGCrossSelling2ActionTriggerType {
    AGCrossSelling2TriggerTypeBegin,
    AGCrossSelling2TriggerTypeDelay,
    AGCrossSelling2TriggerTypeDelayAndRepeat
}
