/*
 * Shows the signed-in user's trips and lets a finished, unrated trip be opened for rating.
 * onResume reloads the list every time the screen comes back, so a trip just rated in RateActivity
 * reappears with its new state. The response array is kept in trips, so a tap at a position reads
 * the same object that row was built from.
 */
package com.melvotra.wypassengergd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.melvotra.wypassengergd.common.ErrorHandler;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.nav.PrefsHelper;
import com.melvotra.wypassengergd.nav.ResponseParser;
import com.melvotra.wypassengergd.nav.TitleBarHelper;
import com.melvotra.wypassengergd.network.ApiRequest;
import com.melvotra.wypassengergd.network.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's trips; a finished trip not rated yet opens the rating screen.
 */
public class ItinaryActivity extends AppCompatActivity {
    /**
     * Kept as a field because the callback in onResume sets its adapter.
     */
    private ListView listView;
    /**
     * Null until the first response, and set only when getArray yields an array.
     */
    private JSONArray trips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_itinary);
        TitleBarHelper.initTitleBar(this, "我的行程");
        listView = (ListView) findViewById(R.id.lv_itinary);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only after trips is assigned, so trips is non-null whenever a row can
                // be tapped.
                JSONObject trip = trips.optJSONObject(position);
                // Both conditions must hold: status must equal the finished text exactly, and
                // commented must be false or absent, since optBoolean defaults to false. Any other
                // tap does nothing.
                if (trip.optString("status").equals("已完成") && !trip.optBoolean("commented")) {
                    Intent intent = new Intent(ItinaryActivity.this, RateActivity.class);
                    // Sent as a long because RateActivity reads it with getLongExtra.
                    intent.putExtra("itid", trip.optLong("itid"));
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        HashMap<String, String> params = new HashMap<>();
        // The uid saved at login goes both into params and into the URL.
        params.put("userid", PrefsHelper.getUid(this));
        new ApiRequest().request(this, ApiUrls.itineraryUrl(params.get("userid")), "GET", params, null, new ResponseCallback() {
            @Override
            public void onFailure() {
                ErrorHandler.showNetworkError(ItinaryActivity.this);
            }

            @Override
            public void onError(int statusCode) {
                ErrorHandler.showError(ItinaryActivity.this, statusCode);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray array = ResponseParser.getArray(ItinaryActivity.this, response);
                    if (array == null) return;
                    trips = array;
                    ArrayList<HashMap<String, String>> rows = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject trip = array.getJSONObject(i);
                        HashMap<String, String> row = new HashMap<>();
                        // getString throws on a missing field, and then no new adapter is set.
                        row.put("from", trip.getString("from_place"));
                        row.put("to", trip.getString("to_place"));
                        row.put("status", trip.getString("status"));
                        // total is divided by 100 and shown with two decimals after the yuan sign:
                        // 1234 becomes 12.34 and 5 becomes 0.05.
                        row.put("total", "￥" + String.format("%.2f", trip.getLong("total") / 100d));
                        rows.add(row);
                    }
                    listView.setAdapter(new SimpleAdapter(ItinaryActivity.this, rows, R.layout.item_itinary,
                            new String[]{"from", "to", "status", "total"},
                            new int[]{R.id.tv_fromPlace, R.id.tv_toPlace, R.id.tv_status, R.id.tv_total}));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
