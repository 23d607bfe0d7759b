// Stand-in for the AMap 3D map SDK's MarkerOptions (not available here).
package com.amap.api.maps.model;

public final class MarkerOptions {
    private LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng p) { position = p; return this; }

    public MarkerOptions icon(BitmapDescriptor d) { icon = d; return this; }

    public LatLng getPosition() { return position; }
}
