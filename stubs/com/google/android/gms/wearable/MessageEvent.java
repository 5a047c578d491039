// Stand-in for the Wearable API (not served): a message sent by a watch.
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getPath();

    byte[] getData();
}
