/*
 * Turns a connection opened by RemoteConnUtils into its body text, then closes the connection.
 */
package com.garlano.agcrossselling2.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

public class JSONUtils {

    /**
     * Reads the whole body as UTF-8. A status other than 2xx throws, as an unreachable server.
     */
    public static String getStringFromHttpResponse(HttpURLConnection connection) throws Exception {
        // The finally disconnects on every path, including the status exception and read errors.
        try {
            int status = connection.getResponseCode();
            // Example: 200 and 204 pass, while 199 and 300 throw.
            if (status < 200 || status > 299) {
                throw new Exception("HTTP status " + status);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine drops line endings, so each line gets '\n' back. A body "a\r\nb"
                // becomes "a\nb\n", so the result always ends with '\n'.
                body.append(line).append('\n');
            }
            reader.close();
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }
}
