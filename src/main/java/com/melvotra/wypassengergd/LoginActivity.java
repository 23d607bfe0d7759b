/*
 * Acts as the entry screen. With a saved uid it goes straight to MainActivity; otherwise it takes
 * phone and password, asks the server, and on a good answer saves the returned uid and moves on.
 * The uid in preferences is the shared login state: SettingActivity removes it to log out, and
 * other screens read it for their requests. The loading dialog is shown before the request and
 * dismissed first in every callback, so it never stays up.
 */
package com.melvotra.wypassengergd;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.melvotra.wypassengergd.common.ErrorHandler;
import com.melvotra.wypassengergd.common.ToastUtil;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.nav.DialogFactory;
import com.melvotra.wypassengergd.nav.EditTextUtil;
import com.melvotra.wypassengergd.nav.IntentHelper;
import com.melvotra.wypassengergd.nav.PrefsHelper;
import com.melvotra.wypassengergd.nav.ResponseParser;
import com.melvotra.wypassengergd.network.ApiRequest;
import com.melvotra.wypassengergd.network.ResponseCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: a stored uid opens the main screen at once, else the user logs in.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Created only when the login form is built; the early return for a saved uid leaves it null.
     */
    private AlertDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any non-empty uid counts as logged in, and the server is not asked.
        if (!PrefsHelper.getUid(this).equals("")) {
            // The return skips setContentView and the listeners.
            IntentHelper.startActivityAndFinish(this, MainActivity.class);
            return;
        }
        setContentView(R.layout.activity_login);
        loadingDialog = new DialogFactory().createLoadingDialog(this, null);
        final EditText phoneText = (EditText) findViewById(R.id.et_phone);
        final EditText passwordText = (EditText) findViewById(R.id.et_password);
        findViewById(R.id.bt_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EditTextUtil.getText(phoneText).equals("") || EditTextUtil.getText(passwordText).equals("")) {
                    ToastUtil.show(LoginActivity.this, "请输入手机号和密码！");
                    return;
                }
                HashMap<String, String> params = new HashMap<>();
                try {
                    // Both values are URL-encoded once here because loginUrl pastes them into the
                    // query as they are. The same encoded values also go into params.
                    params.put("phone", URLEncoder.encode(EditTextUtil.getText(phoneText), "UTF-8"));
                    params.put("password", URLEncoder.encode(EditTextUtil.getText(passwordText), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Shown before the request so the user can't start a second login while one is
                // running.
                loadingDialog.show();
                new ApiRequest().request(LoginActivity.this, ApiUrls.loginUrl(params.get("phone"), params.get("password")), "GET", params, null, new ResponseCallback() {
                    @Override
                    public void onFailure() {
                        loadingDialog.dismiss();
                        ErrorHandler.showNetworkError(LoginActivity.this);
                    }

                    @Override
                    public void onError(int statusCode) {
                        loadingDialog.dismiss();
                        ErrorHandler.showError(LoginActivity.this, statusCode);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        loadingDialog.dismiss();
                        try {
                            // When checkResult returns false, nothing is stored and the form stays
                            // open.
                            if (ResponseParser.checkResult(LoginActivity.this, response)) {
                                // The uid sits under data in the response. commit writes
                                // synchronously, so it is stored before MainActivity starts.
                                PrefsHelper.getEditor(LoginActivity.this).putString("uid", response.getJSONObject("data").getString("uid")).commit();
                                IntentHelper.startActivityAndFinish(LoginActivity.this, MainActivity.class);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
