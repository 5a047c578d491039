/*
 * Two callbacks through which an action reports the identifier of the button that finished it:
 * plain, or finished and delayed.
 */
package com.garlano.agcrossselling2.action;

public interface AGCrossSelling2ActionDelegate {

    void actionfinishedWithButtonIdentifier(AGCrossSelling2Action action, String buttonIdentifier);

    void actionfinishedAndDelayedWithButtonIdentifier(AGCrossSelling2Action action, String buttonIdentifier);
}
