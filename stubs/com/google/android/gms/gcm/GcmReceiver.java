// Stand-in for the GCM library's push receiver (not served): it answers the
// com.google.android.c2dm.intent.RECEIVE broadcast that the cross-selling library's manifest check
// asks for; the push service is not present, so nothing ever arrives and nothing is done.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GcmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("GcmReceiver", "push message ignored: " + intent.getAction());
    }
}
