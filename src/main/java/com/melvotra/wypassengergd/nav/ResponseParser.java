/*
 * Shared helpers for the server's response envelope. A boolean result key marks success, and on
 * failure the ErrorInfo text is shown as a toast.
 */
package com.melvotra.wypassengergd.nav;

import android.content.Context;

import com.melvotra.wypassengergd.common.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseParser {
    /**
     * Returns only the flag. A missing result key, or a missing ErrorInfo on failure, throws
     * JSONException.
     */
    public static synchronized boolean checkResult(Context context, JSONObject response) throws JSONException {
        if (response.getBoolean("result")) {
            return true;
        } else {
            ToastUtil.show(context, response.getString("ErrorInfo"));
            return false;
        }
    }

    /**
     * On failure this returns the whole response rather than null, so callers that read fields
     * from it get a JSONException instead of data.
     */
    public static synchronized JSONObject getData(Context context, JSONObject response) throws JSONException {
        if (response.getBoolean("result")) {
            return response.getJSONObject("data");
        } else {
            ToastUtil.show(context, response.getString("ErrorInfo"));
            return response;
        }
    }

    /**
     * Returns null on failure. Callers must check for null after the toast has been shown.
     */
    public static synchronized JSONArray getArray(Context context, JSONObject response) throws JSONException {
        if (response.getBoolean("result")) {
            return response.getJSONArray("data");
        } else {
            ToastUtil.show(context, response.getString("ErrorInfo"));
            return null;
        }
    }
}
