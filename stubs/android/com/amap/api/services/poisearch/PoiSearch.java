// Stand-in for the AMap search SDK's PoiSearch (not available here): keyword search within a city over the
// offline places table, answered asynchronously on the main thread.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceTable;
import com.amap.api.services.core.PoiItem;
import java.util.ArrayList;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        final String keyword, type, city;

        public Query(String keyword, String type, String city) { this.keyword = keyword; this.type = type; this.city = city; }
    }

    final Context context;
    private final Query query;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) { this.context = context; this.query = query; }

    public void setOnPoiSearchListener(OnPoiSearchListener l) { listener = l; }

    public void searchPOIAsyn() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (listener != null) listener.onPoiSearched(new PoiResult(search()), 1000);
            }
        });
    }

    private ArrayList<PoiItem> search() {
        ArrayList<PoiItem> out = new ArrayList<PoiItem>();
        // The query's type is never read and results are not paged, unlike the AMap search, which
        // filters by type and returns one page at a time.
        String city = bare(query.city), kw = query.keyword == null ? "" : query.keyword.trim();
        int i = 0;
        for (PlaceTable.Place p : PlaceTable.all()) {
            i++;
            if (!city.isEmpty() && !city.equals(bare(p.city))) continue;
            String address = p.formatAddress();
            if (!p.name.contains(kw) && !address.contains(kw)) continue;
            PoiItem item = new PoiItem("P" + i, new LatLonPoint(p.latitude, p.longitude), p.name, address);
            item.setCityName(p.city);
            out.add(item);
        }
        return out;
    }

    private static String bare(String city) {
        String c = city == null ? "" : city.trim();
        return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }
}
