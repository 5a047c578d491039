/*
 * Checked exception raised when an expected broadcast receiver is not declared; the string
 * constructor names the receiver in a manifest hint.
 */
package com.garlano.agcrossselling2.exception;

public class AGCrossselling2ReceiverNotRegisteredException extends Exception {
    public AGCrossselling2ReceiverNotRegisteredException() {

    }

    public AGCrossselling2ReceiverNotRegisteredException(String receiver) {
        super("The receiver " + receiver + " was not found. Make sure you've added it to your AndroidManifest.xml file!");
    }
}
