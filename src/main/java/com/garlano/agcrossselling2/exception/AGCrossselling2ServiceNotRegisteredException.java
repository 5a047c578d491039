/*
 * Checked exception raised for a missing service declaration; the string constructor names the
 * intent action that no declared service matched.
 */
package com.garlano.agcrossselling2.exception;

public class AGCrossselling2ServiceNotRegisteredException extends Exception {
    public AGCrossselling2ServiceNotRegisteredException() {

    }

    public AGCrossselling2ServiceNotRegisteredException(String service) {
        super("No service matching intent filter with action " + service + ". Make sure you've added it to your AndroidManifest.xml file!");
    }
}
