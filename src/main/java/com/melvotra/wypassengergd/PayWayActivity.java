/*
 * Shows the fare for one itinerary and lets the passenger pay either from their balance or through
 * WeChat Pay. onCreate wires the two checkboxes so they act as one choice and loads the order
 * details, which sets orderId and flags a balance too low to cover the fare. The pay button asks
 * the server for signed WeChat payment fields and sends them through the WeChat SDK. It registers
 * a callback with WXPayEntryActivity, and that callback later calls checkPayResult to confirm the
 * payment on the server. The "force" extra stops the passenger from leaving before paying.
 */
package com.melvotra.wypassengergd;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melvotra.wypassengergd.common.ErrorHandler;
import com.melvotra.wypassengergd.common.ToastUtil;
import com.melvotra.wypassengergd.callback.StateListener;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.nav.DialogFactory;
import com.melvotra.wypassengergd.nav.PrefsHelper;
import com.melvotra.wypassengergd.nav.ResponseParser;
import com.melvotra.wypassengergd.nav.WxPayHelper;
import com.melvotra.wypassengergd.network.ApiRequest;
import com.melvotra.wypassengergd.network.ResponseCallback;
import com.melvotra.wypassengergd.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PayWayActivity extends AppCompatActivity {
    private AlertDialog loadingDialog;
    /**
     * Set once, when the server reports a balance below the fare, and never cleared; while it is
     * set the balance checkbox cannot stay checked.
     */
    private boolean insufficientBalance;
    /**
     * Filled in only by the order-details response; the pay request reads it, so it is null until
     * that response arrives.
     */
    private String orderId;
    /**
     * Set from the WeChat prepay data inside the success callback, just before checkPayResult
     * reads it.
     */
    private String outTradeNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_way);
        View layout = findViewById(R.id.titleBarView);
        layout.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the force extra, the back arrow goes through onBackPressed, which shows a
                // toast instead of closing; without it, the screen simply finishes.
                if (getIntent().getBooleanExtra("force", false))
                    onBackPressed();
                else finish();
            }
        });
        ((TextView) layout.findViewById(R.id.title)).setText("选择支付方式");
        final View pocketLayout = findViewById(R.id.ll_pocketPay);
        final View wxLayout = findViewById(R.id.ll_wxPay);
        final CheckBox pocketCheck = (CheckBox) findViewById(R.id.cb_pocketPay);
        final CheckBox wxCheck = (CheckBox) findViewById(R.id.cb_wxPay);
        // A click has already toggled the checkbox before this listener runs, so forcing it back
        // to checked means a tap never clears the selection. This makes the pair behave like radio
        // buttons.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CheckBox) v).setChecked(true);
            }
        };
        pocketCheck.setOnClickListener(listener);
        wxCheck.setOnClickListener(listener);
        pocketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pocketCheck.setChecked(true);
            }
        });
        wxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxCheck.setChecked(true);
            }
        });
        pocketCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking balance pay while the balance is too low is undone at once; otherwise
                // WeChat is unchecked, which keeps exactly one option selected.
                if (isChecked)
                    if (insufficientBalance) {
                        ToastUtil.show(PayWayActivity.this, "余额不足！");
                        buttonView.setChecked(false);
                    } else wxCheck.setChecked(false);
            }
        });
        wxCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking balance pay here fires its listener with isChecked false, which does
                // nothing, so the two listeners do not loop.
                if (isChecked)
                    pocketCheck.setChecked(false);
            }
        });
        loadingDialog = new DialogFactory().createLoadingDialog(this, null);
        loadingDialog.show();
        // The dialog cannot be dismissed by the user while the order loads; on failure or error
        // the activity finishes rather than showing an empty screen.
        loadingDialog.setCancelable(false);
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", PrefsHelper.getUid(this));
        params.put("itid", getIntent().getStringExtra("itid"));
        new ApiRequest().request(this, ApiUrls.confirmPayUrl(params.get("userid"), params.get("itid")), "GET", params, null, new ResponseCallback() {
            @Override
            public void onFailure() {
                loadingDialog.dismiss();
                ErrorHandler.showNetworkError(PayWayActivity.this);
                finish();
            }

            @Override
            public void onError(int statusCode) {
                loadingDialog.dismiss();
                ErrorHandler.showError(PayWayActivity.this, statusCode);
                finish();
            }

            @Override
            public void onSuccess(JSONObject response) {
                loadingDialog.dismiss();
                try {
                    // ResponseParser.getData extracts the data object; the keys read below must
                    // all be present, or the catch leaves the screen partly filled.
                    JSONObject object = ResponseParser.getData(PayWayActivity.this, response);
                    orderId = object.getString("oid");
                    ((TextView) findViewById(R.id.tv_fromPlace)).setText(object.getString("from_place"));
                    ((TextView) findViewById(R.id.tv_toPlace)).setText(object.getString("to_place"));
                    ((TextView) findViewById(R.id.tv_distance)).setText("约" + object.getString("nowtotalkilo") + "公里");
                    ((TextView) findViewById(R.id.tv_numOfPeople)).setText(object.getString("num") + "人");
                    ((TextView) findViewById(R.id.tv_price)).setText("￥" + object.getString("math_money"));
                    ((TextView) findViewById(R.id.tv_myPocket)).setText("余额支付（剩余￥" + object.getString("cmoney") + "）");
                    // Both amounts are compared as doubles; for example, a cmoney of 5.0 against a
                    // math_money of 12.5 shows the hint and selects WeChat. Because the flag is
                    // set after the WeChat checkbox is checked, the balance listener that this
                    // triggers sees isChecked false and does nothing.
                    if (object.getDouble("cmoney") < object.getDouble("math_money")) {
                        findViewById(R.id.tv_noEnoughHint).setVisibility(View.VISIBLE);
                        wxCheck.setChecked(true);
                        insufficientBalance = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        findViewById(R.id.bt_pay).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the WeChat selection starts a request from this button.
                if (!pocketCheck.isChecked() && wxCheck.isChecked()) {
                    loadingDialog.show();
                    HashMap<String, String> params = new HashMap<>();
                    params.put("oid", orderId);
                    params.put("uid", PrefsHelper.getUid(PayWayActivity.this));
                    new ApiRequest().request(PayWayActivity.this, ApiUrls.wxPayUrl(orderId, params.get("uid")), "GET", params, null, new ResponseCallback() {
                        @Override
                        public void onFailure() {
                            loadingDialog.dismiss();
                            ErrorHandler.showNetworkError(PayWayActivity.this);
                        }

                        @Override
                        public void onError(int statusCode) {
                            loadingDialog.dismiss();
                            ErrorHandler.showError(PayWayActivity.this, statusCode);
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                final JSONObject objdata = ResponseParser.getData(PayWayActivity.this, response);
                                // The same app id is passed to the API factory and set on the
                                // request, so the request matches the registered API.
                                IWXAPI api = WxPayHelper.getWxApi(PayWayActivity.this, "YOUR_WX_APP_ID");
                                PayReq request = new PayReq();
                                request.appId = "YOUR_WX_APP_ID";
                                request.partnerId = objdata.getString("mch_id");
                                request.prepayId = objdata.getString("prepay_id");
                                request.packageValue = "Sign=WXPay";
                                // Signed by the server, which alone holds the merchant key
                                request.nonceStr = objdata.getString("noncestr");
                                request.timeStamp = objdata.getString("timestamp");
                                request.sign = objdata.getString("sign");
                                // The callback is registered before sendReq so that
                                // WXPayEntryActivity has it when the WeChat result comes back.
                                // objdata is final so the callback can read out_trade_no later.
                                WXPayEntryActivity.setPayCallback(new StateListener() {
                                    @Override
                                    public void onSuccess() {
                                        try {
                                            outTradeNo = objdata.getString("out_trade_no");
                                            checkPayResult();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void onError() {
                                        WxPayHelper.showUnknownError(PayWayActivity.this);
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                                api.sendReq(request);
                                // The dialog is hidden as soon as the request is handed to WeChat;
                                // checkPayResult does not show it again.
                                loadingDialog.dismiss();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                loadingDialog.dismiss();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Without the force extra, back works as usual; with it, the passenger is only told to
        // finish paying.
        if (!getIntent().getBooleanExtra("force", false))
            super.onBackPressed();
        else ToastUtil.show(this, "您必须先完成支付才能继续使用！");
    }

    /**
     * Asks the server whether the WeChat trade recorded in outTradeNo was paid. Only a positive
     * result from ResponseParser.checkResult returns RESULT_OK to the caller and closes the
     * screen; any other result leaves the passenger on this screen.
     */
    public void checkPayResult() {
        HashMap<String, String> params = new HashMap<>();
        params.put("out_trade_no", outTradeNo);
        new ApiRequest().request(this, ApiUrls.wxResultUrl(outTradeNo), "GET", params, null, new ResponseCallback() {
            @Override
            public void onFailure() {
                loadingDialog.dismiss();
                ErrorHandler.showNetworkError(PayWayActivity.this);
            }

            @Override
            public void onError(int statusCode) {
                loadingDialog.dismiss();
                ErrorHandler.showError(PayWayActivity.this, statusCode);
            }

            @Override
            public void onSuccess(JSONObject response) {
                loadingDialog.dismiss();
                try {
                    if (ResponseParser.checkResult(PayWayActivity.this, response)) {
                        ToastUtil.show(PayWayActivity.this, "支付成功！");
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
