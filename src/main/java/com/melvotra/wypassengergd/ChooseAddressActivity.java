/*
 * Lets the user type a keyword, searches AMap places in the city taken from the city extra, lists
 * the hits, and returns the tapped one to the caller. The search callback replaces pois and
 * rebuilds the adapter from it, so row positions and list indexes always line up, and the item
 * click reads pois by that position. An empty keyword stops before any search is sent.
 */
package com.melvotra.wypassengergd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.melvotra.wypassengergd.common.ToastUtil;
import com.melvotra.wypassengergd.nav.EditTextUtil;
import com.melvotra.wypassengergd.nav.TitleBarHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Searches places by keyword in the city of the extra city; a pick returns it as extra poi.
 */
public class ChooseAddressActivity extends AppCompatActivity {
    /**
     * Holds the hits of the latest search. It starts empty, so nothing can be tapped before a
     * search answers, and each result replaces it whole rather than adding to it.
     */
    private ArrayList<PoiItem> pois = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_address);
        // The value read from the city extra is used twice: as the title and as the third Query
        // argument, which limits the search to that city. The caller must put this extra, as
        // ChooseCityActivity does.
        final String city = ((com.requiem.pinyinlistlib.b.a) getIntent().getSerializableExtra("city")).a();
        TitleBarHelper.initTitleBar(this, city);
        final EditText keywordText = (EditText) findViewById(R.id.et_keyword);
        final ListView listView = (ListView) findViewById(R.id.lv_address);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The PoiItem goes back as the poi extra, and ChooseCityActivity forwards this
                // same Intent to its own caller.
                setResult(RESULT_OK, new Intent().putExtra("poi", pois.get(position)));
                finish();
            }
        });
        findViewById(R.id.bt_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = EditTextUtil.getText(keywordText);
                // Only an exactly empty keyword is refused here.
                if (keyword.equals("")) {
                    ToastUtil.show(ChooseAddressActivity.this, "请输入地点关键字！");
                    return;
                }
                // The second Query argument is left empty, so only the keyword and the city narrow
                // the search.
                PoiSearch search = new PoiSearch(ChooseAddressActivity.this, new PoiSearch.Query(keyword, "", city));
                search.setOnPoiSearchListener(new PoiSearch.OnPoiSearchListener() {
                    @Override
                    public void onPoiSearched(PoiResult result, int rCode) {
                        // rCode is not checked; the list is rebuilt from whatever the result
                        // holds. An empty hit list still replaces the adapter, clearing old rows,
                        // after the toast.
                        pois = result.getPois();
                        if (pois.isEmpty()) {
                            ToastUtil.show(ChooseAddressActivity.this, "没有找到相关地点！");
                        }
                        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
                        for (PoiItem poi : pois) {
                            HashMap<String, String> row = new HashMap<>();
                            row.put("title", poi.getTitle());
                            row.put("snippet", poi.getSnippet());
                            rows.add(row);
                        }
                        // simple_list_item_2 shows title in text1 and snippet in text2, matched by
                        // the order of the two arrays.
                        listView.setAdapter(new SimpleAdapter(ChooseAddressActivity.this, rows, android.R.layout.simple_list_item_2,
                                new String[]{"title", "snippet"}, new int[]{android.R.id.text1, android.R.id.text2}));
                    }

                    @Override
                    public void onPoiItemSearched(PoiItem item, int rCode) {
                    }
                });
                // The call returns at once, and onPoiSearched runs later with the hits.
                search.searchPOIAsyn();
            }
        });
    }
}
