package com.garlano.agcrossselling2.action;

/**
 * Told of every finished in-app message: its type and trigger type as ordinals, its id and the
 * button that ended it.
 */
public interface AGCrossSelling2ActionManagerDelegate {

    void actionDidFinishWithTypeandIdentifierwithButton(Long actionType, Number broadcastId, String buttonId, Long triggerType);
}
