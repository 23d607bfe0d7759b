/*
 * Receives exactly one of three outcomes for each HttpClient request.
 */
package com.melvotra.wypassengergd.common;

import org.json.JSONObject;

/**
 * Answers of HttpClient, delivered on the main thread. onFailure means the server could not be reached.
 */
public interface JsonCallback {

    void onFailure();

    /**
     * responseCode is the HTTP status, or 200 when the body could not be parsed.
     */
    void onError(int responseCode);

    void onSuccess(JSONObject response);
}
