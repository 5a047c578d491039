package com.garlano.agcrossselling2.server;

import com.garlano.agcrossselling2.ping.AGCrossSelling2Ping;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Gson;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.garlano.agcrossselling2.utils.FileUtils;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Provides a friendly interface to communicate with the server. It holds a queue of unprocessed requests and stores it in a file so it can be recovered later. Once the remote connection responds ({@link AGCrossSelling2ServerBridge#receivedResponseFromTheServer(JsonElement)}) the response is passed on to the bridge's delegate. <br>
 * To create a new 'server bridge' simply call:<br>
 * <font color="red">new AGCrossSelling2ServerBridge(AGCrossSelling2RemoteConnection)</font><br>
 * Note: the AGCrossSelling2RemoteConnection may be your own implementation or simply the default one - {@link AGCrossSelling2RemoteConnectionImp}.
 */
public class AGCrossSelling2ServerBridge implements AGCrossSelling2RemoteConnection.AGCrossSelling2RemoteConnectionDelegate {

    private WeakReference<AGCrossSelling2ServerBridgeDelegate> delegate;
    private AGCrossSelling2RemoteConnection remoteConnection;
    private String currentURLBeingProcessed = null;
    /**
     * FIFO of URLs waiting to be sent. The in-flight URL is held separately in
     * currentURLBeingProcessed.
     */
    private LinkedList<String> unprocessedURLs;

    /**
     * Creates and prepares a new AGCrossSelling2ServerBridge, instantiating an empty queue and loading any unprocessed requests' URLs. It won't start processing the unprocessed requests until a new request is sent.
     * @param remoteConnection used to send requests to the server
     */
    public AGCrossSelling2ServerBridge(AGCrossSelling2RemoteConnection remoteConnection) {
        unprocessedURLs = new LinkedList<>();
        this.remoteConnection = remoteConnection;
        load();
    }

    private void addURLToUnprocessed(String url) {
        unprocessedURLs.add(url);
    }

    private boolean areUnprocessedRequests() {
        return unprocessedURLs.size() > 0;
    }

    private boolean isRequestInProgress() {
        return currentURLBeingProcessed != null;
    }

    private boolean isRequestWithUrlAlreadyPresent(String url) {
        return (currentURLBeingProcessed != null && currentURLBeingProcessed.equals(url)) || unprocessedURLs.contains(url);
    }

    private void load() {
        String unprocessedURLsJson = FileUtils.loadStringFromFileWithName(AGCrossSelling2Utils.AGCS2_REMOTE_REQUESTS_FILENAME);
        if (unprocessedURLsJson != null) {
            // If the file holds JSON null, fromJson yields null, so the list falls back to empty.
            unprocessedURLs = AGCrossSelling2Gson.getSingleton().fromJson(unprocessedURLsJson, LinkedList.class);
            if (unprocessedURLs == null) {
                unprocessedURLs = new LinkedList<>();
            }
        }
    }

    private void markRequestInProgressWithURL(String url) {
        currentURLBeingProcessed = url;
    }

    private void save() {
        // A copy, so the in-flight URL is added only to the saved list. It goes first so it is
        // retried first after a reload.
        LinkedList<String> urlsToSave = (LinkedList<String>) unprocessedURLs.clone();
        if (currentURLBeingProcessed != null) {
            urlsToSave.add(0, currentURLBeingProcessed);
        }
        FileUtils.saveStringToFileWithName(AGCrossSelling2Gson.getSingleton().toJson(urlsToSave), AGCrossSelling2Utils.AGCS2_REMOTE_REQUESTS_FILENAME);
    }

    private boolean sendRequestWithURL(String url, boolean resend) {
        boolean sent = false;
        // A URL already queued or in flight is dropped, and the method returns false.
        if (!isRequestWithUrlAlreadyPresent(url)) {
            if (isRequestInProgress()) {
                addURLToUnprocessed(url);
            } else if (resend || !areUnprocessedRequests()) {
                markRequestInProgressWithURL(url);
                // Saved before sending, so the URL stays on disk until a response clears it.
                save();
                remoteConnection.sendGetRequestToUrlWithDelegate(url, this);
                sent = true;
            } else {
                // The new URL is appended and the oldest one is sent instead. The result is still
                // false.
                addURLToUnprocessed(url);
                executePendingRequests();
            }
        }
        return sent;
    }

    private void urlBeingProcessedFinished() {
        currentURLBeingProcessed = null;
    }

    /* Default requests methods */

    /**
     * Executes pending requests (if there are unprocessed requests and there is no request in progress). If those requests have been executed, they should be automatically removed from the queue.
     */
    public void executePendingRequests() {
        // At most one request is in flight at a time.
        if (!isRequestInProgress()) {
            String url = fetchNextRequestURL();
            if (url != null) {
                sendRequestWithURL(url, true);
            }
        }
    }

    /**
     * Returns the first unprocessed request URL.
     *
     * @return the first unprocessed request URL.
     */
    public String fetchNextRequestURL() {
        // Removes the head, or returns null when empty. The caller must send or re-queue it, or it
        // is lost.
        return unprocessedURLs.poll();
    }

    public String getCurrentURLBeingProcessed() {
        return currentURLBeingProcessed;
    }

    public WeakReference<AGCrossSelling2ServerBridgeDelegate> getDelegate() {
        return delegate;
    }

    public String getQueryStringFromBaseURLWithAttributes(String baseURL, AbstractMap<String, Object> attributes) {
        String queryString = "";
        // Builds key=value pairs joined by "&". Only values are URL-encoded, and order follows the
        // map's iteration order. Example: {a="x y"} gives "a=x+y".
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry pairs = (Map.Entry) it.next();
            String value = null;
            try {
                value = pairs.getValue().toString();
                value = URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            queryString += pairs.getKey().toString() + "=" + value;
            if (it.hasNext()) {
                queryString += "&";
            }
        }
        return queryString;
    }

    public LinkedList<String> getUnprocessedURLs() {
        return unprocessedURLs;
    }

    /**
     * Called by the remote connection when it receives a response from the server. Finishes the current request, saves the queue, executes the next pending request and passes the response, converted to a map, to the delegate.
     * @param info the response instance
     */
    @Override
    public void receivedResponseFromTheServer(JsonElement info) {
        // Cleared before saving, so the finished URL is not persisted and the next queued request
        // can start.
        urlBeingProcessedFinished();
        save();
        executePendingRequests();
        if (delegate.get() != null) {
            HashMap map = new HashMap();
            // Converted with Gson's defaults, so JSON numbers arrive as Double.
            map = new Gson().fromJson(info, map.getClass());
            delegate.get().receivedResponseFromServer(map);
        }
    }

    /**
     * Clears the unprocessed 'Pings' queue, restores the default values (set in the constructor) and deletes the saved requests file. This should only be used in exceptional cases.
     */
    public void reset() {
        unprocessedURLs = new LinkedList<>();
        currentURLBeingProcessed = null;
        FileUtils.deleteFileWithName(AGCrossSelling2Utils.AGCS2_REMOTE_REQUESTS_FILENAME);
    }

    /**
     * Sends the ping to the server.
     * @param ping to send to the server
     * @return true if the request was sent right away, otherwise false.
     */
    public boolean sendPing(AGCrossSelling2Ping ping) {
        boolean sent = false;
        // A ping with null attributes is not sent, and the method returns false.
        if (ping.getAttributes() != null) {
            String urlToSend = AGCrossSelling2Utils.AGCS2_REMOTE_URL;
            String queryString = getQueryStringFromBaseURLWithAttributes(urlToSend, ping.getAttributes());
            urlToSend += "?" + queryString;
            sent = sendRequestWithURL(urlToSend, false);
        }
        return sent;
    }

    public void setDelegate(AGCrossSelling2ServerBridgeDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    @Override
    public void unableToReachToServer() {
        // The failed URL goes to the tail, behind newer ones. Nothing is saved or retried here; it
        // waits for the next request or executePendingRequests.
        addURLToUnprocessed(currentURLBeingProcessed);
        urlBeingProcessedFinished();
    }
}
