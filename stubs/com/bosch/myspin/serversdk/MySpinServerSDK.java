// Stand-in for the Bosch mySPIN server SDK (not served): no car head unit is connected unless a
// caller switches the state with setConnected, which notifies the registered listeners.
package com.bosch.myspin.serversdk;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MySpinServerSDK {

    public interface ConnectionStateListener {
        void onConnectionStateChanged(boolean connected);
    }

    private static final MySpinServerSDK INSTANCE = new MySpinServerSDK();

    private final List<ConnectionStateListener> mListeners = new CopyOnWriteArrayList<>();
    private volatile boolean mConnected;

    private MySpinServerSDK() {
    }

    public static MySpinServerSDK sharedInstance() {
        return INSTANCE;
    }

    public void registerApplication(Application application) throws MySpinException {
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void registerConnectionStateListener(ConnectionStateListener listener) throws MySpinException {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterConnectionStateListener(ConnectionStateListener listener) throws MySpinException {
        mListeners.remove(listener);
    }

    /** Switches the connection state and, when it changes, notifies the registered listeners. */
    public void setConnected(boolean connected) {
        if (mConnected != connected) {
            mConnected = connected;
            for (ConnectionStateListener listener : mListeners) {
                listener.onConnectionStateChanged(connected);
            }
        }
    }
}
