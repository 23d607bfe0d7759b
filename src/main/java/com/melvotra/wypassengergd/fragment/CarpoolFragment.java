/*
 * Runs a carpool booking screen on an AMap map through four states: choosing a start point,
 * choosing a destination and seeing a price, waiting for a driver after an order is sent, and
 * showing the driver once one accepts. setState switches the visible layouts and starts the work
 * each state needs. The committed state queries the order status and re-arms a 5 s poll while the
 * order waits, and the accepted state polls driver info every 5 s until the server reports no
 * order and the rate screen opens. Start and destination are held as reverse-geocode results whose
 * query points feed the route, price and order requests, and a single pollThread field is shared
 * by both polls. The map view and the compass sensors follow the fragment lifecycle, and the last
 * fix is saved to preferences on pause and read back when the map loads in NORMAL.
 */
package com.melvotra.wypassengergd.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.melvotra.wypassengergd.ChooseCityActivity;
import com.melvotra.wypassengergd.PayWayActivity;
import com.melvotra.wypassengergd.R;
import com.melvotra.wypassengergd.RateActivity;
import com.melvotra.wypassengergd.common.ErrorHandler;
import com.melvotra.wypassengergd.util.PermissionHelper;
import com.melvotra.wypassengergd.common.ToastUtil;
import com.melvotra.wypassengergd.network.ApiRequest;
import com.melvotra.wypassengergd.network.ResponseCallback;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.nav.AddressEncoder;
import com.melvotra.wypassengergd.nav.DensityUtil;
import com.melvotra.wypassengergd.nav.DialogFactory;
import com.melvotra.wypassengergd.nav.IntentHelper;
import com.melvotra.wypassengergd.nav.LocationClientFactory;
import com.melvotra.wypassengergd.nav.PrefsHelper;
import com.melvotra.wypassengergd.nav.ResponseParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the map's LocationSource (activate/deactivate) and as the location client's listener,
 * so fixes go from the client into onLocationChanged here and then, only in NORMAL, to the
 * listener the map supplied.
 */
public class CarpoolFragment extends Fragment implements AMapLocationListener, LocationSource {

    // States
    private static final int STATE_NORMAL = 0;
    /**
     * SELECT_TO has both ends chosen, the route drawn and a price shown; ORDER_COMMITTED waits for
     * a driver; ACCEPTED shows the driver card and the pay button.
     */
    private static final int STATE_SELECT_TO = 1;
    private static final int STATE_ORDER_COMMITTED = 2;
    private static final int STATE_ACCEPTED = 3;

    // Request codes
    private static final int RQ_FROM_ADDRESS = 2;
    /**
     * Passed to startActivityForResult and matched in onActivityResult; the start and destination
     * codes both open ChooseCityActivity and differ only in the code and the isToCity extra.
     */
    private static final int RQ_TO_ADDRESS = 3;
    private static final int RQ_PAYMENT = 7;

    /**
     * One of the STATE_ constants, 0 (NORMAL) by default. The field outlives onDestroyView, so
     * onCreateView rebuilds the screen for the state it held, and the location, geocode and camera
     * callbacks check it before acting.
     */
    private int state;
    /**
     * lineId comes from the destination result's lid extra and is sent with the price and order
     * requests; orderId is the itinerary id from a status or driver response, used by cancel and
     * pay.
     */
    private String lineId, orderId;

    // Map
    private TextureMapView mapView;
    /**
     * Taken from mapView in onCreateView and replaced whenever the view is rebuilt.
     */
    private AMap aMap;
    private UiSettings uiSettings;

    // Magnet sensor
    private SensorManager sensorManager;
    private Sensor magneticSensor, accelerometer;
    private SensorEventListener sensorListener;
    /**
     * Latest readings from each sensor; every event replaces one array and recomputes the heading
     * from both, so until both sensors have reported, the other array is still all zeros.
     */
    private float[] accelerometerValues = new float[3], magneticValues = new float[3];

    // Location

    private OnLocationChangedListener locationChangedListener;
    /**
     * Created once in activate and torn down in deactivate, which nulls the client so the next
     * activate builds a new one.
     */
    private AMapLocationClientOption locationOption;
    private AMapLocationClient locationClient;
    /**
     * Only fixes with error code 0 are stored here; onPause writes it to preferences.
     */
    private AMapLocation lastLocation;
    /**
     * Shared searcher fed by finished camera moves; its listener writes fromRegeocode only in
     * NORMAL.
     */
    private GeocodeSearch geocodeSearch;
    /**
     * A null field means that end is not chosen yet; setState(NORMAL) clears both. Route, price
     * and order code read getRegeocodeQuery().getPoint(), the exact coordinate that was looked up,
     * not a geocoded one.
     */
    private RegeocodeResult fromRegeocode, toRegeocode;
    /**
     * Filled by calculatePrice so the people buttons can recompute the total without a new
     * request; pricePerPerson is the server's money value divided by 100.
     */
    private double kilometers, pricePerPerson;
    /**
     * Reset to 1 when entering NORMAL or SELECT_TO; the minus button keeps it at 1 or more.
     */
    private int peopleCount;

    // Detail View
    private View markerLayout, confirmLayout, successLayout, contentLayout, driverInfoLayout;
    private TextView fromAddressView, toAddressView, peopleCountView, priceView, carCodeView, carColorBrandView, driverNameView;
    private TextView distanceView, timeView, totalDistanceView, peopleNumView, totalPriceView;
    private View cancelButton, payButton, callButton;

