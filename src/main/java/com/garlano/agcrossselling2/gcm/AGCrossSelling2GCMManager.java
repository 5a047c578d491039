/*
 * Registers for a token with a sender id; the delegate receives each new token as a string.
 */
package com.garlano.agcrossselling2.gcm;

public interface AGCrossSelling2GCMManager {

    void registerForTokenWithDelegateAndSenderID(AGCrossSelling2GCMManagerDelegate delegate, String senderId);

    interface AGCrossSelling2GCMManagerDelegate {

        void newTokenReceived(String token);
    }
}
