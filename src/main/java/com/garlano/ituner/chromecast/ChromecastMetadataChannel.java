package com.garlano.ituner.chromecast;

import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

/**
 * The custom channel on which ChromecastManager sends the receiver app "title:" and "image:"
 * text messages. The receiver sends nothing back that the app acts on; incoming messages are only
 * logged.
 */
public class ChromecastMetadataChannel implements Cast.MessageReceivedCallback {

    private static final String TAG = ChromecastMetadataChannel.class.getSimpleName();

    /**
     * Must match the namespace the receiver app listens on.
     */
    public String getNamespace() {
        return "urn:x-cast:com.garlano.ituner.metadata";
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        Log.d(TAG, "onMessageReceived: " + message);
    }
}