    // Animation
    private Animation popAnimation;

    // Loading
    private AlertDialog loadingDialog;

    // Markers
    private Marker fromMarker, toMarker;

    // Polling
    private Thread pollThread;

    // ApiRequests
    private ApiRequest statusClient, driverClient;

    /**
     * Plays the pop_on animation only when the view is not already visible, so repeated status
     * polls do not replay it on the cancel button; the animation is loaded once and reused.
     */
    private void showWithAnimation(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            if (popAnimation == null) {
                popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_on);
            }
            view.setVisibility(View.VISIBLE);
            view.startAnimation(popAnimation);
        }
    }

    /**
     * getOrientation writes the azimuth in radians to values[0] from the rotation matrix built
     * from gravity and geomagnetic readings; the icon angle is the camera bearing plus 180 minus
     * the azimuth in degrees. Example: bearing 30 and azimuth 90° give 30 + 180 - 90 = 120.
     */
    private void updateMapRotation() {
        float[] values = new float[3];
        // This local R hides the resource class R within the method.
        float[] R = new float[9];
        SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticValues);
        SensorManager.getOrientation(R, values);
        aMap.setMyLocationRotateAngle((float) (aMap.getCameraPosition().bearing + (180 - Math.toDegrees(values[0]))));
    }

    /**
     * Schedules a single status query 5 s ahead on a new thread. The thread runs once; polling
     * goes on only because queryOrderStatus calls this again from its callback. While pollThread
     * is set this does nothing, so calls from here never start a second pending poll.
     */
    private void startStatusPolling() {
        if (pollThread == null) {
            pollThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        // An interrupt during this sleep ends the thread without a query.
                        sleep(5000);
                        queryOrderStatus();
                    } catch (InterruptedException e) {
                        // Polling stopped
                    } finally {
                        // Clearing the field when the run ends, whether after the query or after
                        // an interrupt, lets the next startStatusPolling create a fresh thread. A
                        // newer poll that already replaced this thread keeps the field.
                        if (pollThread == this) pollThread = null;
                    }
                }
            };
            pollThread.start();
        }
    }

    /**
     * Asks the server for the user's current order and moves the screen by its status text: no
     * order leads to NORMAL, a waiting order re-arms the poll and may show cancel, an accepted
     * order leads to ACCEPTED. Any other status text changes nothing and does not re-arm the poll.
     */
    private void queryOrderStatus() {
        // One client is created lazily and reused for every status poll.
        if (statusClient == null) {
            statusClient = new ApiRequest();
        }

        // The user id is sent both in the URL and as a request parameter.
        final HashMap<String, String> map = new HashMap<>();
        map.put("userid", PrefsHelper.getUid(getContext()));
        statusClient.request(getContext(), ApiUrls.availableOrderUrl(map.get("userid")), "GET", map, null, new ResponseCallback() {
            @Override
            public void onFailure() {
                // onFailure and onError both re-arm the 5 s poll, so polling goes on even when no
                // status could be read.
                startStatusPolling();
                ErrorHandler.showNetworkError(getContext());
            }

            @Override
            public void onError(int status) {
                startStatusPolling();
                ErrorHandler.showError(getContext(), status);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A false result is handled the same as the "no order" status.
                    if (response.getBoolean("result")) {
                        // Matched against exact server strings; a text outside these cases falls
                        // through the switch.
                        switch (response.getJSONObject("data").getString("status")) {
                            case "暂未下单":
                                // No order exists
                                stopPolling();
                                // Also destroys the markers and clears both regeocode fields.
                                setState(STATE_NORMAL);
                                break;

                            case "存在有效订单,正在为你配单":
                                // Order is waiting for a driver, keep polling its status
                                startStatusPolling();
                                // orderId is read only when if_del is true, so the cancel button
                                // never appears without an id to cancel.
                                if (response.getJSONObject("data").getBoolean("if_del")) {
                                    orderId = response.getJSONObject("data").getString("itid");
                                    showWithAnimation(cancelButton);
                                }
                                break;

                            case "司机已接受订单":
                                // Order accepted and poll driver info
                                stopPolling();
                                // Entering ACCEPTED calls queryDriverInfo at once, which then
                                // keeps the driver poll going.
                                setState(STATE_ACCEPTED);
                                break;
                        }
                    } else {
                        // No order exists
                        stopPolling();
                        setState(STATE_NORMAL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike startStatusPolling, this first stops any pending poll and always replaces it, so a
     * status poll still pending is cancelled too. It runs once; queryDriverInfo re-arms it after
     * every outcome except a false result or a JSON error.
     */
    private void startDriverPolling() {
        stopPolling();
        pollThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(5000);
                    queryDriverInfo();

                } catch (InterruptedException e) {
                    // Polling stopped
                } finally {
                    if (pollThread == this) pollThread = null;
                }
            }
        };
        pollThread.start();
    }

    /**
     * Fetches the accepted order, fills the driver card, redraws both markers and re-arms the 5 s
     * driver poll; a false result ends the trip, resets the screen to NORMAL and starts the rate
     * flow.
     */
    private void queryDriverInfo() {
        if (driverClient == null) {
            driverClient = new ApiRequest();
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("userid", PrefsHelper.getUid(getContext()));
        // Every failure or error path restarts the poll, so this keeps retrying every 5 s while
        // the network is down.
        driverClient.request(getContext(), ApiUrls.orderUrl(map.get("userid")), "GET", map, null, new ResponseCallback() {
            @Override
            public void onFailure() {
                startDriverPolling();
                ErrorHandler.showNetworkError(getContext());
            }

            @Override
            public void onError(int status) {
                startDriverPolling();
                ErrorHandler.showError(getContext(), status);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getBoolean("result")) {
                        final JSONObject data = response.getJSONObject("data");
                        driverNameView.setText(data.getString("driver_name"));
                        carCodeView.setText(data.getString("car_code"));
                        // Colour and brand share one line, separated by a tab.
                        carColorBrandView.setText(data.getString("car_color") + "\t" + data.getString("car_brand"));
                        // Refreshed on each poll; the pay button waits for this to be non-null.
                        orderId = data.getString("itid");
                        // The listener is replaced on each poll, so a call always dials the phone
                        // number of the newest response.
                        callButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    IntentHelper.callPhone(getActivity(), data.getString("driver_mobphone"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        // juli and costtime are shown exactly as the server sends them.
                        distanceView.setText(data.getString("juli"));
                        timeView.setText(data.getString("costtime"));
                        totalDistanceView.setText("约" + data.getString("kilometers") + "公里");
                        peopleNumView.setText(data.getString("num") + "人");
                        // total is in hundredths and is divided as a double: 3600 shows as
                        // "￥36.0".
                        totalPriceView.setText("￥" + data.getDouble("total") / 100);

                        // setState(ACCEPTED) destroyed the markers, so the first driver response
                        // fits the camera to the route; later responses redraw the markers without
                        // moving the camera, leaving any user pan in place. If either regeocode
                        // field is null, drawRoute also reverse-geocodes both points.
                        if (fromMarker == null || toMarker == null) {
                            // Markers not drawn yet: draw them and fit the camera
                            drawRoute(new LatLng(data.getDouble("from_lat"), data.getDouble("from_lng")),
                                    new LatLng(data.getDouble("to_lat"), data.getDouble("to_lng")), true, false);
                        } else {
                            // Same points, but animateToFit false so the camera stays where it is.
                            drawRoute(new LatLng(data.getDouble("from_lat"), data.getDouble("from_lng")),
                                    new LatLng(data.getDouble("to_lat"), data.getDouble("to_lng")), false, false);
                        }

                        // Reached only when every field above parsed; a JSONException skips it and
                        // stops the driver poll.
                        startDriverPolling();
                    } else {
                        // Order has been finished
                        setState(STATE_NORMAL);
                        openRateActivity();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Creates the dialog on first use. Several callbacks call loadingDialog.dismiss() or show()
     * directly, so they rely on this having run before them.
     */
    private AlertDialog getLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new DialogFactory().createLoadingDialog(getContext(), null);
        }
        return loadingDialog;
    }

    /**
     * Destroys each marker and nulls the field, which is what queryDriverInfo checks to decide
     * whether to fit the camera.
     */
    private void destroyMarkers() {
        if (fromMarker != null) {
            fromMarker.destroy();
            fromMarker = null;
        }
        if (toMarker != null) {
            toMarker.destroy();
            toMarker = null;
        }
    }

    /**
     * Nulls the field at once so a start call right after can create a new thread; the interrupt
     * ends the old thread's 5 s sleep without a query.
     */
    private void stopPolling() {
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
    }

    // Fetches the itinerary to rate and opens the rate activity
    private void openRateActivity() {
        // Uses a new ApiRequest for this one-off lookup of the itinerary waiting for a rating.
        HashMap<String, String> map = new HashMap<>();
        map.put("userid", PrefsHelper.getUid(getContext()));
        new ApiRequest().request(getContext(), ApiUrls.availableCommentUrl(map.get("userid")), "GET", map, null, new ResponseCallback() {
            @Override
            public void onFailure() {
                ToastUtil.show(getContext(), "网络异常，无法进行评价，请在网络环境良好时，进入行程页面进行评价！");
            }

            @Override
            public void onError(int status) {
                ErrorHandler.showError(getContext(), status);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Intent intent = new Intent(getContext(), RateActivity.class);
                    // The itinerary id goes to RateActivity as a long under the itid extra.
                    intent.putExtra("itid", response.getJSONObject("data").getLong("itid"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests distance and per-person price for the chosen ends on lineId and shows the total for
     * peopleCount; both regeocode fields must be non-null. Example: kilo 12.3, money 1500 and 2
     * people give pricePerPerson 15.0 and "约12.3公里\t￥30.00元". Failures leave a retry message in
     * priceView, whose click calls this again.
     */
    public void calculatePrice() {
        // The confirm panel is shown before the request so the price text is visible while it
        // loads.
        confirmLayout.setVisibility(View.VISIBLE);

        double fromLat = fromRegeocode.getRegeocodeQuery().getPoint().getLatitude(),
                fromLng = fromRegeocode.getRegeocodeQuery().getPoint().getLongitude();
        double toLat = toRegeocode.getRegeocodeQuery().getPoint().getLatitude(),
                toLng = toRegeocode.getRegeocodeQuery().getPoint().getLongitude();

        HashMap<String, String> map = new HashMap<>();
        // type 1 is sent both here and as the first argument of priceUrl.
        map.put("type", "1");
        map.put("lat", "" + fromLat);
        map.put("lng", "" + fromLng);
        map.put("lat1", "" + toLat);
        map.put("lng1", "" + toLng);
        map.put("lid", lineId);
        // The same coordinates and line id go into the URL and into the parameter map.
        new ApiRequest().request(getContext(), ApiUrls.priceUrl(1, fromLat, fromLng, toLat, toLng, lineId), "GET", map, null, new ResponseCallback() {
            @Override
            public void onFailure() {
                priceView.setText("计算失败，请检查网络后点击重试！");
            }

            @Override
            public void onError(int status) {
                priceView.setText("计算失败，请检查网络后点击重试！");
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    kilometers = data.getDouble("kilo");
                    // money is in hundredths; 1500 becomes 15.0.
                    pricePerPerson = data.getDouble("money") / 100;

                    // Formatted to two decimals for the total only; kilometers is printed as the
                    // raw double.
                    priceView.setText("约" + kilometers + "公里\t￥" + String.format("%.2f", pricePerPerson * peopleCount) + "元");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Every state change first destroys both markers and hides the cancel button. A caller that
     * wants a route visible has to call drawRoute after this. Entering NORMAL does not stop
     * polling.
     */
    public void setState(int state) {
        // State is stored before the layouts change, so callbacks that check it see the new state.
        this.state = state;
        destroyMarkers();
        cancelButton.setVisibility(View.GONE);

        switch (state) {
            case STATE_NORMAL: {
                payButton.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                driverInfoLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                toAddressView.setText("请选择目的地");
                // The people count and price text go back to defaults; the stored price fields
                // stay until the next calculatePrice.
                peopleCount = 1;
                peopleCountView.setText("人数\t1人");
                priceView.setText("正在计算价格……");

                confirmLayout.setVisibility(View.GONE);
                markerLayout.setVisibility(View.VISIBLE);

                // Clearing both ends lets the camera-driven geocoder fill a new start and makes
                // the destination needed again.
                fromRegeocode = null;
                toRegeocode = null;

                // Starts a separate location client whose fix moves the camera to the user at zoom
                // 18.
                new LocationClientFactory().createLocationClient(getContext(), true, new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()), 18));
                    }
                }).startLocation();

                break;
            }

            case STATE_SELECT_TO: {
                payButton.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                driverInfoLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                toAddressView.setText("请选择目的地");
                peopleCount = 1;
                peopleCountView.setText("人数\t1人");
                priceView.setText("正在计算价格……");

                confirmLayout.setVisibility(View.VISIBLE);
                // The fixed centre pin is hidden because the route markers show both ends.
                markerLayout.setVisibility(View.GONE);

                // Requires fromRegeocode to be set. The text after the first 市 is shown; with
                // none, indexOf gives -1, substring(0) keeps the whole address.
                String fromAddress = fromRegeocode.getRegeocodeAddress().getFormatAddress();
                String fromPlace = fromAddress.substring(fromAddress.indexOf("市") + 1);
                fromAddressView.setText(fromPlace);

                // Coming from the destination result, toRegeocode can be null or stale here
                // because its reverse geocode is still running; that callback sets the destination
                // text itself.
                if (toRegeocode != null) {
                    String toAddress = toRegeocode.getRegeocodeAddress().getFormatAddress();
                    String toPlace = toAddress.substring(toAddress.indexOf("市") + 1);
                    toAddressView.setText(toPlace);
                }

                break;
            }

            case STATE_ORDER_COMMITTED: {
                payButton.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.GONE);
                driverInfoLayout.setVisibility(View.GONE);
                markerLayout.setVisibility(View.GONE);
                // Queries at once rather than waiting 5 s; the callback keeps polling while the
                // order waits.
                queryOrderStatus();

                break;
            }

            case STATE_ACCEPTED: {
                // The pay button appears only in ACCEPTED and still needs orderId from the first
                // driver response.
                payButton.setVisibility(View.VISIBLE);
                driverInfoLayout.setVisibility(View.VISIBLE);
                successLayout.setVisibility(View.GONE);
                contentLayout.setVisibility(View.GONE);
                markerLayout.setVisibility(View.GONE);
                // The first driver response fills the card and draws the route.
                queryDriverInfo();

                break;
            }
        }
    }

    /**
     * Replaces both markers at from and to, optionally fits the camera to them, and hides the
     * centre pin. If either regeocode is missing it reverse-geocodes both points within 200 m
     * under a loading dialog; each result overwrites its field, and whichever callback finds the
     * other field set dismisses the dialog.
     */
    public void drawRoute(LatLng from, LatLng to, boolean animateToFit, boolean shiftUp) {
        destroyMarkers();
        if (fromRegeocode == null || toRegeocode == null) {
            getLoadingDialog().show();
            GeocodeSearch geocodeSearch = new GeocodeSearch(getContext());
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                    fromRegeocode = regeocodeResult;
                    if (toRegeocode != null) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

                }
            });
            // The start query is sent before the destination query, but the results can arrive in
            // either order.
            geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(from.latitude, from.longitude), 200, GeocodeSearch.AMAP));

            geocodeSearch = new GeocodeSearch(getContext());
            geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                    toRegeocode = regeocodeResult;
                    if (fromRegeocode != null) {
                        loadingDialog.dismiss();
                    }
                }

                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

                }
            });
            geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(to.latitude, to.longitude), 200, GeocodeSearch.AMAP));
        }

        // Marker icons are decoded from resources on every call.
        MarkerOptions fromOption = new MarkerOptions().position(from)
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.marker_1)));
        MarkerOptions toOption = new MarkerOptions().position(to)
                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.marker_2)));

        fromMarker = aMap.addMarker(fromOption);
        toMarker = aMap.addMarker(toOption);
        if (animateToFit) {
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            // Both corners move by half the latitude span, south when shiftUp is true and north
            // otherwise, shifting where the route sits on screen. Example: from 30.0 and to 30.2
            // give a span 0.2; shiftUp true gives bounds 29.9 to 30.1, so the route 30.0 to 30.2
            // sits in the upper half; false gives 30.1 to 30.3, placing it in the lower half.
            // Equal latitudes give no shift.
            LatLng latLng1 = new LatLng(shiftUp ? from.latitude - Math.abs(from.latitude - to.latitude) / 2 : from.latitude + Math.abs(from.latitude - to.latitude) / 2,
                    from.longitude), latLng2 = new LatLng(shiftUp ? to.latitude - Math.abs(from.latitude - to.latitude) / 2 : to.latitude + Math.abs(from.latitude - to.latitude) / 2, to.longitude);
            boundsBuilder.include(latLng1);
            boundsBuilder.include(latLng2);
            LatLngBounds bounds = boundsBuilder.build();
            // 100 dp of padding is kept around the bounds.
            aMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, DensityUtil.dpToPx(getContext(), 100)));
        }
        // Hidden because the markers now show both ends.
        markerLayout.setVisibility(View.GONE);
    }

    /**
     * Converts the search library's LatLonPoint values to the map's LatLng and delegates to
     * drawRoute.
     */
    public void drawRouteFromPoints(LatLonPoint fromPoint, LatLonPoint toPoint, boolean animateToFit, boolean shiftUp) {
        drawRoute(new LatLng(fromPoint.getLatitude(), fromPoint.getLongitude()), new LatLng(toPoint.getLatitude(), toPoint.getLongitude()), animateToFit, shiftUp);
    }

    /**
     * Called by the map once it has this fragment as location source and my-location enabled. The
     * map's listener is wrapped so fixes reach it only in NORMAL; the client is created only when
     * none exists.
     */
    @Override
    public void activate(final OnLocationChangedListener listener) {
        this.locationChangedListener = new OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (state == STATE_NORMAL) {
                    listener.onLocationChanged(location);
                }
            }
        };
        // A client left over from an earlier activate is kept, and only the wrapper above is
        // replaced.
        if (locationClient == null) {
            // 初始化client
            locationClient = new AMapLocationClient(getContext());
            locationOption = new AMapLocationClientOption();
            // 设置定位监听

            locationClient.setLocationListener(this);
            // 设置为高精度定位模式
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置定位参数
            locationClient.setLocationOption(locationOption);
            // Fixes arrive in onLocationChanged because this fragment was set as the client's
            // listener.
            locationClient.startLocation();
        }
    }

    public int getState() {
        return state;
    }

    @Override
    public void deactivate() {
        // With the listener gone, onLocationChanged stops forwarding fixes.
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RQ_FROM_ADDRESS: {
                if (resultCode == Activity.RESULT_OK) {
                    // If a destination was selected, switch state back to NORMAL
                    if (state == STATE_SELECT_TO) {
                        // The state returns to NORMAL so the camera-change geocoder again writes
                        // fromRegeocode.
                        setState(STATE_NORMAL);
                    }
                    // A RESULT_OK reply must carry a poi extra.
                    PoiItem poiItem = data.getParcelableExtra("poi");
                    LatLng latLng = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
                    // The camera moves to the chosen start at zoom 18; in NORMAL the camera-change
                    // listener is where a finished move becomes the start point.
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
                } else {
                    // Without a chosen place the location client is restarted to locate the user
                    // again.
                    locationClient.startLocation();
                }
                break;
            }

            case RQ_TO_ADDRESS: {
                if (resultCode == Activity.RESULT_OK) {
                    PoiItem poiItem = data.getParcelableExtra("poi");
                    // The line id chosen with the destination is used by later price and order
                    // requests.
                    lineId = data.getStringExtra("lid");

                    LatLng toLatLng = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());

                    // The destination click only opens the picker once fromRegeocode is set, so it
                    // is available here.
                    double fromLat = fromRegeocode.getRegeocodeQuery().getPoint().getLatitude(),
                            fromLng = fromRegeocode.getRegeocodeQuery().getPoint().getLongitude();
                    LatLng fromLatLng = new LatLng(fromLat, fromLng);

                    double toLat = toLatLng.latitude, toLng = toLatLng.longitude;
                    // Using regeocode result to set toAddress text.
                    GeocodeSearch geocodeSearch = new GeocodeSearch(getContext());
                    // The callback stores toRegeocode, shows the destination text and only then
                    // computes the price, because calculatePrice reads toRegeocode.
                    geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                        @Override
                        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                            toRegeocode = regeocodeResult;
                            final String address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                            toAddressView.setText(address.substring(address.indexOf("市") + 1));
                            calculatePrice();
                        }

                        @Override
                        public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

                        }
                    });
                    // Searches within 200 m of the chosen destination in AMap coordinates.
                    geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(toLat, toLng), 200, GeocodeSearch.AMAP));


                    // setState clears the markers, so drawRoute has to follow it; shiftUp true
                    // puts the route in the upper half of the screen.
                    setState(STATE_SELECT_TO);
                    // If toRegeocode is still null here, drawRoute reverse-geocodes both points
                    // too, so both fields can be written by more than one search.
                    drawRoute(fromLatLng, toLatLng, true, true);
                }
                break;
            }

            case RQ_PAYMENT: {
                if (resultCode == Activity.RESULT_OK) {
                    // The driver poll still pending would read the paid trip as finished and rate it again.
                    stopPolling();
                    // Resets markers, regeocodes and layouts before the rate request is sent.
                    setState(STATE_NORMAL);
                    openRateActivity();
                }
                break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters of the root come from the layout file
        // alone.
        View view = inflater.inflate(R.layout.fragment_chengjipinche, null);

        confirmLayout = view.findViewById(R.id.ll_confirm);
        successLayout = view.findViewById(R.id.ll_commitOrderSuccess);
        contentLayout = view.findViewById(R.id.ll_content);
        peopleCountView = (TextView) view.findViewById(R.id.tv_num);
        priceView = (TextView) view.findViewById(R.id.tv_price);
        markerLayout = view.findViewById(R.id.iv_marker);
        fromAddressView = (TextView) view.findViewById(R.id.tv_fromPlace);
        toAddressView = (TextView) view.findViewById(R.id.tv_toPlace);
        carCodeView = (TextView) view.findViewById(R.id.tv_carCode);
        driverNameView = (TextView) view.findViewById(R.id.tv_driverName);
        carColorBrandView = (TextView) view.findViewById(R.id.tv_colorAndBrand);
        distanceView = (TextView) view.findViewById(R.id.tv_distance);
        timeView = (TextView) view.findViewById(R.id.tv_time);
        totalDistanceView = (TextView) view.findViewById(R.id.tv_totalDistance);
        peopleNumView = (TextView) view.findViewById(R.id.tv_numOfPeople);
        totalPriceView = (TextView) view.findViewById(R.id.tv_totalPrice);
        driverInfoLayout = view.findViewById(R.id.ll_driverInfo);
        cancelButton = view.findViewById(R.id.bt_cancel);
        payButton = view.findViewById(R.id.bt_pay);
        // orderId stays null until a status or driver response supplies itid, and until then a
        // toast is shown instead.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (orderId != null) {
                    Intent intent = new Intent(getContext(), PayWayActivity.class);
                    intent.putExtra("itid", orderId);
                    startActivityForResult(intent, RQ_PAYMENT);
                } else {
                    ToastUtil.show(getContext(), "正在获取行程信息，请稍候");
                }
            }
        });
        // Asks for confirmation, then sends the cancel request for orderId under the loading
        // dialog.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogFactory().createConfirmDialog(getContext(), "您确定要取消订单吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // loadingDialog is used directly here and must already exist from an
                        // earlier getLoadingDialog call.
                        loadingDialog.show();
                        HashMap<String, String> map = new HashMap<>();
                        map.put("itid", orderId);
                        new ApiRequest().request(getContext(), ApiUrls.cancelItineraryUrl(orderId), "GET", map, null, new ResponseCallback() {
                            @Override
                            public void onFailure() {
                                loadingDialog.dismiss();
                                ErrorHandler.showNetworkError(getContext());
                            }

                            @Override
                            public void onError(int status) {
                                loadingDialog.dismiss();
                                ErrorHandler.showError(getContext(), status);
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                loadingDialog.dismiss();
                                try {
                                    // ResponseParser.checkResult decides success; only then is the
                                    // poll interrupted and the screen reset.
                                    if (ResponseParser.checkResult(getContext(), response)) {
                                        // The interrupt ends the sleeping thread, whose finally
                                        // block then clears pollThread.
                                        if (pollThread != null) {
                                            pollThread.interrupt();
                                        }
                                        setState(STATE_NORMAL);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }, null).show();
            }
        });
        callButton = view.findViewById(R.id.iv_call);

        // state survives view rebuilds, so the screen is rebuilt for it; a first view has state 0
        // and goes to NORMAL.
        switch (state) {
            case STATE_SELECT_TO:
                // setState(SELECT_TO) resets the price text, so the price is requested again.
                setState(STATE_SELECT_TO);
                calculatePrice();
                break;

            default:
                // setState needs every view found above, so it runs only after all findViewById
                // calls.
                setState(state);
        }

        // Lets the user retry after the failure message from calculatePrice.
        priceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calculatePrice();
            }
        });

        view.findViewById(R.id.bt_commitOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both ends must be set; otherwise a toast asks the user to wait.
                if (fromRegeocode != null && toRegeocode != null) {
                    getLoadingDialog().show();
                    try {
                        LatLonPoint fromLatLng, toLatLng;
                        fromLatLng = fromRegeocode.getRegeocodeQuery().getPoint();
                        toLatLng = toRegeocode.getRegeocodeQuery().getPoint();

                        HashMap<String, String> map = new HashMap<>();
                        map.put("type", "1");
                        map.put("from_lat", "" + fromLatLng.getLatitude());
                        map.put("from_lng", "" + fromLatLng.getLongitude());
                        map.put("to_lat", "" + toLatLng.getLatitude());
                        map.put("to_lng", "" + toLatLng.getLongitude());
                        // Addresses are URL-encoded as UTF-8, and the encoded values are also what
                        // orderPayUrl receives.
                        map.put("from_place", URLEncoder.encode(fromRegeocode.getRegeocodeAddress().getFormatAddress(), "utf-8"));
                        map.put("to_place", URLEncoder.encode(toRegeocode.getRegeocodeAddress().getFormatAddress(), "utf-8"));
                        map.put("line", lineId);
                        map.put("num", "" + peopleCount);
                        // The per-person price goes back in hundredths: 15.0 becomes "1500.0"; the
                        // total is not sent, only num.
                        map.put("price", "" + (pricePerPerson * 100));
                        map.put("userid", PrefsHelper.getUid(getContext()));
                        // Every value is passed both in the URL and in the parameter map.
                        new ApiRequest().request(getContext(), ApiUrls.orderPayUrl(fromLatLng, toLatLng, map.get("from_place"), map.get("to_place"), lineId, peopleCount, map.get("price"), map.get("userid")), "GET", map, null, new ResponseCallback() {
                            @Override
                            public void onFailure() {
                                loadingDialog.dismiss();
                                ErrorHandler.showNetworkError(getContext());
                            }

                            @Override
                            public void onError(int status) {
                                loadingDialog.dismiss();
                                ErrorHandler.showError(getContext(), status);
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                loadingDialog.dismiss();
                                try {
                                    if (response.getBoolean("result")) {
                                        // setState destroys the markers first, so the route is
                                        // redrawn right after it.
                                        setState(STATE_ORDER_COMMITTED);
                                        // shiftUp false places the route in the lower half of the
                                        // screen.
                                        drawRouteFromPoints(fromRegeocode.getRegeocodeQuery().getPoint(), toRegeocode.getRegeocodeQuery().getPoint(), true, false);
                                    } else {
                                        ToastUtil.show(getContext(), response.getString("ErrorInfo"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtil.show(getContext(), "正在获取定位点，请稍候……");
                }
            }
        });

        // Keeps at least one person; the total is recomputed from the stored pricePerPerson.
        view.findViewById(R.id.iv_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (peopleCount > 1) {
                    peopleCount--;
                    peopleCountView.setText("人数\t" + peopleCount + "人");
                    try {
                        // Example: pricePerPerson 15.0 and 2 people show "￥30.00"; before any
                        // price arrives pricePerPerson is 0 and the total shows 0.00.
                        priceView.setText("约" + kilometers + "公里\t￥" + String.format("%.2f", pricePerPerson * peopleCount) + "元");
                    } catch (NullPointerException e) {
                    }
                } else {
                    ToastUtil.show(getContext(), "人数不能再减啦！");
                }
            }
        });

        // No upper limit on the count is applied here.
        view.findViewById(R.id.iv_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                peopleCount++;
                peopleCountView.setText("人数\t" + peopleCount + "人");
                try {
                    priceView.setText("约" + kilometers + "公里\t￥" + String.format("%.2f", pricePerPerson * peopleCount) + "元");
                } catch (NullPointerException e) {
                }
            }
        });

        // A chosen start is dropped and the screen reset before a new start is picked.
        view.findViewById(R.id.ll_fromPlace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting fromRegeocode to null first does not change the result, because
                // setState(NORMAL) clears it too.
                if (fromRegeocode != null) {
                    fromRegeocode = null;
                    setState(STATE_NORMAL);
                }
                Intent intent = new Intent(getContext(), ChooseCityActivity.class);
                startActivityForResult(intent, RQ_FROM_ADDRESS);
            }
        });

        // The destination picker needs the start city id, so the start must be located first.
        view.findViewById(R.id.ll_toPlace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromRegeocode == null) {
                    ToastUtil.show(getContext(), "正在定位出发点，请稍候……");
                } else {
                    getLoadingDialog().show();
                    HashMap<String, String> map = new HashMap<>();
                    map.put("addr", AddressEncoder.encodeAddress(fromRegeocode));
                    // The server maps the encoded start address to a city id before the picker
                    // opens.
                    new ApiRequest().request(getContext(), ApiUrls.cityIdUrl(map.get("addr")), "GET", map, null, new ResponseCallback() {
                        @Override
                        public void onFailure() {
                            loadingDialog.dismiss();
                            ErrorHandler.showNetworkError(getContext());
                        }

                        @Override
                        public void onError(int status) {
                            loadingDialog.dismiss();
                            ErrorHandler.showError(getContext(), status);
                        }

                        @Override
                        public void onSuccess(JSONObject response) {
                            loadingDialog.dismiss();
                            try {
                                if (response.getBoolean("result")) {
                                    Intent intent = new Intent(getContext(), ChooseCityActivity.class);
                                    intent.putExtra("isToCity", true);
                                    // The picker gets the start city id as fromCityID and isToCity
                                    // true, which separates it from the start picker.
                                    intent.putExtra("fromCityID", response.getJSONObject("data").getString("cid"));
                                    startActivityForResult(intent, RQ_TO_ADDRESS);
                                } else {
                                    ToastUtil.show(getContext(), response.getString("ErrorInfo"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });

        // The map view of an earlier view of this fragment is released before it is replaced.
        if (mapView != null) mapView.onDestroy();
        mapView = (TextureMapView) view.findViewById(R.id.mapView);
        // savedInstanceState is the bundle mapView.onSaveInstanceState wrote into.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        uiSettings = aMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setZoomControlsEnabled(false);
        // Registering this fragment as location source is what makes the map call activate and
        // deactivate.
        aMap.setLocationSource(this);// 设置定位监听
        aMap.setMyLocationEnabled(true);// 显示定位层并可触发定位
        aMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

        // A new searcher is built for each view, so its listener refers to this view's address
        // field.
        geocodeSearch = new GeocodeSearch(getContext());
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                // Results that arrive after leaving NORMAL are dropped, so they cannot replace a
                // chosen start.
                if (state == STATE_NORMAL) {
                    fromRegeocode = regeocodeResult;
                    // Show the start address without the part up to the city.
                    String address = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                    String place = address.substring(address.indexOf("市") + 1);
                    fromAddressView.setText(place);
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }
        });

        // Restores the camera or route for the current state once the map has loaded.
        aMap.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {
                switch (state) {
                    case STATE_NORMAL: {
                        try {
                            SharedPreferences prefs = PrefsHelper.getPrefs(getContext());
                            // Uses the fix saved in onPause; when none was saved yet, parsing
                            // fails and the catch leaves the camera where it is.
                            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(prefs.getString("lat", "")), Double.parseDouble(prefs.getString("lon", ""))), 18));
                        } catch (Exception e) {
                        }
                        break;
                    }

                    case STATE_SELECT_TO: {
                        // Both regeocode fields outlive view rebuilds, so SELECT_TO can redraw the
                        // route from them.
                        drawRouteFromPoints(fromRegeocode.getRegeocodeQuery().getPoint(), toRegeocode.getRegeocodeQuery().getPoint(), true, true);
                        break;
                    }

                    case STATE_ORDER_COMMITTED: {
                        // Same route as SELECT_TO but shifted the other way on screen.
                        drawRouteFromPoints(fromRegeocode.getRegeocodeQuery().getPoint(), toRegeocode.getRegeocodeQuery().getPoint(), true, false);
                        break;
                    }

                    // Nothing is drawn here; the driver poll draws the route.
                    case STATE_ACCEPTED: {

                        break;
                    }
                }
            }
        });
        aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                // Only in NORMAL does the map centre become the start candidate; the search radius
                // is 200 m.
                if (state == STATE_NORMAL) {
                    // getFromLocationAsyn() 方法需要提供一个LatLonPoint类型的坐标，和搜索半径以及坐标系
                    double lat = aMap.getCameraPosition().target.latitude;
                    double lng = aMap.getCameraPosition().target.longitude;
                    RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat, lng), 200, GeocodeSearch.AMAP);
                    // 设置完成监听器后，异步调用getFromLocationAsyn() 方法就可以了
                    geocodeSearch.getFromLocationAsyn(query);
                }
            }
        });

        // 自定义定位显示
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        // The my-location dot uses the navigation icon, whose rotation updateMapRotation sets.
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.navigation));
        aMap.setMyLocationStyle(myLocationStyle);

        // 方向传感器
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        // Either sensor can be missing, in which case getDefaultSensor returns null.
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Each event updates only the reading of its own sensor type and then recomputes the
        // heading.
        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    accelerometerValues = event.values;
                    updateMapRotation();
                } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    magneticValues = event.values;
                    updateMapRotation();
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };
        // Registered here and again in onResume, and removed in onPause.
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);

        return view;
    }

    /**
     * The map view and any remaining location client are released only when the fragment itself is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }

    /**
     * Stops the pending poll and removes the markers; state and both regeocode fields stay, so
     * onCreateView can rebuild the screen.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopPolling();
        destroyMarkers();
    }

    /**
     * 定位回调函数
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Permission is requested on every fix before the fix is used.
        final String[] locationPermissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        PermissionHelper.requestPermissions(getActivity(), locationPermissions);
        if (PermissionHelper.hasPermissions(getContext(), locationPermissions)) {
            // The listener is non-null only between activate and deactivate, so fixes are
            // forwarded only then.
            if (locationChangedListener != null && aMapLocation != null) {
                if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                    locationChangedListener.onLocationChanged(aMapLocation);// 显示系统小蓝点
                    // Only fixes with error code 0 are stored, so onPause never saves a failed
                    // fix.
                    lastLocation = aMapLocation;
                } else {
                    // Failed fixes are only logged with their code and info.
                    String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
                    Log.e("AmapErr", errText);
                }
            }
        } else {
            // Without both location permissions the fix is dropped and a toast is shown.
            ToastUtil.show(getContext(), "您必须授予定位权限才能正常使用！");
        }
    }

    /**
     * Stops the compass while paused and saves the last fix as strings for onMapLoaded; when no
     * fix has arrived yet nothing is saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        sensorManager.unregisterListener(sensorListener);
        SharedPreferences.Editor editor = PrefsHelper.getEditor(getContext());
        try {
            editor.putString("lat", "" + lastLocation.getLatitude());
            editor.putString("lon", "" + lastLocation.getLongitude());
            editor.commit();
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-registers the compass listener that onPause removed.
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mapView.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map state goes into the bundle that mapView.onCreate receives in onCreateView.
        mapView.onSaveInstanceState(outState);
    }
}
