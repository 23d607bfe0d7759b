// Stand-in for the AMap 3D map SDK's CameraUpdateFactory (not available here): builds camera targets/zooms.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) { return new CameraUpdate(target, zoom); }

    /** Centres on the bounds; zoom is roughly log2(360 / span), clamped to 3..19 (padding is ignored). */
    public static CameraUpdate newLatLngBounds(LatLngBounds b, int paddingPx) {
        LatLng sw = b.southwest, ne = b.northeast;
        double span = Math.max(ne.latitude - sw.latitude, ne.longitude - sw.longitude);
        double zoom = span <= 0 ? 19 : Math.log(360 / span) / Math.log(2);
        zoom = Math.max(3, Math.min(19, zoom));
        return new CameraUpdate(new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2), (float) zoom);
    }
}
