/*
 * Asks the server once, with a GET and no body, for the service phone number, and turns the JSON
 * answer into exactly one call on the caller's ResultCallback.
 */
package com.melvotra.wypassengergd.nav;

import android.content.Context;

import com.melvotra.wypassengergd.callback.ResultCallback;
import com.melvotra.wypassengergd.common.HttpClient;
import com.melvotra.wypassengergd.common.JsonCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the service phone number: a network failure goes to onFailure, an HTTP error to onError,
 * and the number to onSuccess.
 */
public class PhoneLoader {

    public static void fetchPhone(Context context, final ResultCallback callback) {
        new HttpClient().request(context, ApiUrls.phoneUrl(), "GET", null, new JsonCallback() {
            @Override
            public void onFailure() {
                callback.onFailure();
            }

            @Override
            public void onError(int responseCode) {
                callback.onError(responseCode);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Expects the body shaped as {"data":{"phone":...}}; a missing data object or
                    // phone key throws JSONException.
                    callback.onSuccess(response.getJSONObject("data").getString("phone"));
                } catch (JSONException e) {
                    // A malformed body is reported like a network failure, so callers handle only
                    // the three outcomes.
                    callback.onFailure();
                }
            }
        });
    }
}
