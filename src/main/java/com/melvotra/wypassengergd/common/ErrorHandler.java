/*
 * Turns the two kinds of request failure into short toasts: one for an unreachable server and one
 * that shows the status code.
 */
package com.melvotra.wypassengergd.common;

import android.content.Context;

public class ErrorHandler {

    public static void showNetworkError(Context context) {
        ToastUtil.show(context, "网络连接失败，请检查网络后重试！");
    }

    public static void showError(Context context, int statusCode) {
        ToastUtil.show(context, "服务器异常（" + statusCode + "），请稍后重试！");
    }
}
