// Stand-in for the AMap search SDK's RegeocodeAddress (not available here): the address of a table place.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PlaceTable;

public class RegeocodeAddress {
    private final PlaceTable.Place place;

    RegeocodeAddress(PlaceTable.Place place) { this.place = place; }

    public String getProvince() { return place.province; }

    public String getCity() { return place.city; }

    public String getDistrict() { return place.district; }

    public String getTownship() { return place.township; }

    public String getFormatAddress() { return place.formatAddress(); }
}
