// Stand-in for the AMap 3D map SDK's BitmapDescriptorFactory (not available here).
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromResource(int resId) { return new BitmapDescriptor(null, resId); }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) { return new BitmapDescriptor(bitmap, 0); }
}
