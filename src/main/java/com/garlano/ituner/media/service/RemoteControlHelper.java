/*
 * Unwraps a RemoteControlClientCompat and registers or unregisters its platform client with the
 * given AudioManager. Both calls must receive the same wrapper for unregistering to remove what
 * was registered.
 */
package com.garlano.ituner.media.service;

import android.media.AudioManager;

/**
 * Registers a RemoteControlClientCompat with the AudioManager, so that the lock screen shows it.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager,
                                                   RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager,
                                                     RemoteControlClientCompat remoteControlClient) {
        // The same platform client the wrapper has held since it was constructed.
        audioManager.unregisterRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }
}
