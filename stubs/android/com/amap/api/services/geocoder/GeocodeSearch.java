// Stand-in for the AMap search SDK's GeocodeSearch (not available here): reverse geocoding against the
// offline places table, answered asynchronously on the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceTable;

public class GeocodeSearch {
    public static final String AMAP = "autonavi", GPS = "gps";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    final Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) { this.context = context; }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener l) { listener = l; }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                if (listener == null) return;
                LatLonPoint p = query.getPoint();
                // Radius and coordinate type are never read: the nearest offline place comes back
                // however far away, unlike the AMap service, which searches within the radius.
                PlaceTable.Place place = PlaceTable.nearest(p.getLatitude(), p.getLongitude());
                listener.onRegeocodeSearched(new RegeocodeResult(query, new RegeocodeAddress(place)), 1000);
            }
        });
    }
}
