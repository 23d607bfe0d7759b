/*
 * Runs one HTTP exchange per call on a new thread and hands the outcome to a JsonCallback on the
 * main thread, through a shared main-looper Handler. Only POST sends params, form-encoded in the
 * body; for GET the URL must already carry everything. A 200 reply is read whole and parsed as one
 * JSON object.
 */
package com.melvotra.wypassengergd.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one request on a background thread and answers on the main thread: onFailure when the
 * server can't be reached, onError with the HTTP code for anything but 200, else onSuccess.
 */
public class HttpClient {

    /**
     * Static and bound to the main looper, so every callback runs on the UI thread whichever
     * thread posts it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void request(Context context, final String url, final String method, final HashMap<String, String> params, final JsonCallback callback) {
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Waits up to 10 s to connect and 15 s between reads. Going past either throws
                    // an IOException, which is reported as onFailure.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.setRequestMethod(method);
                    if ("POST".equals(method)) {
                        StringBuilder body = new StringBuilder();
                        if (params != null) {
                            // Pairs are joined in HashMap iteration order, not insertion order.
                            // For example, a=1 and b=x y give a=1&b=x+y.
                            for (Map.Entry<String, String> entry : params.entrySet()) {
                                if (body.length() > 0) body.append('&');
                                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                            }
                        }
                        // Must be set before getOutputStream is called.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    final int code = connection.getResponseCode();
                    // Any code but 200, even 201 or 204, goes to onError, and the body is not
                    // read.
                    if (code != HttpURLConnection.HTTP_OK) {
                        connection.disconnect();
                        post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(code);
                            }
                        });
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // The bytes are collected whole before decoding, so a multi-byte UTF-8
                    // character split across two reads stays intact.
                    for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
                    in.close();
                    connection.disconnect();
                    // A body that is not a JSON object, such as an array or empty text, throws
                    // JSONException.
                    final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(json);
                        }
                    });
                } catch (IOException e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure();
                        }
                    });
                } catch (JSONException e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // A 200 reply that fails to parse is reported as onError(200), so
                            // onError with 200 means an unreadable body.
                            callback.onError(HttpURLConnection.HTTP_OK);
                        }
                    });
                }
            }
        }.start();
    }

    private static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
