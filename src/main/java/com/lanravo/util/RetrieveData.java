/*
 * Each execute call starts a new named thread that runs the blocking fetch, then posts the result
 * through a Handler bound to the main looper. The listener is looked up only when that post runs,
 * so calls overlap freely and each delivers its own result.
 */
package com.lanravo.util;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a URL's JSON text on a background thread and hands it to the listener on the main
 * thread. A failed fetch hands over an empty string, which no JSON parser accepts, so the
 * listener's parse error path runs.
 */
public class RetrieveData {
    /**
     * Used for both connecting and each read, so a server that stops answering ends the fetch with
     * an empty string instead of holding the thread.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface JsonGetterListener {
        void onJsonStringRetrieved(String jsonString);
    }

    private JsonGetterListener mListener;

    public void setListener(JsonGetterListener listener) {
        mListener = listener;
    }

    public void execute(final String url) {
        // Bound to the main looper explicitly, so delivery lands on the main thread even when
        // execute is called from a background thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String json = fetch(url);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Read at delivery time, so a listener set or cleared after execute still
                        // counts; with none the result is dropped.
                        if (mListener != null) {
                            mListener.onJsonStringRetrieved(json);
                        }
                    }
                });
            }
        }, "RetrieveData").start();
    }

    private static String fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("Accept", "application/json");
            // Integer division keeps the hundreds digit: 204 / 100 = 2 passes, while 304 or 404
            // give 3 or 4 and return "".
            if (connection.getResponseCode() / 100 != 2) {
                ContraUtils.log("RetrieveData", "e", "HTTP " + connection.getResponseCode() + " for " + url);
                return "";
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, for example the ClassCastException from a non-HTTP
            // url, so the caller still gets "" on the main thread.
            ContraUtils.log("RetrieveData", "e", e, "Could not fetch " + url);
            return "";
        } finally {
            if (connection != null) {
                // Runs on every return path, including both failure returns.
                connection.disconnect();
            }
        }
    }
}
