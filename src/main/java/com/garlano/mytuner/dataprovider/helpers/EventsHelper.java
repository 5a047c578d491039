/*
 * Sends in-app events as broadcasts and registers receivers for them. Each public sendEvent
 * overload builds an Intent with the action and any extras, then passes it to the private
 * overload, which limits delivery to this app's package. registerReceiver collects all the given
 * actions into one filter. The connectivity pair reuses registerReceiver and unregisterReceiver
 * for the system connectivity action. A receiver must be unregistered with the context it was
 * registered on.
 */
package com.garlano.mytuner.dataprovider.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

/**
 * Events between the app's parts, sent as broadcasts kept inside the app's package. Receivers are
 * registered on the context, so they also get system broadcasts for the actions they name.
 */
public class EventsHelper {

    public static void sendEvent(Context context, String action) {
        sendEvent(context, new Intent(action));
    }

    public static void sendEvent(Context context, String action, Bundle extras) {
        sendEvent(context, new Intent(action).putExtras(extras));
    }

    public static void sendEvent(Context context, String action, String key, String value) {
        sendEvent(context, new Intent(action).putExtra(key, value));
    }

    public static void sendEvent(Context context, String action, String key, int value) {
        sendEvent(context, new Intent(action).putExtra(key, value));
    }

    private static void sendEvent(Context context, Intent intent) {
        // setPackage restricts delivery to receivers inside this app's own package, so other apps
        // never receive these events.
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        // Called with no actions, the filter stays empty and the receiver gets no broadcasts.
        for (String action : actions) {
            filter.addAction(action);
        }
        // From API 33, a flag can be passed here; RECEIVER_NOT_EXPORTED stops other apps from
        // sending to this receiver while system broadcasts still arrive. Earlier versions use the
        // two-argument call, which takes no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        // Android throws IllegalArgumentException if this receiver is not registered on this
        // context.
        context.unregisterReceiver(receiver);
    }

    public static void registerNetworkConnectivityListener(Context context, BroadcastReceiver receiver) {
        registerReceiver(context, receiver, ConnectivityManager.CONNECTIVITY_ACTION);
    }

    public static void unregisterNetworkConnectivityListener(Context context, BroadcastReceiver receiver) {
        unregisterReceiver(context, receiver);
    }
}
