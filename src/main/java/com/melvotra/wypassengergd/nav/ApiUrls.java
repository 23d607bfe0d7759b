/*
 * Builds every server URL by pasting arguments onto the current host. No value is encoded here, so
 * callers that pass user text encode it first, as LoginActivity and RateActivity do. host is
 * shared static state: setHost changes every URL built afterwards but not ones already built.
 * signedParams produces the tail appended to a signed URL.
 */
package com.melvotra.wypassengergd.nav;

import com.amap.api.services.core.LatLonPoint;
import com.melvotra.wypassengergd.network.Md5Util;

import java.util.HashMap;

/**
 * Every URL of the passenger API. Signed calls carry exactly the values they sign as query
 * parameters; ApiRequest appends the ticket and the signature through signedParams.
 */
public class ApiUrls {

    /**
     * The server address: this machine unless set otherwise.
     */
    private static String host = "http://localhost:8080";

    /**
     * Paths all start with a slash, so the address is expected without a trailing one; otherwise
     * URLs get a double slash.
     */
    public static void setHost(String address) {
        host = address;
    }

    public static String ticketUrl() {
        return host + "/ticket";
    }

    public static String checkVersionUrl(String version) {
        return host + "/app/version?version=" + version;
    }

    public static String menuUrl() {
        return host + "/menu";
    }

    public static String carInfoUrl() {
        return host + "/car/types";
    }

    public static String phoneUrl() {
        return host + "/service/phone";
    }

    public static String citiesUrl() {
        return host + "/cities";
    }

    public static String linesUrl(String cid) {
        return host + "/lines?cid=" + cid;
    }

    public static String loginUrl(String phone, String password) {
        // Values go in as given; LoginActivity passes them already URL-encoded.
        return host + "/login?password=" + password + "&phone=" + phone;
    }

    public static String passengerInfoUrl(String userid) {
        return host + "/passenger/info?userid=" + userid;
    }

    public static String listUrl(long mid) {
        return host + "/list?mid=" + mid;
    }

    public static String confirmPayUrl(String userid, String itid) {
        return host + "/pay/confirm?itid=" + itid + "&userid=" + userid;
    }

    public static String wxPayUrl(String oid, String uid) {
        return host + "/pay/wx?oid=" + oid + "&uid=" + uid;
    }

    public static String wxResultUrl(String outTradeNo) {
        return host + "/pay/wx/result?out_trade_no=" + outTradeNo;
    }

    public static String availableOrderUrl(String userid) {
        return host + "/order/available?userid=" + userid;
    }

    public static String orderUrl(String userid) {
        return host + "/order/driver?userid=" + userid;
    }

    public static String availableCommentUrl(String userid) {
        return host + "/comment/available?userid=" + userid;
    }

    public static String cancelItineraryUrl(String itid) {
        return host + "/order/cancel?itid=" + itid;
    }

    public static String cityIdUrl(String addr) {
        return host + "/city/id?addr=" + addr;
    }

    public static String priceUrl(int type, double lat, double lng, double lat1, double lng1, String lid) {
        // Doubles print as Double.toString gives them, for example 30.5 as 30.5 and 0.0001 as
        // 1.0E-4.
        return host + "/price?type=" + type + "&lat=" + lat + "&lng=" + lng + "&lat1=" + lat1 + "&lng1=" + lng1 + "&lid=" + lid;
    }

    public static String priceByAddrUrl(int type, double lat, double lng, double lat1, double lng1, String addr) {
        return host + "/price/addr?type=" + type + "&lat=" + lat + "&lng=" + lng + "&lat1=" + lat1 + "&lng1=" + lng1 + "&addr=" + addr;
    }

    public static String orderPayUrl(LatLonPoint from, LatLonPoint to, String fromPlace, String toPlace, String line, int num, String price, String userid) {
        // Type 1 adds line and price after the common fields; payUrl uses type 2 without them.
        return commitUrl(1, from, to, fromPlace, toPlace, num, userid) + "&line=" + line + "&price=" + price;
    }

    public static String payUrl(LatLonPoint from, LatLonPoint to, String fromPlace, String toPlace, int num, String userid) {
        return commitUrl(2, from, to, fromPlace, toPlace, num, userid);
    }

    /**
     * A null from or to point throws before any URL is built.
     */
    private static String commitUrl(int type, LatLonPoint from, LatLonPoint to, String fromPlace, String toPlace, int num, String userid) {
        return host + "/order/commit?type=" + type + "&from_lat=" + from.getLatitude() + "&from_lng=" + from.getLongitude()
                + "&to_lat=" + to.getLatitude() + "&to_lng=" + to.getLongitude()
                + "&from_place=" + fromPlace + "&to_place=" + toPlace + "&num=" + num + "&userid=" + userid;
    }

    public static String rentalUrl(String userid) {
        return host + "/rental?userid=" + userid;
    }

    public static String itineraryUrl(String userid) {
        return host + "/itinerary?userid=" + userid;
    }

    public static String commentUrl(String itid, String score, String content, String userid) {
        // content is inserted raw; RateActivity passes it already encoded.
        return host + "/comment?content=" + content + "&itid=" + itid + "&score=" + score + "&userid=" + userid;
    }

    /**
     * The values come in key order; the signature is the MD5 of the values joined in that order
     * followed by the ticket.
     */
    public static String signedParams(HashMap<Integer, Object> values, String ticket) {
        StringBuilder joined = new StringBuilder();
        // A null map signs the ticket alone.
        if (values != null) {
            // Keys must run from 0 to size minus 1. If one is missing, get returns null and the
            // text null is joined in its place.
            for (int i = 0; i < values.size(); i++) {
                joined.append(values.get(i));
            }
        }
        // Example: values {0: a, 1: 5} with ticket t join to a5, so the signature is Md5Util.md5
        // of a5t and the result is &ticket=t&sign= followed by it.
        return "&ticket=" + ticket + "&sign=" + Md5Util.md5(joined + ticket);
    }
}
