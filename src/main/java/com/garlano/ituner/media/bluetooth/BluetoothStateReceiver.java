/*
 * Stops the shared media service when a headset reports it is disconnecting or disconnected, and
 * reopens the last radio when it reports connected while playback is stopped. It acts only when
 * the broadcast carries both an action and extras and the static service instance exists.
 */
package com.garlano.ituner.media.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garlano.ituner.media.service.MediaService;

/**
 * Detects when the device is connected/disconnected to/from a bluetooth headset/hands-free and pauses/resumes playback as needed.
 */
public class BluetoothStateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        MediaService service = MediaService.sService;

        if (action != null && extras != null && service != null) {
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equalsIgnoreCase(action)) {
                int state = extras.getInt(BluetoothHeadset.EXTRA_STATE);

                // The headset state is compared with A2DP constants because both profiles use the
                // same shared profile state values.
                if (state == BluetoothA2dp.STATE_DISCONNECTING || state == BluetoothA2dp.STATE_DISCONNECTED) {
                    service.stop("BLUETOOTH");
                }

                // This runs after the stop check, but a disconnect state can never also be
                // STATE_CONNECTED, so a disconnect never reopens the radio.
                if (service.isStoped() && state == BluetoothA2dp.STATE_CONNECTED) {
                    service.openLastRadio();
                }
            }
        }

    }

}
