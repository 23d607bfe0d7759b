// Stand-in for the AMap 3D map SDK's BitmapDescriptor (not available here): a bitmap, or a drawable
// resource id decoded lazily from the running application.
package com.amap.api.maps.model;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private Bitmap bitmap;
    final int resId;

    BitmapDescriptor(Bitmap bitmap, int resId) { this.bitmap = bitmap; this.resId = resId; }

    public Bitmap getBitmap() {
        if (bitmap == null && resId != 0) {
            try {
                Application app = (Application) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                if (app != null) bitmap = BitmapFactory.decodeResource(app.getResources(), resId);
            } catch (Exception ignored) {
            }
        }
        return bitmap;
    }
}
