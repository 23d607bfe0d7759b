// Stand-in for the AMap 3D map SDK's MyLocationStyle (not available here): holds the location dot icon.
package com.amap.api.maps.model;

public final class MyLocationStyle {
    BitmapDescriptor icon;

    public MyLocationStyle myLocationIcon(BitmapDescriptor d) { icon = d; return this; }
}
