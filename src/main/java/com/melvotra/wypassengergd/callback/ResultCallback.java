package com.melvotra.wypassengergd.callback;

public interface ResultCallback {
    void onFinish();

    void onFail(String errorInfo);

    void onError(int statusCode);
}
