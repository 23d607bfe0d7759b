/*
 * Covers the WeChat payment path. One test forces a pay screen for user 2's online-paid trip,
 * another routes WeChat answer codes from WXPayEntryActivity to the registered StateListener, and
 * a third pins the signing helpers. ServerTest.answer() plays WeChat's reply. The pay screen only
 * finishes once the server has recorded the payment notification, so a success code alone is not
 * enough.
 */
package com.melvotra.wypassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melvotra.wypassengergd.callback.StateListener;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.nav.WxPayHelper;
import com.melvotra.wypassengergd.network.Md5Util;
import com.melvotra.wypassengergd.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

public class PayTest extends ServerTest {

    @Test
    public void forcedWeChatPayEndsOnceTheServerHasTheMoney() throws Exception {
        logIn("2");
        long itid = finishedTrip("2", true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayWayActivity.class)
                .putExtra("force", true).putExtra("itid", "" + itid);
        PayWayActivity pay = Robolectric.buildActivity(PayWayActivity.class, intent).setup().get();
        TextView price = pay.findViewById(R.id.tv_price);
        waitFor(() -> price.length() > 0);
        // The balance of ￥1.00 is below the ￥2.86 price. That is why the not-enough hint shows,
        // pocket pay is refused, and WeChat stays checked.
        assertEquals("广州塔 花城广场 约1.1公里 1人 ￥2.86 余额支付（剩余￥1.00）", String.join(" ",
                text(pay, R.id.tv_fromPlace), text(pay, R.id.tv_toPlace), text(pay, R.id.tv_distance),
                text(pay, R.id.tv_numOfPeople), text(pay, R.id.tv_price), text(pay, R.id.tv_myPocket)));
        assertTrue(pay.findViewById(R.id.tv_noEnoughHint).isShown());
        pay.findViewById(R.id.ll_pocketPay).performClick();
        assertEquals("余额不足！", toast());
        assertFalse(((CheckBox) pay.findViewById(R.id.cb_pocketPay)).isChecked());
        assertTrue(((CheckBox) pay.findViewById(R.id.cb_wxPay)).isChecked());
        pay.onBackPressed();
        assertEquals("您必须先完成支付才能继续使用！", toast());
        assertFalse(pay.isFinishing());

        // The latest dialog is captured before the pay click. The wait below relies on that same
        // dialog being shown for the prepay request and hidden when it returns.
        Dialog loading = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.bt_pay).performClick();
        waitFor(() -> !loading.isShowing());
        // The trade number exists on the server only after the prepay request, and it is needed to
        // send the notification.
        String tradeNo = server.order(itid).getString("out_trade_no");
        // A success code before the server has the money yields the not-completed toast and leaves
        // the screen open.
        answer(0);
        waitFor(() -> "支付未完成".equals(toast()));
        // After the notification, the same success code ends the screen with RESULT_OK and the
        // order is marked paid.
        server.wxPayNotify(tradeNo);
        answer(0);
        waitFor(() -> "支付成功！".equals(toast()));
        assertTrue(pay.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertTrue(server.order(itid).getBoolean("paid"));
    }

    @Test
    public void weChatAnswerCodesReachTheCallback() {
        StringBuilder calls = new StringBuilder();
        // The callback is registered statically because every answer() call builds a fresh
        // WXPayEntryActivity, and each one must reach this listener. Codes 0, -1 and -2 map to
        // success, error and cancel in that order.
        WXPayEntryActivity.setPayCallback(new StateListener() {
            public void onSuccess() { calls.append("success "); }
            public void onError() { calls.append("error "); }
            public void onCancel() { calls.append("cancel "); }
        });
        answer(0);
        answer(-1);
        answer(-2);
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        // A response that is not a PayResp is ignored and leaves the activity open. A PayResp
        // finishes it whatever its code.
        entry.onResp(new SendAuth.Resp());
        assertEquals("success error cancel ", calls.toString());
        assertFalse(entry.isFinishing());
        entry.onResp(new PayResp());
        assertTrue(entry.isFinishing());
    }

    @Test
    public void signatures() {
        PayReq req = new PayReq();
        req.appId = "wxd930ea5d5a258f4f";
        req.partnerId = "1230000109";
        req.prepayId = "wx2014102720";
        req.packageValue = "Sign=WXPay";
        req.nonceStr = "5K8264ILTKCH16CQ";
        req.timeStamp = "1412000000";
        // The second argument is the signing key. The expected digest fixes the exact output for
        // these request fields.
        assertEquals("296AD6E2CE5B837BB39EED790874176A", WxPayHelper.buildSignature(req, "192006250b4c09247ec02edce69f6a2d"));
        HashMap<Integer, Object> values = new HashMap<>();
        // The keys are put in out of order, and the expected string fixes both the ticket suffix
        // and its signature for ticket T0.
        values.put(1, "abc");
        values.put(0, 12);
        assertEquals("&ticket=T0&sign=6df29c0776248bd965aa06bed95b6105", ApiUrls.signedParams(values, "T0"));
        // Md5Util.md5 is expected to give lowercase hex.
        assertEquals("a48788bd63a0384007cd7d089af6c610", Md5Util.md5("T0"));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
