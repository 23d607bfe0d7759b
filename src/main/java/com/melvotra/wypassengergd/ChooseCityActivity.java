/*
 * Lists either the served departure cities or the lines leaving one city, fetched from the server,
 * and returns the user's choice. Each entry of the server array is kept in places, index for index
 * with the names shown, so a tap finds its JSON object by position. In departure mode a tap does
 * not finish at once: it opens ChooseAddressActivity with the city name, and onActivityResult
 * passes the chosen address back unchanged. In destination mode the tap builds the result from the
 * line object itself.
 */
package com.melvotra.wypassengergd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.melvotra.wypassengergd.common.ErrorHandler;
import com.melvotra.wypassengergd.common.HttpClient;
import com.melvotra.wypassengergd.common.JsonCallback;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.nav.ResponseParser;
import com.melvotra.wypassengergd.nav.TitleBarHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Without extras: the served cities; a pick chooses an address there and returns it as extra poi.
 * With isToCity and fromCityID: the lines from that city; a pick returns the destination city as
 * poi and the line's id as lid.
 */
public class ChooseCityActivity extends AppCompatActivity {
    /**
     * Filled once by the response, in the same order as the adapter's names. It is final so the
     * click listener always sees the same list.
     */
    private final ArrayList<JSONObject> places = new ArrayList<>();
    /**
     * Read once from the isToCity extra. It picks the title, the URL and the click handling, and
     * defaults to false, the departure-city mode.
     */
    private boolean isToCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_city);
        isToCity = getIntent().getBooleanExtra("isToCity", false);
        TitleBarHelper.initTitleBar(this, isToCity ? "选择目的城市" : "选择出发城市");
        final ListView listView = (ListView) findViewById(R.id.lv_city);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject place = places.get(position);
                if (isToCity) {
                    Intent data = new Intent();
                    // The line's cid becomes the PoiItem id, and name fills both title and
                    // snippet. The opt calls never throw: a missing lat or lng becomes NaN and a
                    // missing string becomes empty.
                    data.putExtra("poi", new PoiItem(place.optString("cid"), new LatLonPoint(place.optDouble("lat"), place.optDouble("lng")), place.optString("name"), place.optString("name")));
                    // An object without lid sends an empty string.
                    data.putExtra("lid", place.optString("lid"));
                    setResult(RESULT_OK, data);
                    finish();
                } else {
                    // Only the name is set on the object handed to ChooseAddressActivity, which
                    // reads it back with a().
                    com.requiem.pinyinlistlib.b.a city = new com.requiem.pinyinlistlib.b.a();
                    city.a(place.optString("name"));
                    Intent intent = new Intent(ChooseCityActivity.this, ChooseAddressActivity.class);
                    intent.putExtra("city", city);
                    // Request code 1 is not checked in onActivityResult, so any RESULT_OK answer
                    // is forwarded.
                    startActivityForResult(intent, 1);
                }
            }
        });
        // In destination mode the fromCityID extra goes into the lines query as cid. A missing
        // extra is concatenated as the text null.
        String url = isToCity ? ApiUrls.linesUrl(getIntent().getStringExtra("fromCityID")) : ApiUrls.citiesUrl();
        new HttpClient().request(this, url, "GET", null, new JsonCallback() {
            @Override
            public void onFailure() {
                ErrorHandler.showNetworkError(ChooseCityActivity.this);
            }

            @Override
            public void onError(int responseCode) {
                ErrorHandler.showError(ChooseCityActivity.this, responseCode);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONArray array = ResponseParser.getArray(ChooseCityActivity.this, response);
                    // When getArray returns null, the list stays empty.
                    if (array == null) return;
                    ArrayList<String> names = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        // Each object is stored before its name is read. An item without a name
                        // throws from getString, and the adapter is then never set.
                        places.add(array.getJSONObject(i));
                        names.add(array.getJSONObject(i).getString("name"));
                    }
                    listView.setAdapter(new ArrayAdapter<>(ChooseCityActivity.this, android.R.layout.simple_list_item_1, names));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On cancel this screen stays open so another city can be chosen. On OK the address
        // Intent, holding the poi extra, becomes this screen's own result.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
