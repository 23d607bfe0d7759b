// Stand-in for the AMap 3D map SDK's Marker (not available here): lives in its map's marker list until destroyed.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final LatLng position;
    final BitmapDescriptor icon;
    private List<Marker> owner;

    /** Created by AMap.addMarker; owner is the map's marker list. */
    public Marker(MarkerOptions o, List<Marker> owner) {
        position = o.getPosition();
        icon = o.icon;
        this.owner = owner;
    }

    public void destroy() {
        if (owner != null) owner.remove(this);
        owner = null;
    }

    public LatLng getPosition() { return position; }
}
