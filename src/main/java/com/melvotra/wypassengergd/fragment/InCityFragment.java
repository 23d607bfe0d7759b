/*
 * Runs an in-city ride booking screen on an AMap map through four numbered states kept in state.
 * In state 0 the start point is picked by reverse-geocoding the map center. State 1 shows the
 * chosen destination with a priced route, state 2 waits after an order is submitted, and state 3
 * shows the driver who accepted it. setState swaps the visible panels, clears the route markers
 * and starts each state's work, while drawRoute places the start and end markers and frames the
 * camera. Two background poll loops share pollThread: in states 2 and 3 the server is asked again
 * every 5 seconds until a response moves the screen to another state.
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
import com.melvotra.wypassengergd.ChooseAddressActivity;
import com.melvotra.wypassengergd.ChooseCityActivity;
import com.melvotra.wypassengergd.PayWayActivity;
import com.melvotra.wypassengergd.R;
import com.melvotra.wypassengergd.RateActivity;
import com.melvotra.wypassengergd.nav.AddressEncoder;
import com.melvotra.wypassengergd.nav.DensityUtil;
import com.melvotra.wypassengergd.nav.DialogFactory;
import com.melvotra.wypassengergd.nav.IntentHelper;
import com.melvotra.wypassengergd.nav.LocationClientFactory;
import com.melvotra.wypassengergd.nav.PrefsHelper;
import com.melvotra.wypassengergd.nav.ResponseParser;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.network.ApiRequest;
import com.melvotra.wypassengergd.network.ResponseCallback;
import com.melvotra.wypassengergd.common.ErrorHandler;
import com.melvotra.wypassengergd.util.PermissionHelper;
import com.melvotra.wypassengergd.common.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the listener of its own location client and as the map's location source, so every fix
 * passes through onLocationChanged before the map's blue dot sees it.
 */
public class InCityFragment extends Fragment implements AMapLocationListener, LocationSource {
    /**
     * Screen state, 0 to 3, as handled by setState. It is a plain field that onSaveInstanceState
     * does not store, so it survives only while the fragment instance does; onCreateView
     * re-applies it when the view is rebuilt.
     */
    private int state;
    /**
     * Panel with the price text and commit button, shown from state 1 on and by queryPrice.
     */
    private View confirmView;
    /**
     * Fixed pin over the map center used to pick the start point; it is visible only in state 0
     * and hidden whenever a route is drawn.
     */
    private View markerView;
    private TextView priceText;
    private TextureMapView mapView;
    private AMap map;
    private UiSettings uiSettings;
    private Marker fromMarker;
    private Marker toMarker;
    private GeocodeSearch geocodeSearch;
    private TextView fromPlaceText;
    private TextView toPlaceText;
    /**
     * Reverse-geocode results for the start and the destination. Their query points supply the
     * coordinates sent for price and order, and null means that end is not resolved yet.
     */
    private RegeocodeResult fromResult;
    private RegeocodeResult toResult;
    private View commitSuccessView;
    private View contentView;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Latest accelerometer and magnetic-field vectors, combined by updateMapRotation; they stay at
     * zero until the first sensor events arrive.
     */
    private float[] accelValues = new float[3];
    private Sensor magneticSensor;
    private float[] magneticValues = new float[3];

    private SensorEventListener sensorListener;

    private Animation popAnimation;
    private View driverInfoView;
    private TextView carCodeText;
    private TextView driverNameText;
    private TextView colorAndBrandText;
    private TextView distanceText;
    private TextView timeText;
    private TextView totalDistanceText;
    private TextView numOfPeopleText;
    private TextView totalPriceText;
    private View cancelButton;

    /**
     * The one pending poll thread, shared by the status loop and the driver loop; it is null when
     * no poll is waiting.
     */
    private Thread pollThread;
    private View callButton;
    /**
     * Itinerary id taken from the status response, when cancelling is allowed, or from the driver
     * response. The cancel button sends it.
     */
    private String itid;

