/*
 * Turns a reverse-geocoding result into one URL-encoded string in which each address level follows
 * a fixed marker. The order is province, city, district, township, and then the street part of the
 * formatted address.
 */
package com.melvotra.wypassengergd.nav;

import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AddressEncoder {

    /**
     * The last segment drops everything up to and including the first 市 in the formatted address.
     * If the character is absent, indexOf gives -1, the cut starts at 0, and the whole address is
     * kept. For example, with the prefix 北京市 the text after that prefix remains. Returns an empty
     * string if encoding throws.
     */
    public static synchronized String encodeAddress(RegeocodeResult regeocodeResult) {
        StringBuilder builder = new StringBuilder();
        RegeocodeAddress regeocodeAddress = regeocodeResult.getRegeocodeAddress();
        builder.append("@sheng@").append(regeocodeAddress.getProvince())
                .append("@shi@").append(regeocodeAddress.getCity())
                .append("@qu@").append(regeocodeAddress.getDistrict())
                .append("@zhen@").append(regeocodeAddress.getTownship())
                .append("@addr@").append(regeocodeAddress.getFormatAddress().substring(regeocodeAddress.getFormatAddress().indexOf("市") + 1));
        String encodedAddress = "";
        try {
            encodedAddress = URLEncoder.encode(builder.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedAddress;
    }
}
