/*
 * Takes a star score and an optional comment for the trip whose itid came from ItinaryActivity,
 * and sends them to the server as a comment request. A confirmed answer shows a toast and closes
 * the screen, after which ItinaryActivity reloads in onResume. A zero score is refused before
 * anything is sent.
 */
package com.melvotra.wypassengergd;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.melvotra.wypassengergd.common.ErrorHandler;
import com.melvotra.wypassengergd.common.ToastUtil;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.nav.EditTextUtil;
import com.melvotra.wypassengergd.nav.PrefsHelper;
import com.melvotra.wypassengergd.nav.ResponseParser;
import com.melvotra.wypassengergd.nav.TitleBarHelper;
import com.melvotra.wypassengergd.network.ApiRequest;
import com.melvotra.wypassengergd.network.ResponseCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rates the trip of the extra itid (a long) with a score and a comment.
 */
public class RateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rate);
        TitleBarHelper.initTitleBar(this, "评价行程");
        final RatingBar scoreBar = (RatingBar) findViewById(R.id.rb_score);
        final EditText commentText = (EditText) findViewById(R.id.et_comment);
        findViewById(R.id.bt_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast drops the fraction: a 3.5 rating is sent as 3, and anything below 1
                // counts as 0 and is refused.
                int score = (int) scoreBar.getRating();
                if (score == 0) {
                    ToastUtil.show(RateActivity.this, "请先为本次行程打分！");
                    return;
                }
                HashMap<String, String> params = new HashMap<>();
                // A missing itid extra becomes 0.
                params.put("itid", "" + getIntent().getLongExtra("itid", 0));
                params.put("score", "" + score);
                params.put("userid", PrefsHelper.getUid(RateActivity.this));
                try {
                    // Only the comment is encoded, because commentUrl pastes it into the query. An
                    // empty comment is allowed and sends empty content.
                    params.put("content", URLEncoder.encode(EditTextUtil.getText(commentText), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The four values are read back from params, so the URL and params carry the same
                // text.
                new ApiRequest().request(RateActivity.this, ApiUrls.commentUrl(params.get("itid"), params.get("score"), params.get("content"), params.get("userid")), "GET", params, null, new ResponseCallback() {
                    @Override
                    public void onFailure() {
                        ErrorHandler.showNetworkError(RateActivity.this);
                    }

                    @Override
                    public void onError(int statusCode) {
                        ErrorHandler.showError(RateActivity.this, statusCode);
                    }

                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // A refused answer leaves the screen open so the user can send again.
                            if (ResponseParser.checkResult(RateActivity.this, response)) {
                                ToastUtil.show(RateActivity.this, "评价成功！");
                                finish();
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
