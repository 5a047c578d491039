/*
 * Opens a GET request with 30-second timeouts and hands back the connection for the caller to read
 * and close.
 */
package com.garlano.agcrossselling2.utils;

import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteConnUtils {

    /**
     * The limit applies to connecting and to each blocking read on its own, so a slow response can
     * take longer than 30 s in total.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Opens a GET request; the response is read by JSONUtils.getStringFromHttpResponse.
     */
    public static HttpURLConnection executeGetRequestAndGetResponse(String url) throws Exception {
        // The cast holds for http and https URLs; another scheme yields another connection class
        // and a ClassCastException.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // connect only opens the link; the status and body are fetched later by getResponseCode
        // and getInputStream.
        connection.connect();
        return connection;
    }
}
