// Stand-in for the AMap 3D map SDK's CameraUpdate (not available here): a target/zoom holder.
package com.amap.api.maps;

import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) { this.target = target; this.zoom = zoom; }
}
