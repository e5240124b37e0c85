/*
 * Fetches a url with HttpURLConnection and copies the body either into memory, returned as UTF-8
 * text, or into a file named after the url's last path segment. All three public entry points run
 * through download. It accepts only 2xx answers, logs every failure and signals it with false
 * rather than an exception. A failed file download deletes the partly written file, so a file left
 * on disk was received in full.
 */
package com.privotec.ttplugins.ttpcore.common.httpconnector;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Downloads over HTTP(S). A url without a scheme gets https://.
 */
public class TTPHttpConnector {
    private static final String TAG = "TTPHttpConnector";
    /**
     * 30 seconds, applied both to connecting and to each read.
     */
    private static final int DEFAULT_TIMEOUT_MS = 30000;

    /** The body, null on failure. */
    public String startDownload(String url) {
        return startDownload(url, DEFAULT_TIMEOUT_MS);
    }

    /** The body, null on failure. */
    public String startDownload(String url, int timeoutMs) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The bytes are collected first and decoded once, so a multibyte UTF-8 character split
        // across two reads stays whole.
        return download(url, timeoutMs, body) ? new String(body.toByteArray(), StandardCharsets.UTF_8) : null;
    }

    /** Saves the file as dir/<last path segment of the url>. */
    public boolean startDownload(String url, String dir) {
        // A url whose path is /packs/level1.zip saves to dir/level1.zip, and a query string never
        // enters the name because getPath drops it. If the url can't be parsed, the raw string is
        // used as the path.
        String name = new File(urlPath(url)).getName();
        File file = new File(dir, name);
        try (OutputStream output = new FileOutputStream(file)) {
            if (download(url, DEFAULT_TIMEOUT_MS, output)) {
                return true;
            }
        } catch (IOException e) {
            Log.e(TAG, "startDownload " + url + " failed: " + e.getMessage());
        }
        // Reached on a non-2xx answer, on a network error, or when the file can't be opened.
        file.delete();
        return false;
    }

    private static String urlPath(String url) {
        try {
            return new URL(withScheme(url)).getPath();
        } catch (IOException e) {
            return url;
        }
    }

    private static String withScheme(String url) {
        // A url that already names any scheme, http included, is kept as it is.
        return url.contains("://") ? url : "https://" + url;
    }

    private boolean download(String url, int timeoutMs, OutputStream output) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(withScheme(url)).openConnection();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            // Integer division groups codes by the hundred, so 200 to 299 pass and 204 passes with
            // an empty body. Any 3xx that reaches this point counts as a failure.
            if (connection.getResponseCode() / 100 != 2) {
                Log.e(TAG, "startDownload " + url + " answered " + connection.getResponseCode());
                return false;
            }
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startDownload " + url + " failed: " + e.getMessage());
            return false;
        } finally {
            // connection is still null when building the URL or opening the connection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
