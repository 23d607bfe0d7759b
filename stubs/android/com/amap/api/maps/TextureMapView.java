// Stand-in for the AMap 3D map SDK's TextureMapView (not available here): a plain coloured FrameLayout
// owning one AMap; no tiles are rendered.
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class TextureMapView extends FrameLayout {
    private static final String LAT = "amap.camera.lat", LNG = "amap.camera.lng", ZOOM = "amap.camera.zoom";
    private AMap map;
    boolean resumed;

    public TextureMapView(Context context) { this(context, null); }

    public TextureMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFDDE6D5);
    }

    public AMap getMap() {
        if (map == null) map = new AMap(this);
        return map;
    }

    public void onCreate(Bundle state) {
        if (state != null && state.containsKey(LAT))
            getMap().restoreCamera(state.getDouble(LAT), state.getDouble(LNG), state.getFloat(ZOOM));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getMap().viewUp();
    }

    public void onResume() { resumed = true; }

    public void onPause() { resumed = false; }

    public void onDestroy() {
        resumed = false;
        if (map != null) map.cleanup();
    }

    public void onSaveInstanceState(Bundle out) {
        if (out == null) return;
        com.amap.api.maps.model.CameraPosition c = getMap().getCameraPosition();
        out.putDouble(LAT, c.target.latitude);
        out.putDouble(LNG, c.target.longitude);
        out.putFloat(ZOOM, c.zoom);
    }
}
