/*
 * Runs an HTTP GET on a new thread, parses the body as JSON and reports the outcome to a delegate
 * through runnables posted to the AGCrossSelling2 queue. The delegate lives in one shared field
 * that each call replaces, so callbacks read whichever delegate was set most recently.
 */
package com.garlano.agcrossselling2.server;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.garlano.agcrossselling2.utils.JSONUtils;
import com.garlano.agcrossselling2.utils.RemoteConnUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.ref.WeakReference;

/**
 * This is a very simple implementation of an AGCrossSelling2RemoteConnection class. It executes the HTTP GET on a background thread using RemoteConnUtils.
 */
public class AGCrossSelling2RemoteConnectionImp implements AGCrossSelling2RemoteConnection {

    /**
     * Weak, so this connection does not keep its delegate alive; if the delegate is collected
     * before the reply, the result is dropped.
     */
    private WeakReference<AGCrossSelling2RemoteConnectionDelegate> delegate;

    private void receivedServerResponse(JsonElement info) {
        // A null parse result is discarded without notifying the delegate.
        if (delegate.get() != null && info != null) {
            delegate.get().receivedResponseFromTheServer(info);
        }
    }

    private void unableToReachServer() {
        if (delegate.get() != null) {
            delegate.get().unableToReachToServer();
        }
    }

    @Override
    public void sendGetRequestToUrlWithDelegate(final String urlToSend, AGCrossSelling2RemoteConnectionDelegate delegate) {
        AGCrossSelling2Logger.log("Sending request to url " + urlToSend);
        // Set before the thread starts so the posted callbacks can read it.
        this.delegate = new WeakReference<>(delegate);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception from the request, reading the body or JSON parsing ends up in the
                // catch and is reported as an unreachable server.
                try {
                    String responseString = JSONUtils.getStringFromHttpResponse(RemoteConnUtils.executeGetRequestAndGetResponse(urlToSend));
                    AGCrossSelling2Logger.log("Received response " + responseString);
                    final JsonElement info = new JsonParser().parse(responseString);
                    // Successes and failures are both handed to the AGCS2 queue.
                    AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
                        @Override
                        public void run() {
                            receivedServerResponse(info);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    AGCrossSelling2.postSafeRunnableInAGCS2Queue(new Runnable() {
                        @Override
                        public void run() {
                            unableToReachServer();
                        }
                    });
                }
            }
        }).start();
    }
}
