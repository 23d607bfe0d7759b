// Stand-in for the AMap location SDK's AMapLocationClientOption (not available here): mode and once-location flag.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    /**
     * Stored but never read by this stub's client, unlike in AMap.
     */
    AMapLocationMode mode = AMapLocationMode.Hight_Accuracy;
    boolean once;

    public AMapLocationClientOption setLocationMode(AMapLocationMode m) { mode = m; return this; }

    public AMapLocationClientOption setOnceLocation(boolean b) { once = b; return this; }
}
