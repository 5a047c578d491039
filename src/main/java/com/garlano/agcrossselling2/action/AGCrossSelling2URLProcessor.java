/*
 * Contract that takes a URL as a string and returns nothing.
 */
package com.garlano.agcrossselling2.action;

public interface AGCrossSelling2URLProcessor {

    void openURL(String url);
}
