// Stand-in for the AMap search SDK's GeocodeResult (not available here): forward geocoding is not
// offered by this stand-in, so the result carries nothing.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
