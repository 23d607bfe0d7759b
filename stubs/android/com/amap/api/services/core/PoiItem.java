// Stand-in for the AMap search SDK's PoiItem (not available here): a parcelable point of interest.
package com.amap.api.services.core;

import android.os.Parcel;
import android.os.Parcelable;

public class PoiItem implements Parcelable {
    private final String id, title, snippet;
    private final LatLonPoint point;
    private String cityName;

    public PoiItem(String id, LatLonPoint point, String title, String snippet) {
        this.id = id; this.point = point; this.title = title; this.snippet = snippet;
    }

    public String getPoiId() { return id; }

    public LatLonPoint getLatLonPoint() { return point; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    public String getCityName() { return cityName; }

    public void setCityName(String cityName) { this.cityName = cityName; }

    @Override public String toString() { return title; }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(title);
        out.writeString(snippet);
        out.writeString(cityName);
        out.writeInt(point != null ? 1 : 0);
        if (point != null) {
            out.writeDouble(point.getLatitude());
            out.writeDouble(point.getLongitude());
        }
    }

    public static final Parcelable.Creator<PoiItem> CREATOR = new Parcelable.Creator<PoiItem>() {
        @Override public PoiItem createFromParcel(Parcel in) {
            String id = in.readString(), title = in.readString(), snippet = in.readString(), city = in.readString();
            LatLonPoint p = in.readInt() == 1 ? new LatLonPoint(in.readDouble(), in.readDouble()) : null;
            PoiItem item = new PoiItem(id, p, title, snippet);
            item.cityName = city;
            return item;
        }

        @Override public PoiItem[] newArray(int size) { return new PoiItem[size]; }
    };
}
