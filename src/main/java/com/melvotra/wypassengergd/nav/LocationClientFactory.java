/*
 * Builds an AMap location client with high-accuracy mode and an optional single-shot fix. The
 * client is returned without being started.
 */
package com.melvotra.wypassengergd.nav;

import android.content.Context;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

public class LocationClientFactory {

    public AMapLocationClient createLocationClient(Context context, boolean needOnceLocation, AMapLocationListener locationListener) {
        // The client is given the application context, so it does not hold a reference to the
        // Context that was passed in.
        AMapLocationClient aMapLocationClient = new AMapLocationClient(context.getApplicationContext());
        aMapLocationClient.setLocationListener(locationListener);
        AMapLocationClientOption aMapLocationClientOption = new AMapLocationClientOption();
        aMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // When needOnceLocation is false, the option keeps its default repeating behaviour.
        if (needOnceLocation) {
            aMapLocationClientOption.setOnceLocation(true);
        }
        aMapLocationClient.setLocationOption(aMapLocationClientOption);
        return aMapLocationClient;
    }
}
