package com.melvotra.wypassengergd.network;

import org.json.JSONObject;

/**
 * Generic callback for Passenger API requests.
 */
public interface ResponseCallback {

    /**
     * This receives the full JSON body, even one without a readable ErrorCode.
     */
    void onSuccess(JSONObject result);

    void onFailure();

    void onError(int responseCode);

}
