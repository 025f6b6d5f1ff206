/*
 * Reports whether a connected network is active, and sends JSON by blocking HTTP POST, returning
 * the reply as a UTF-8 string.
 */
package com.privira.wrapper.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Network state and a blocking JSON POST for the service calls.
 */
public class InternetUtil {

    /**
     * Used for both the connect timeout and the read timeout, so one call can wait up to about 30
     * s for each.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * True only when an active network exists and is connected.
     */
    public static boolean isInternetOn(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return active != null && active.isConnected();
    }

    /**
     * Posts the JSON and returns the reply body. An HTTP error status throws IOException.
     */
    public static String sendHttpPostRequest(String url, String json) throws IOException {
        // This blocks the calling thread, so it must not run on the main thread.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            // The output stream is closed before the response is read, which ends the request
            // body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Any status of 400 or above throws. Lower codes have their body read and returned.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
                // reply declares.
                return body.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including the thrown error.
            connection.disconnect();
        }
    }
}
