/*
 * Contract for a request that ends in failure, a string result or an HTTP-style status code.
 */
package com.melvotra.wypassengergd.callback;

public interface ResultCallback {
    void onFailure();

    void onSuccess(String result);

    void onError(int statusCode);
}
