/*
 * Supports WeChat Pay in the app: it hands out an SDK handle already registered with the app id,
 * signs a PayReq with the API key, and shows a toast for errors it cannot explain.
 */
package com.melvotra.wypassengergd.nav;

import android.content.Context;

import com.melvotra.wypassengergd.common.ToastUtil;
import com.melvotra.wypassengergd.network.Md5Util;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.TreeMap;

public class WxPayHelper {

    public static IWXAPI getWxApi(Context context, String appId) {
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId);
        // Registration happens here so every caller gets a handle that is already registered.
        api.registerApp(appId);
        return api;
    }

    /**
     * WeChat Pay's signature: the MD5 of the request's fields as key-sorted k=v pairs joined by &,
     * followed by &key= and the API key, in upper case.
     */
    public static String buildSignature(PayReq request, String apiKey) {
        // TreeMap iterates keys in ascending order: appid, noncestr, package, partnerid, prepayid,
        // timestamp, the sorted order the signature needs.
        TreeMap<String, String> fields = new TreeMap<>();
        fields.put("appid", request.appId);
        fields.put("noncestr", request.nonceStr);
        fields.put("package", request.packageValue);
        fields.put("partnerid", request.partnerId);
        fields.put("prepayid", request.prepayId);
        fields.put("timestamp", request.timeStamp);
        StringBuilder text = new StringBuilder();
        for (String key : fields.keySet()) {
            text.append(key).append('=').append(fields.get(key)).append('&');
        }
        // The text ends like "prepayid=P&timestamp=T&key=K"; the & after the last pair is what
        // separates it from key=.
        text.append("key=").append(apiKey);
        return Md5Util.md5(text.toString()).toUpperCase();
    }

    public static void showUnknownError(Context context) {
        ToastUtil.show(context, "支付出现未知错误，请稍后重试！");
    }
}