    /**
     * Plays the pop-in animation only when the view is not already visible, so repeated status
     * polls do not restart it on a shown button. The animation is loaded once and reused.
     */
    private void showView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            if (popAnimation == null) {
                popAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.pop_on);
            }
            view.setVisibility(View.VISIBLE);
            view.startAnimation(popAnimation);
        }
    }

    /**
     * One-shot timer: only one pending poll may exist. After 5 s it runs queryStatus once, and the
     * response callbacks decide whether to arm the next one. The finally block clears the field so
     * a later call can start a new thread, unless a newer poll already holds it.
     */
    private void startPollTimer() {
        if (pollThread == null) {
            pollThread = new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        sleep(5000);
                        queryStatus();
                    } catch (InterruptedException e) {
                        return;
                    } finally {
                        if (pollThread == this) pollThread = null;
                    }
                }
            };
            pollThread.start();
        }
    }

    /**
     * One request client reused by every status poll.
     */
    private ApiRequest statusClient;

    /**
     * Asks the server for the saved user's current order, and lets the reply decide the next step.
     * Failure and error both re-arm the 5 s timer, so the loop keeps going through network trouble
     * while still reporting each problem.
     */
    private void queryStatus() {
        if (statusClient == null) statusClient = new ApiRequest();
        HashMap<String, String> data = new HashMap<>();
        data.put("userid", PrefsHelper.getUid(getContext()));

        statusClient.request(getContext(), ApiUrls.availableOrderUrl(data.get("userid")), "GET", data, null, new ResponseCallback() {
            @Override
            public void onFailure() {
                startPollTimer();
                ErrorHandler.showNetworkError(getContext());
            }

            @Override
            public void onError(int errorCode) {
                startPollTimer();
                ErrorHandler.showError(getContext(), errorCode);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getBoolean("result")) {
                        String status = response.getJSONObject("data").getString("status");
                        // Maps the server's status text to a code: "暂未下单" gives 1, "存在有效订单,正在为你配单"
                        // gives 0 and "司机已接受订单" gives 2. Any other text keeps -1, matches no case
                        // below, and does nothing, so the timer is not re-armed.
                        int statusType = -1;
                        switch (status) {
                            case "暂未下单":
                                statusType = 1;
                                break;
                            case "存在有效订单,正在为你配单":
                                statusType = 0;
                                break;
                            case "司机已接受订单":
                                statusType = 2;
                                break;
                        }
                        switch (statusType) {
                            // No order exists: stop polling and go back to picking a start point.
                            case 1:
                                cancelPollTimer();
                                setState(0);
                                break;
                            // The order is still being matched, so the timer is armed again. The
                            // cancel button appears only when the server's if_del is true, and the
                            // itid it will send comes from the same response.
                            case 0:
                                startPollTimer();
                                boolean showCancelOrder = response.getJSONObject("data").getBoolean("if_del");
                                if (showCancelOrder) {
                                    itid = response.getJSONObject("data").getString("itid");
                                    showView(cancelButton);
                                }
                                break;
                            // A driver accepted the order. State 3 clears the markers and starts
                            // the driver-info loop.
                            case 2:
                                cancelPollTimer();
                                setState(3);
                                break;
                        }
                    } else {
                        // A false result is handled like having no order.
                        cancelPollTimer();
                        setState(0);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Unlike startPollTimer, this always cancels any pending poll and starts a new one. Going from
     * the status loop to the driver loop therefore replaces the waiting status poll. Each thread
     * sleeps 5 s and then runs queryDriverInfo once.
     */
    private void startDriverPollTimer() {
        cancelPollTimer();
        pollThread = new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    sleep(5000);
                    queryDriverInfo();
                } catch (InterruptedException e) {
                    return;
                } finally {
                    if (pollThread == this) pollThread = null;
                }
            }
        };
        pollThread.start();
    }

    /**
     * One request client reused by every driver-info poll.
     */
    private ApiRequest orderClient;

    /**
     * Fetches the accepted order's details. There are three outcomes: forced online payment, a
     * normal driver update that re-arms the loop, or a false result meaning the trip is over.
     */
    private void queryDriverInfo() {
        if (orderClient == null) orderClient = new ApiRequest();
        HashMap<String, String> data = new HashMap<>();
        data.put("userid", PrefsHelper.getUid(getContext()));

        orderClient.request(getContext(), ApiUrls.orderUrl(data.get("userid")), "GET", data, null, new ResponseCallback() {
            @Override
            public void onFailure() {
                startDriverPollTimer();
                ErrorHandler.showNetworkError(getContext());
            }

            @Override
            public void onError(int errorCode) {
                startDriverPollTimer();
                ErrorHandler.showError(getContext(), errorCode);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response.getBoolean("result")) {
                        final JSONObject data = response.getJSONObject("data");
                        // When info reads "确认为线上支付", PayWayActivity opens with force set and this
                        // itid under request code 7, and the screen drops to state 0. The driver
                        // loop is not re-armed; onActivityResult code 7 continues the flow.
                        if (data.getString("info").equals("确认为线上支付")) {
                            Intent intent = new Intent(getContext(), PayWayActivity.class);
                            intent.putExtra("force", true);
                            intent.putExtra("itid", data.getString("itid"));
                            startActivityForResult(intent, 7);
                            setState(0);
                        } else {
                            // Keeps itid current so the cancel button and later steps use this
                            // order.
                            itid = data.getString("itid");

                            driverNameText.setText(data.getString("driver_name"));
                            carCodeText.setText(data.getString("car_code"));
                            colorAndBrandText.setText(data.getString("car_color") + "\t" + data.getString("car_brand"));

                            // The listener is replaced on every poll and captures this response's
                            // data, so a call always dials the phone number from the newest reply.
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

                            distanceText.setText(data.getString("juli"));
                            timeText.setText(data.getString("costtime"));
                            // kilometers and num are shown as the server sends them, with a "约…公里"
                            // and "…人" wrapper.
                            totalDistanceText.setText("约" + data.getString("kilometers") + "公里");
                            numOfPeopleText.setText(data.getString("num") + "人");
                            // total is divided by 100 and joined as a double without fixed
                            // decimals: 1850 becomes "￥18.5" and 2000 becomes "￥20.0".
                            totalPriceText.setText("￥" + data.getDouble("total") / 100d);

                            // setState(3) cleared the markers, so the first response after
                            // entering state 3 draws with zoom. Later polls find the markers left
                            // by the previous drawRoute and redraw without moving the camera,
                            // which keeps the user's own pan and zoom.
                            if (fromMarker != null && toMarker != null) {
                                drawRoute(new LatLng(data.getDouble("from_lat"), data.getDouble("from_lng")), new LatLng(data.getDouble("to_lat"), data.getDouble("to_lng")), false, false);
                            } else {
                                drawRoute(new LatLng(data.getDouble("from_lat"), data.getDouble("from_lng")), new LatLng(data.getDouble("to_lat"), data.getDouble("to_lng")), true, false);
                            }

                            // Arms the next driver poll only after a normal update.
                            startDriverPollTimer();
                        }
                    } else {
                        // A false result means the trip has ended: go back to state 0 and start
                        // the rating flow.
                        setState(0);
                        openRateActivity();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private LocationSource.OnLocationChangedListener locationChangedListener;
    private AMapLocationClient locationClient;
    private AMapLocationClientOption locationOption;
    /**
     * Most recent error-free fix; onPause writes it to preferences so the map can reopen there.
     */
    private AMapLocation lastLocation;

    /**
     * Distance and price from the last successful price query, in the server's distance unit and
     * money divided by 100.
     */
    private double kilometers;
    private double price;

    private AlertDialog progressDialog;

    /**
     * Creates the shared loading dialog on first use and then returns the same instance. Several
     * callbacks call progressDialog directly, which assumes this method has already run once.
     */
    private AlertDialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new DialogFactory().createLoadingDialog(getContext(), null);
        }
        return progressDialog;
    }

    public InCityFragment() {
    }

    /**
     * Builds a rotation matrix from the latest accelerometer and magnetic vectors; getOrientation
     * puts the azimuth, in radians, into values[0]. The icon angle is the camera bearing plus 180
     * minus the azimuth in degrees: with bearing 0 and azimuth 90° the angle is 90, and with
     * azimuth 0 it is 180.
     */
    private void updateMapRotation() {
        float[] values = new float[3];
        float[] R = new float[9];
        SensorManager.getRotationMatrix(R, null, accelValues, magneticValues);
        SensorManager.getOrientation(R, values);
        map.setMyLocationRotateAngle((float) (map.getCameraPosition().bearing + (180 - Math.toDegrees(values[0]))));
    }

    /**
     * Removes both route markers from the map and nulls them. queryDriverInfo's null check uses
     * this to tell whether a route is drawn.
     */
    private void clearMarkers() {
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
     * An interrupt wakes a poll thread that is still sleeping, and it returns without querying.
     * The field is nulled at once so a new timer can start before the old thread ends. A poll
     * already past its sleep still finishes its request.
     */
    private void cancelPollTimer() {
        if (pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
    }

    /**
     * Asks the server for the trip awaiting a comment and opens RateActivity with that itid as a
     * long. On network failure a toast tells the user to rate later from the trip page.
     */
    private void openRateActivity() {
        HashMap<String, String> param = new HashMap<>();
        param.put("userid", PrefsHelper.getUid(getContext()));
        new ApiRequest().request(getContext(), ApiUrls.availableCommentUrl(param.get("userid")), "GET", param, null, new ResponseCallback() {
            @Override
            public void onFailure() {
                ToastUtil.show(getContext(), "网络异常，无法进行评价，请在网络环境良好时，进入行程页面进行评价！");
            }

            @Override
            public void onError(int errorCode) {
                ErrorHandler.showError(getContext(), errorCode);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Intent intent = new Intent(getContext(), RateActivity.class);
                    intent.putExtra("itid", response.getJSONObject("data").getLong("itid"));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public int getState() {
        return state;
    }

    /**
     * Every call records the state, removes the route markers and hides the cancel button before
     * the case-specific panel changes. State 1 reads fromResult, so it must be resolved before
     * setState(1) is called.
     */
    public void setState(int state) {
        this.state = state;
        clearMarkers();
        cancelButton.setVisibility(View.GONE);
        switch (state) {
            case 0:
                commitSuccessView.setVisibility(View.GONE);
                driverInfoView.setVisibility(View.GONE);

                contentView.setVisibility(View.VISIBLE);
                toPlaceText.setText("请选择目的地");
                priceText.setText("正在计算价格……");
                confirmView.setVisibility(View.GONE);
                markerView.setVisibility(View.VISIBLE);

                // State 0 forgets both ends. A new start is filled in by the reverse geocode that
                // runs once the camera settles.
                fromResult = null;
                toResult = null;

                // A separate location client centers the camera on the current position at zoom
                // 18. That camera move then triggers onCameraChangeFinish, which resolves the new
                // start.
                new LocationClientFactory().createLocationClient(getContext(), true, new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude()), 18));
                    }
                }).startLocation();

                break;
            case 1:
                commitSuccessView.setVisibility(View.GONE);
                driverInfoView.setVisibility(View.GONE);

                contentView.setVisibility(View.VISIBLE);
                toPlaceText.setText("请选择目的地");
                priceText.setText("正在计算价格……");
                // State 1 shows the confirm panel and hides the center pin, because the route
                // markers now show both points.
                confirmView.setVisibility(View.VISIBLE);
                markerView.setVisibility(View.GONE);

                String fromAddr = fromResult.getRegeocodeAddress().getFormatAddress();
                // Keeps the text after the first "市": "广州市天河区" becomes "天河区". Without "市", indexOf
                // gives -1, the start index becomes 0, and the whole address is kept.
                fromAddr = fromAddr.substring(fromAddr.indexOf("市") + 1);

                fromPlaceText.setText(fromAddr);

                // After a destination is picked, toResult may still be null because its geocode is
                // asynchronous; the placeholder then stays until that callback sets the text.
                if (toResult != null) {
                    String toAddr = toResult.getRegeocodeAddress().getFormatAddress();
                    toAddr = toAddr.substring(toAddr.indexOf("市") + 1);

                    toPlaceText.setText(toAddr);
                }

                break;
            case 2:
                commitSuccessView.setVisibility(View.VISIBLE);
                contentView.setVisibility(View.GONE);
                driverInfoView.setVisibility(View.GONE);
                markerView.setVisibility(View.GONE);

                // State 2 queries at once; the reply's callbacks arm the 5 s status loop.
                queryStatus();

                break;
            case 3:
                // State 3 shows only the driver panel and queries at once; a normal reply arms the
                // driver loop.
                driverInfoView.setVisibility(View.VISIBLE);

                commitSuccessView.setVisibility(View.GONE);
                contentView.setVisibility(View.GONE);
                markerView.setVisibility(View.GONE);

                queryDriverInfo();
                break;
        }
    }

    /**
     * Places the start and end markers, optionally fits the camera, and hides the center pin. If
     * either end is unresolved, for example when an order is shown straight from the server, both
     * points are reverse-geocoded first, with the loading dialog up until both return.
     */
    public void drawRoute(LatLng start, LatLng end, boolean zoom, boolean downHalfHeight) {
        clearMarkers();

        // Both searches run and overwrite both results, even if one was already set.
        if (fromResult == null || toResult == null) {
            getProgressDialog().show();
            GeocodeSearch gs = new GeocodeSearch(getContext());
            gs.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

                }

                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                    fromResult = regeocodeResult;
                    // Whichever search finishes second sees the other result non-null and closes
                    // the dialog.
                    if (toResult != null) progressDialog.dismiss();
                }
            });
            // Search radius is 200 meters, using AMap coordinates.
            gs.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(start.latitude, start.longitude), 200, GeocodeSearch.AMAP));

            GeocodeSearch gs2 = new GeocodeSearch(getContext());
            gs2.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                @Override
                public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

                }

                @Override
                public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                    toResult = regeocodeResult;
                    if (fromResult != null) progressDialog.dismiss();
                }
            });
            gs2.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(end.latitude, end.longitude), 200, GeocodeSearch.AMAP));
        }

        MarkerOptions fromOption = new MarkerOptions().position(start).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.marker_1)));
        MarkerOptions toOption = new MarkerOptions().position(end).icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.marker_2)));

        fromMarker = map.addMarker(fromOption);
        toMarker = map.addMarker(toOption);

        // The bounds use the two points with their latitudes shifted by half the latitude gap, so
        // the route sits off-center and clears the panels over the map.
        if (zoom) {
            LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();
            double startLat = start.latitude;
            double endLat = end.latitude;
            if (downHalfHeight) {
                // Example: start 23.10, end 23.20, gap 0.10 and half 0.05. Shifting down gives
                // 23.05 and 23.15; the other branch gives 23.15 and 23.25. The builder just
                // includes both points, so their order does not matter.
                startLat -= Math.abs(start.latitude - end.latitude) / 2;
                endLat -= Math.abs(start.latitude - end.latitude) / 2;
            } else {
                startLat += Math.abs(start.latitude - end.latitude) / 2;
                endLat += Math.abs(start.latitude - end.latitude) / 2;
            }
            LatLng southwest = new LatLng(startLat, start.longitude);
            LatLng northeast = new LatLng(endLat, end.longitude);
            boundsBuilder.include(southwest);
            boundsBuilder.include(northeast);
            LatLngBounds bounds = boundsBuilder.build();
            Log.e("draw", bounds.northeast + ";" + bounds.southwest);
            // Fits the shifted bounds with 100 dp of padding on each side.
            map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, DensityUtil.dpToPx(getContext(), 100)));
        }

        markerView.setVisibility(View.GONE);
    }

    /**
     * Converts the search-library points and draws with the same options.
     */
    public void drawRoute(LatLonPoint from, LatLonPoint to, boolean zoom, boolean downHalfHeight) {
        drawRoute(new LatLng(from.getLatitude(), from.getLongitude()), new LatLng(to.getLatitude(), to.getLongitude()), zoom, downHalfHeight);
    }

    /**
     * The map calls this when the blue dot is enabled. The wrapper forwards fixes only in state 0,
     * so the blue dot stops following the user in the other states. The client is created once in
     * high-accuracy mode with this fragment as its listener; later calls only replace the wrapper.
     */
    @Override
    public void activate(final LocationSource.OnLocationChangedListener onLocationChangedListener) {
        locationChangedListener = new LocationSource.OnLocationChangedListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (state == 0) {
                    onLocationChangedListener.onLocationChanged(location);
                }
            }
        };
        if (locationClient == null) {
            locationClient = new AMapLocationClient(getContext());
            locationOption = new AMapLocationClientOption();

            locationClient.setLocationListener(this);
            locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

            locationClient.setLocationOption(locationOption);
            locationClient.startLocation();
        }
    }

    /**
     * Needs both fromResult and toResult. It sends type 2, both coordinate pairs and the encoded
     * destination address. On failure or error the price text asks the user to tap, and tapping it
     * calls this method again.
     */
    public void queryPrice() {
        confirmView.setVisibility(View.VISIBLE);

        double lat1 = fromResult.getRegeocodeQuery().getPoint().getLatitude();
        double lon1 = fromResult.getRegeocodeQuery().getPoint().getLongitude();
        double lat2 = toResult.getRegeocodeQuery().getPoint().getLatitude();
        double lon2 = toResult.getRegeocodeQuery().getPoint().getLongitude();

        HashMap<String, String> param = new HashMap<>();

        param.put("type", "2");
        param.put("lat", lat1 + "");
        param.put("lng", lon1 + "");
        param.put("lat1", lat2 + "");
        param.put("lng1", lon2 + "");

        param.put("addr", AddressEncoder.encodeAddress(toResult));

        new ApiRequest().request(getContext(), ApiUrls.priceByAddrUrl(2, lat1, lon1, lat2, lon2, param.get("addr")), "GET", param, null, new ResponseCallback() {
            @Override
            public void onFailure() {
                priceText.setText("计算失败，请检查网络后点击重试！");
            }

            @Override
            public void onError(int errorCode) {
                priceText.setText("计算失败，请检查网络后点击重试！");
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    kilometers = data.getDouble("kilo");
                    // money is divided by 100 and shown with two decimals: 2350 gives price 23.5,
                    // shown as "￥23.50元" after the distance.
                    price = data.getDouble("money") / 100d;
                    priceText.setText("约" + kilometers + "公里\t￥" + String.format("%.2f", price) + "元");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stops and destroys the client. Nulling it lets the next activate build a fresh one.
     */
    @Override
    public void deactivate() {
        locationChangedListener = null;
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient.onDestroy();
        }
        locationClient = null;
    }

    /**
     * Handles three request codes: 2 for the start city or place picker, 3 for the destination
     * picker, and 7 for forced payment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A new start place moves the screen out of state 1 and then moves the camera to the
            // picked place. The move leads to the state-0 reverse geocode that sets the new start.
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    if (state == 1) setState(0);
                    PoiItem poi = data.getParcelableExtra("poi");
                    LatLng point = new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude());
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 18));
                }
                break;
            // A destination pick starts its reverse geocode, then at once switches to state 1 and
            // draws the route from the current start. The callback later sets toResult and its
            // text, then fetches the price.
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    PoiItem poi = data.getParcelableExtra("poi");
                    LatLng point = new LatLng(poi.getLatLonPoint().getLatitude(), poi.getLatLonPoint().getLongitude());

                    // fromResult is non-null here because the destination picker opens only after
                    // a start is known.
                    double lat1 = fromResult.getRegeocodeQuery().getPoint().getLatitude();
                    double lon1 = fromResult.getRegeocodeQuery().getPoint().getLongitude();

                    LatLng from = new LatLng(lat1, lon1);
                    LatLng to = new LatLng(point.latitude, point.longitude);

                    GeocodeSearch gs = new GeocodeSearch(getContext());
                    gs.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
                        @Override
                        public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

                        }

                        @Override
                        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                            toResult = regeocodeResult;
                            String frontAddr = regeocodeResult.getRegeocodeAddress().getFormatAddress();
                            frontAddr = frontAddr.substring(frontAddr.indexOf("市") + 1);
                            toPlaceText.setText(frontAddr);
                            queryPrice();
                        }
                    });
                    gs.getFromLocationAsyn(new RegeocodeQuery(new LatLonPoint(point.latitude, point.longitude), 200, GeocodeSearch.AMAP));

                    // setState must run before drawRoute because setState clears the markers; the
                    // other way round, the new markers would be removed at once.
                    setState(1);
                    drawRoute(from, to, true, true);
                }
                break;
            // After payment succeeds, the state is set back to 0 and the rating flow starts. A
            // cancelled payment changes nothing, since queryDriverInfo already set state 0.
            case 7:
                if (resultCode == Activity.RESULT_OK) {
                    setState(0);
                    openRateActivity();
                }
                break;
        }
    }

    /**
     * Binds the views, re-applies the current state, wires the buttons, and sets up the map,
     * geocoder and orientation sensors.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.fragment_in_city, null);

        confirmView = mainView.findViewById(R.id.ll_confirm);
        commitSuccessView = mainView.findViewById(R.id.ll_commitOrderSuccess);
        contentView = mainView.findViewById(R.id.ll_content);

        priceText = (TextView) mainView.findViewById(R.id.tv_price);

        markerView = mainView.findViewById(R.id.iv_marker);

        fromPlaceText = (TextView) mainView.findViewById(R.id.tv_fromPlace);
        toPlaceText = (TextView) mainView.findViewById(R.id.tv_toPlace);

        carCodeText = (TextView) mainView.findViewById(R.id.tv_carCode);
        driverNameText = (TextView) mainView.findViewById(R.id.tv_driverName);
        colorAndBrandText = (TextView) mainView.findViewById(R.id.tv_colorAndBrand);

        distanceText = (TextView) mainView.findViewById(R.id.tv_distance);
        timeText = (TextView) mainView.findViewById(R.id.tv_time);

        totalDistanceText = (TextView) mainView.findViewById(R.id.tv_totalDistance);
        numOfPeopleText = (TextView) mainView.findViewById(R.id.tv_numOfPeople);
        totalPriceText = (TextView) mainView.findViewById(R.id.tv_totalPrice);

        driverInfoView = mainView.findViewById(R.id.ll_driverInfo);

        cancelButton = mainView.findViewById(R.id.bt_cancel);
        // Cancelling asks for confirmation, then sends the current itid. Only when
        // ResponseParser.checkResult accepts the reply does polling stop and the screen return to
        // state 0.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogFactory().createConfirmDialog(getContext(), "您确定要取消订单吗？", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressDialog.show();
                        HashMap<String, String> data = new HashMap<>();
                        data.put("itid", itid);

                        new ApiRequest().request(getContext(), ApiUrls.cancelItineraryUrl(itid), "GET", data, null, new ResponseCallback() {
                            @Override
                            public void onFailure() {
                                progressDialog.dismiss();
                                ErrorHandler.showNetworkError(getContext());
                            }

                            @Override
                            public void onError(int errorCode) {
                                progressDialog.dismiss();
                                ErrorHandler.showError(getContext(), errorCode);
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                progressDialog.dismiss();
                                try {
                                    if (ResponseParser.checkResult(getContext(), response)) {
                                        cancelPollTimer();
                                        setState(0);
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
        callButton = mainView.findViewById(R.id.iv_call);

        // The current state is re-applied to the new views. State 1 also re-prices, because
        // setState(1) resets the price text to its placeholder.
        switch (state) {
            case 1:
                setState(1);
                queryPrice();
                break;
            default:
                setState(state);
                break;
        }

        // Tapping the price text retries the price query, for example after a failed one.
        priceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryPrice();
            }
        });

        // An order needs both ends resolved; otherwise a toast asks the user to wait. It sends
        // type 2, both coordinate pairs, the full formatted addresses URL-encoded as UTF-8, one
        // passenger and the user id.
        mainView.findViewById(R.id.bt_commitOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromResult == null || toResult == null) {
                    ToastUtil.show(getContext(), "正在获取定位点，请稍候……");
                } else {
                    try {
                        getProgressDialog().show();
                        LatLonPoint from = fromResult.getRegeocodeQuery().getPoint();
                        LatLonPoint to = toResult.getRegeocodeQuery().getPoint();
                        HashMap<String, String> param = new HashMap<>();
                        param.put("type", "2");
                        param.put("from_lat", from.getLatitude() + "");
                        param.put("from_lng", from.getLongitude() + "");
                        param.put("to_lat", to.getLatitude() + "");
                        param.put("to_lng", to.getLongitude() + "");
                        param.put("from_place", URLEncoder.encode(fromResult.getRegeocodeAddress().getFormatAddress(), "UTF-8"));
                        param.put("to_place", URLEncoder.encode(toResult.getRegeocodeAddress().getFormatAddress(), "UTF-8"));
                        param.put("num", "1");
                        param.put("userid", PrefsHelper.getUid(getContext()));

                        new ApiRequest().request(getContext(), ApiUrls.payUrl(from, to, param.get("from_place"), param.get("to_place"), 1, param.get("userid")), "GET", param, null, new ResponseCallback() {
                            @Override
                            public void onFailure() {
                                progressDialog.dismiss();
                                ErrorHandler.showNetworkError(getContext());
                            }

                            @Override
                            public void onError(int errorCode) {
                                progressDialog.dismiss();
                                ErrorHandler.showError(getContext(), errorCode);
                            }

                            @Override
                            public void onSuccess(JSONObject response) {
                                progressDialog.dismiss();
                                try {
                                    if (response.getBoolean("result")) {
                                        // setState(2) starts the status loop and clears the
                                        // markers before the route is redrawn with zoom. A false
                                        // result shows the server's ErrorInfo text.
                                        setState(2);
                                        drawRoute(fromResult.getRegeocodeQuery().getPoint(), toResult.getRegeocodeQuery().getPoint(), true, false);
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
                }
            }
        });

        // Tapping the start place drops a known start and returns to state 0 before the city
        // chooser opens under request code 2.
        mainView.findViewById(R.id.ll_fromPlace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromResult != null) {
                    fromResult = null;
                    setState(0);
                }
                Intent intent = new Intent(getContext(), ChooseCityActivity.class);
                startActivityForResult(intent, 2);
            }
        });

        mainView.findViewById(R.id.ll_toPlace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination picker needs a resolved start. It receives the start's city
                // name, or its district when the city string is empty, wrapped in the object put
                // under "city".
                if (fromResult == null) {
                    ToastUtil.show(getContext(), "正在定位出发点，请稍候……");
                } else {
                    com.requiem.pinyinlistlib.b.a city = new com.requiem.pinyinlistlib.b.a();
                    city.a(fromResult.getRegeocodeAddress().getCity().equals("") ? fromResult.getRegeocodeAddress().getDistrict() : fromResult.getRegeocodeAddress().getCity());
                    Intent intent = new Intent(getContext(), ChooseAddressActivity.class);
                    intent.putExtra("city", city);

                    startActivityForResult(intent, 3);
                }
            }
        });

        // The map view of an earlier view of this fragment is released before it is replaced.
        if (mapView != null) mapView.onDestroy();
        // The map view needs the fragment's lifecycle calls; onCreate here is matched by onPause,
        // onResume, onSaveInstanceState and onDestroy below.
        mapView = (TextureMapView) mainView.findViewById(R.id.mapView);
        mapView.onCreate(savedInstanceState);

        map = mapView.getMap();
        uiSettings = map.getUiSettings();

        // Shows the my-location button, scale and compass, and hides the zoom buttons.
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setScaleControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        uiSettings.setZoomControlsEnabled(false);

        // The fragment feeds fixes through activate and onLocationChanged; LOCATE mode shows the
        // dot without following it.
        map.setLocationSource(this);
        map.setMyLocationEnabled(true);
        map.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);

        geocodeSearch = new GeocodeSearch(getContext());
        // Shared geocoder for the center pin. Replies count only while in state 0, so a late reply
        // that arrives after leaving state 0 does not replace the start.
        geocodeSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int i) {

            }

            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int i) {
                if (state == 0) {
                    fromResult = regeocodeResult;
                    String fromAddr = fromResult.getRegeocodeAddress().getFormatAddress();
                    fromAddr = fromAddr.substring(fromAddr.indexOf("市") + 1);
                    fromPlaceText.setText(fromAddr);
                }
            }
        });
        // Once the map loads, state 0 jumps to the position saved in onPause. States 1 and 2
        // redraw the route with zoom, shifted down for 1 and up for 2. State 3 draws from its
        // driver reply.
        map.setOnMapLoadedListener(new AMap.OnMapLoadedListener() {
            @Override
            public void onMapLoaded() {

                switch (state) {
                    case 0:
                        try {
                            SharedPreferences prefs = PrefsHelper.getPrefs(getContext());
                            // If no position was saved or it does not parse, the exception is
                            // swallowed and the camera stays where it is.
                            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(prefs.getString("lat", "")), Double.parseDouble(prefs.getString("lon", ""))), 18));
                        } catch (Exception e) {

                        }
                        break;
                    case 1:
                        drawRoute(fromResult.getRegeocodeQuery().getPoint(), toResult.getRegeocodeQuery().getPoint(), true, true);
                        break;
                    case 2:
                        drawRoute(fromResult.getRegeocodeQuery().getPoint(), toResult.getRegeocodeQuery().getPoint(), true, false);
                        break;
                }
            }
        });
        // Each time the camera settles in state 0, the point under the center pin is
        // reverse-geocoded within 200 meters to become the start.
        map.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {

            }

            @Override
            public void onCameraChangeFinish(CameraPosition cameraPosition) {
                if (state == 0) {
                    double lat1 = map.getCameraPosition().target.latitude;
                    double lon1 = map.getCameraPosition().target.longitude;
                    RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(lat1, lon1), 200, GeocodeSearch.AMAP);
                    geocodeSearch.getFromLocationAsyn(query);
                }
            }
        });
        // Custom icon for the user's location dot, which updateMapRotation turns.
        MyLocationStyle myLocationStyle = new MyLocationStyle();
        myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.navigation));
        map.setMyLocationStyle(myLocationStyle);

        // The listener is registered here and in onResume and removed in onPause.
        sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // Keeps the event's value array and recomputes the angle after each reading
                    // from either sensor.
                    accelValues = event.values;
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
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);

        return mainView;
    }

    /**
     * Releases the map view and the location client when the fragment itself is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mapView != null) mapView.onDestroy();

        if (locationClient != null) locationClient.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        cancelPollTimer();
        clearMarkers();
    }

    /**
     * Called by the location client. Location permissions are requested on every fix, and the
     * method stops with a toast if they are missing. An error code of 0 means a good fix: it is
     * forwarded to the blue dot wrapper and recorded as lastLocation. Any other code is logged
     * with its info.
     */
    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        PermissionHelper.requestPermissions(getActivity(), permissions);
        if (!PermissionHelper.hasPermissions(getContext(), permissions)) {
            ToastUtil.show(getContext(), "您必须授予定位权限才能正常使用！");
            return;
        }
        if (locationChangedListener != null && amapLocation != null) {
            if (amapLocation != null
                    && amapLocation.getErrorCode() == 0) {
                locationChangedListener.onLocationChanged(amapLocation);// 显示系统小蓝点
                lastLocation = amapLocation;
            } else {
                String errText = "定位失败," + amapLocation.getErrorCode() + ": " + amapLocation.getErrorInfo();
                Log.e("AmapErr", errText);
            }
        }
    }

    /**
     * Pauses the map and sensors and saves the last fix as latitude and longitude strings. Before
     * any fix lastLocation is null, the NullPointerException is caught, and nothing is saved.
     */
    @Override
    public void onPause() {
        super.onPause();

        mapView.onPause();

        sensorManager.unregisterListener(sensorListener);

        SharedPreferences.Editor editor = PrefsHelper.getEditor(getContext());

        try {
            editor.putString("lat", lastLocation.getLatitude() + "");
            editor.putString("lon", lastLocation.getLongitude() + "");

            editor.commit();
        } catch (NullPointerException e) {
        }
    }

    /**
     * Registers the two orientation sensors again and resumes the map view.
     */
    @Override
    public void onResume() {
        super.onResume();
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
        mapView.onResume();
    }

    /**
     * Only the map view's own state is written to the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mapView.onSaveInstanceState(outState);
    }
}
