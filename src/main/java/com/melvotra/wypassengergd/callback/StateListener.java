package com.melvotra.wypassengergd.callback;

public interface StateListener {
    void onStart();

    void onCancel();

    void onEnd();
}
