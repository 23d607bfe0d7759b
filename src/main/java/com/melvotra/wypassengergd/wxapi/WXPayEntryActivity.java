/*
 * Receives WeChat Pay results: the activity shows a loading layout, passes its launching intent
 * and any later one to the WeChat API, and onResp forwards the outcome to a static listener
 * registered through setPayCallback. The listener must be set before the result arrives, otherwise
 * the outcome is only logged.
 */
package com.melvotra.wypassengergd.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.melvotra.wypassengergd.R;
import com.melvotra.wypassengergd.callback.StateListener;
import com.melvotra.wypassengergd.nav.WxPayHelper;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Static so callers can register before this activity exists; the last listener set stays
	 * until replaced.
	 */
	private static StateListener payCallback;
	private IWXAPI wxApi;

	public static void setPayCallback(StateListener callback) {
		payCallback = callback;
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only pay responses are dispatched and close this screen; any other response leaves it open.
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			Log.e("WX", resp.errCode + ":" + resp.errStr);
			if (payCallback != null) {
				// Any error code besides these three fires no callback, yet the screen still
				// closes.
				switch (resp.errCode) {
				case BaseResp.ErrCode.ERR_USER_CANCEL:
					payCallback.onCancel();
					break;
				case BaseResp.ErrCode.ERR_COMM:
					payCallback.onError();
					break;
				case BaseResp.ErrCode.ERR_OK:
					payCallback.onSuccess();
					break;
				default:
					break;
				}
			}
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_loading);
		// A BitmapDrawable without a bitmap draws nothing, leaving an empty window background.
		getWindow().setBackgroundDrawable(new BitmapDrawable());
		wxApi = WxPayHelper.getWxApi(this, "YOUR_WX_APP_ID");
		// The API parses the intent and reports results back through onResp on this activity.
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent would still return the first intent and the old result
		// would be handled again.
		setIntent(intent);
		wxApi.handleIntent(getIntent(), this);
	}

}
