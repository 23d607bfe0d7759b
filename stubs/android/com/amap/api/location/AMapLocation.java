// Stand-in for the AMap location SDK's AMapLocation (not available here): an Android Location plus an error code/text.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    private int errorCode;
    private String errorInfo = "success";

    public AMapLocation(String provider) { super(provider); }

    public AMapLocation(Location l) { super(l); }

    void setError(int code, String info) { errorCode = code; errorInfo = info; }

    /** 0 means a good fix. */
    public int getErrorCode() { return errorCode; }

    public String getErrorInfo() { return errorInfo; }
}
