/*
 * Contract for an operation that ends in success, error or cancellation.
 */
package com.melvotra.wypassengergd.callback;

public interface StateListener {
    void onSuccess();

    void onError();

    void onCancel();
}
