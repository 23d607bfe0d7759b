// Part of the stand-in for the AMap search SDK (not available here; not an AMap class): the small offline
// places table (places.tsv next to this package) that the geocoder and POI search stand-ins answer from.
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlaceTable {
    public static final class Place {
        public final String name, province, city, district, township, street;
        public final double latitude, longitude;

        Place(String[] f) {
            name = f[0]; province = f[1]; city = f[2]; district = f[3]; township = f[4]; street = f[5];
            latitude = Double.parseDouble(f[6]);
            longitude = Double.parseDouble(f[7]);
        }

        public String formatAddress() { return province + city + district + township + street + name; }
    }

    private static List<Place> places;

    private PlaceTable() {}

    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> list = new ArrayList<Place>();
            try {
                InputStream in = PlaceTable.class.getClassLoader().getResourceAsStream("com/amap/api/services/places.tsv");
                if (in == null) throw new IllegalStateException("places.tsv missing from classpath");
                BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                for (String line; (line = r.readLine()) != null; ) {
                    if (line.trim().isEmpty() || line.startsWith("#")) continue;
                    list.add(new Place(line.split("\t")));
                }
                r.close();
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    /** The place with the smallest great-circle distance to the point. */
    public static Place nearest(double lat, double lng) {
        Place best = null;
        double bestD = Double.MAX_VALUE;
        for (Place p : all()) {
            double d = distanceMeters(lat, lng, p.latitude, p.longitude);
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
