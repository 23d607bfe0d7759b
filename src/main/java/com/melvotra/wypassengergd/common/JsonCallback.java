package com.melvotra.wypassengergd.common;

import org.json.JSONObject;

/**
 * Answers of HttpClient, delivered on the main thread. onStart reports a network failure.
 */
public interface JsonCallback {

    void onStart();

    void onError(int responseCode);

    void onSuccess(JSONObject response);
}
