/*
 * request sends a signed API call in two steps. It first gets a ticket from TicketManager, then
 * turns the signing parameters into a key-sorted, index-keyed map and passes that map with the
 * ticket to ApiUrls.signedParams; the result is appended to the URL. sendRequest then checks the
 * reply's ErrorCode. Code 103 clears the cached ticket and restarts request. Code 603 shows a
 * dialog whose button removes the saved uid and exits the process. Any other reply goes to the
 * caller's onSuccess. Failures and HTTP errors from either step go straight to the caller's
 * callback.
 */
package com.melvotra.wypassengergd.network;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.melvotra.wypassengergd.common.HttpClient;
import com.melvotra.wypassengergd.common.JsonCallback;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.nav.PrefsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiRequest {

	private HttpClient client;

	/**
	 * signParams is passed along only so that a retry after code 103 can rebuild the signature
	 * with a fresh ticket; params go to the client unchanged.
	 */
	private void sendRequest(final Context context, final String url, final String signature,
			final String method, final HashMap<String, String> signParams,
			final HashMap<String, String> params, final ResponseCallback callback) {
		client.request(context, url + signature, method, params, new JsonCallback() {

			@Override
			public void onSuccess(JSONObject result) {
				try {
					String errorCode = result.getString("ErrorCode");
					if (errorCode.equals("103")) {
						// ticket 过期或无效: signed again with a new ticket
						TicketManager.clearTicket();
						// The cleared ticket makes request fetch a new one. The same callback then
						// gets only the reply to the retried call, never this 103 reply.
						request(context, url, method, signParams, params, callback);
					} else if (errorCode.equals("603")) {
						// 多次登录，被挤出
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("警告");
						TextView tv = new TextView(context);
						tv.setText("您的账号在其他设备登录！");
						builder.setView(tv);
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences.Editor editor = PrefsHelper.getEditor(context);
								editor.remove("uid");
								editor.commit();
								System.exit(0);
							}
						});
						builder.show();
					} else {
						callback.onSuccess(result);
					}
				} catch (JSONException e) {
					// A reply with no string ErrorCode is handed to the caller unchanged, as a
					// success.
					callback.onSuccess(result);
				}
			}

			@Override
			public void onFailure() {
				callback.onFailure();
			}

			@Override
			public void onError(int responseCode) {
				callback.onError(responseCode);
			}
		});
	}

	public void request(final Context context, final String url,
			final String method, final HashMap<String, String> signParams,
			final HashMap<String, String> params,
			final ResponseCallback callback) {
		// The client is created on first use and reused for later calls on this instance;
		// sendRequest depends on this, since request is the only path that reaches it.
		if (this.client == null) {
			this.client = new HttpClient();
		}
		// callback.onFailure is forwarded from both the ticket fetch and the main request.
		TicketManager.fetchTicket(context, new TicketCallback() {
			@Override
			public void onSuccess(String ticket) {
				// With no signParams, null is passed to signedParams in place of the index map.
				HashMap<Integer, Object> signParamsInt = null;
				if (signParams != null) {
					signParamsInt = new HashMap<Integer, Object>();
					List<Map.Entry<String, String>> mapping = new ArrayList<Map.Entry<String, String>>(signParams
							.entrySet());
					Collections.sort(mapping,
							new Comparator<Map.Entry<String, String>>() {
								@Override
								public int compare(Map.Entry<String, String> e1, Map.Entry<String, String> e2) {
									return e1.getKey().compareTo(e2.getKey());
								}
							});
					// Only values are kept, keyed by their sorted position. Example: {b=2, a=1}
					// sorts to a, b and becomes {0=1, 1=2}.
					for (int i = 0; i < mapping.size(); i++) {
						signParamsInt.put(i, mapping.get(i).getValue());
					}
				}
				ApiRequest.this.sendRequest(context, url,
						ApiUrls.signedParams(signParamsInt, ticket), method,
						signParams, params, callback);
			}

			@Override
			public void onFailure() {
				callback.onFailure();
			}

			@Override
			public void onError(int responseCode) {
				callback.onError(responseCode);
			}
		});
	}

}
