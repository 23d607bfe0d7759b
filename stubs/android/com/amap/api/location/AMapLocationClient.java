// Stand-in for the AMap location SDK's AMapLocationClient (not available here): takes fixes from Android's
// LocationManager (last known GPS/network fix, then live updates) and delivers them on the main thread.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private LocationListener updates;
    private boolean started;

    public AMapLocationClient(Context context) { this.context = context; }

    public void setLocationListener(AMapLocationListener l) { listener = l; }

    public void setLocationOption(AMapLocationClientOption o) { option = o != null ? o : new AMapLocationClientOption(); }

    public void startLocation() {
        stopLocation();
        started = true;
        main.post(new Runnable() {
            @Override public void run() {
                if (!started) return;
                boolean permitted = permitted();
                Location last = permitted ? lastKnown() : null;
                AMapLocation fix;
                if (last == null) {
                    fix = new AMapLocation("lbs");
                    fix.setError(12, permitted ? "no location fix available" : "location permission not granted");
                } else {
                    fix = new AMapLocation(last);
                }
                deliver(fix);
                if (option.once) started = false;
                else if (started && permitted) register();
            }
        });
    }

    public void stopLocation() {
        started = false;
        if (updates != null) {
            manager().removeUpdates(updates);
            updates = null;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(AMapLocation fix) {
        if (listener != null) listener.onLocationChanged(fix);
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean permitted() {
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private Location lastKnown() {
        Location best = null;
        for (String p : PROVIDERS) {
            try {
                Location l = manager().getLastKnownLocation(p);
                if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        return best;
    }

    private void register() {
        LocationManager lm = manager();
        updates = new LocationListener() {
            @Override public void onLocationChanged(Location l) {
                if (started) deliver(new AMapLocation(l));
            }
        };
        for (String p : PROVIDERS) {
            if (!lm.getAllProviders().contains(p)) continue;
            try {
                // Updates come from Android's GPS and network providers whatever mode was set,
                // unlike the AMap client, whose mode chooses the positioning sources.
                lm.requestLocationUpdates(p, 2000, 0, updates, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
    }
}
