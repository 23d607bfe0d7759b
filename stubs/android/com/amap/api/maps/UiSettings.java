// Stand-in for the AMap 3D map SDK's UiSettings (not available here): stores the control flags.
package com.amap.api.maps;

public class UiSettings {
    boolean myLocationButton, scaleControls, compass, zoomControls = true;

    public void setMyLocationButtonEnabled(boolean b) { myLocationButton = b; }

    public void setScaleControlsEnabled(boolean b) { scaleControls = b; }

    public void setCompassEnabled(boolean b) { compass = b; }

    public void setZoomControlsEnabled(boolean b) { zoomControls = b; }
}
