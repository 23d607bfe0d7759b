/*
 * Base for the app's Robolectric tests. Each test gets a new StubServer with the app's API host
 * pointed at it, location permissions granted and a GPS last-known fix. waitFor is how tests let
 * asynchronous work land: it idles the main looper again and again until a condition holds. logIn
 * writes the uid to preferences. placedTrip and finishedTrip create orders through the app's own
 * signed request. answer and payByWeChat play WeChat's side of a payment.
 */
package com.melvotra.wypassengergd;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.nav.PrefsHelper;
import com.melvotra.wypassengergd.network.ApiRequest;
import com.melvotra.wypassengergd.network.ResponseCallback;
import com.melvotra.wypassengergd.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stand-in server for each test and points the app at it, on a device in Guangzhou
 * whose user allowed location.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    /**
     * A new server for every test, so orders and settings never carry over between tests.
     */
    protected StubServer server;

    @Before
    public void startServer() {
        server = new StubServer();
        server.start(0);
        // The server's actual URL is passed in, so the app follows wherever the server listens.
        ApiUrls.setHost(server.getUrl());
        // Granted here, before any test builds an activity, so location-based screens find the
        // permission on their first run.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.13);
        fix.setLongitude(113.264);
        fix.setAccuracy(10);
        // Stamped with the current time so the fix looks recent to whoever reads the last known
        // location.
        fix.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where the server's answers arrive, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 seconds. The condition is checked after each idle, so an already-true
        // condition returns after one idle, and a timeout throws AssertionError to fail the test.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                // The short sleep gives the server's threads time to answer before the looper is
                // idled again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void logIn(String uid) {
        // commit writes synchronously, so an activity built right afterwards already sees the uid.
        PrefsHelper.getEditor(RuntimeEnvironment.getApplication()).putString("uid", uid).commit();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent started(Activity activity) {
        // A one-element array lets the lambda store the intent. getNextStartedActivity consumes
        // each intent, so repeated calls return successive starts.
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    /**
     * A ride in Guangzhou ordered through the app's own signed request, with the values the
     * in-city screen sends.
     */
    protected static long placedTrip(String uid) throws Exception {
        // The two points differ by 0.01 degrees of latitude only.
        LatLonPoint from = new LatLonPoint(23.1291, 113.2644), to = new LatLonPoint(23.1391, 113.2644);
        HashMap<String, String> p = new HashMap<>();
        p.put("type", "2");
        p.put("from_lat", "" + from.getLatitude());
        p.put("from_lng", "" + from.getLongitude());
        p.put("to_lat", "" + to.getLatitude());
        p.put("to_lng", "" + to.getLongitude());
        // Places are URL-encoded once here, and the same encoded strings go to both the parameters
        // and payUrl.
        p.put("from_place", URLEncoder.encode("广州塔", "UTF-8"));
        p.put("to_place", URLEncoder.encode("花城广场", "UTF-8"));
        p.put("num", "1");
        p.put("userid", uid);
        JSONObject[] answer = new JSONObject[1];
        new ApiRequest().request(RuntimeEnvironment.getApplication(), ApiUrls.payUrl(from, to, p.get("from_place"),
                p.get("to_place"), 1, uid), "GET", p, null, new ResponseCallback() {
            // Only onSuccess fills answer. A failure or error leaves it null, and waitFor times
            // out after 15 seconds.
            public void onSuccess(JSONObject result) { answer[0] = result; }
            public void onFailure() {}
            public void onError(int code) {}
        });
        waitFor(() -> answer[0] != null);
        return answer[0].getJSONObject("data").getLong("itid");
    }

    /** A placed ride, then accepted and finished by the driver. */
    protected long finishedTrip(String uid, boolean payOnline) throws Exception {
        long itid = placedTrip(uid);
        // The order must be accepted before it can be finished.
        server.acceptOrder(itid);
        server.finishTrip(itid, payOnline);
        return itid;
    }

    /** Hands WeChat's answer with this code to the app, as WeChat does after a payment. */
    protected static void answer(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // Each answer goes through a newly built entry activity, which passes it to the static
        // callback.
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
    }

    /**
     * Pays the trip by WeChat on the pay screen that the request opened, once the server has the
     * money, and hands the pay screen's result back to the main screen.
     */
    protected void payByWeChat(Activity main, Intent request, PayWayActivity pay, long itid) throws Exception {
        // The price must be loaded before paying, and WeChat is selected explicitly.
        waitFor(() -> ((TextView) pay.findViewById(R.id.tv_price)).length() > 0);
        pay.findViewById(R.id.ll_wxPay).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.bt_pay).performClick();
        waitFor(() -> !loading.isShowing());
        // The notification is sent before the success answer, so the first answer(0) completes the
        // payment.
        server.wxPayNotify(server.order(itid).getString("out_trade_no"));
        answer(0);
        waitFor(pay::isFinishing);
        // Robolectric does not route results between activities built by hand, so the pay screen's
        // result is delivered to the main screen here.
        shadowOf(main).receiveResult(request, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
    }
}
