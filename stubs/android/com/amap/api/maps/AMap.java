// Stand-in for the AMap 3D map SDK's AMap controller (not available here): keeps camera, markers and
// "my location" state in memory and calls the app's listeners; nothing is rendered.
package com.amap.api.maps;

import android.location.Location;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import java.util.ArrayList;
import java.util.List;

public class AMap {
    public static final int LOCATION_TYPE_SHOW = 0, LOCATION_TYPE_LOCATE = 1;

    public interface OnMapLoadedListener { void onMapLoaded(); }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    private final TextureMapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    private boolean cameraSet, located, myLocationEnabled, loaded;
    private int myLocationType = LOCATION_TYPE_LOCATE;
    private LocationSource source;
    private OnMapLoadedListener loadedListener;
    private OnCameraChangeListener cameraListener;
    MyLocationStyle myLocationStyle;
    Location myLocation;
    float myLocationRotateAngle;

    private final LocationSource.OnLocationChangedListener fixListener = new LocationSource.OnLocationChangedListener() {
        @Override public void onLocationChanged(Location l) {
            if (l == null || !myLocationEnabled) return;
            myLocation = l;
            if (myLocationType == LOCATION_TYPE_LOCATE && !located) {
                located = true;
                moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(l.getLatitude(), l.getLongitude()),
                        cameraSet ? camera.zoom : 17));
            }
        }
    };

    AMap(TextureMapView view) { this.view = view; }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setLocationSource(LocationSource s) {
        if (myLocationEnabled && source != null) source.deactivate();
        source = s;
        if (myLocationEnabled && source != null) source.activate(fixListener);
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) return;
        myLocationEnabled = enabled;
        if (source == null) return;
        if (enabled) {
            located = false;
            source.activate(fixListener);
        } else {
            source.deactivate();
        }
    }

    public void setMyLocationType(int type) { myLocationType = type; }

    public void setMyLocationStyle(MyLocationStyle style) { myLocationStyle = style; }

    public void setMyLocationRotateAngle(float angle) { myLocationRotateAngle = angle; }

    /** Fires once per map view, as soon as the view is attached to its window. */
    public void setOnMapLoadedListener(OnMapLoadedListener l) {
        loadedListener = l;
        if (view.isAttachedToWindow()) viewUp();
    }

    void viewUp() {
        if (loaded || loadedListener == null) return;
        loaded = true;
        loadedListener.onMapLoaded();
    }

    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraListener = l; }

    public void moveCamera(CameraUpdate u) {
        if (u == null) return;
        cameraSet = true;
        camera = new CameraPosition(u.target, u.zoom, camera.tilt, camera.bearing);
        CameraPosition c = camera;
        if (cameraListener != null) {
            cameraListener.onCameraChange(c);
            cameraListener.onCameraChangeFinish(c);
        }
    }

    public CameraPosition getCameraPosition() { return camera; }

    public Marker addMarker(MarkerOptions o) {
        Marker m = new Marker(o, markers);
        markers.add(m);
        return m;
    }

    void restoreCamera(double lat, double lng, float zoom) {
        camera = new CameraPosition(new LatLng(lat, lng), zoom, camera.tilt, camera.bearing);
        cameraSet = true;
    }

    void cleanup() {
        if (myLocationEnabled && source != null) source.deactivate();
        myLocationEnabled = false;
        markers.clear();
        loadedListener = null;
        cameraListener = null;
    }
}
