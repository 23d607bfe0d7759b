/*
 * Drives the in-city ride screen of the main activity against the StubServer. The first test
 * orders, cancels, orders again, lets the server accept and finish the trip with online payment,
 * pays by WeChat and expects the rating screen. The second test finishes the trip without online
 * payment and expects the screen to reset and the rating screen to open. open() must run first: it
 * logs in user 1, builds MainActivity and keeps the InCityFragment's root view in view, which
 * click() and text() read. order() walks the destination chooser and returns the server's newest
 * order id for user 1.
 */
package com.melvotra.wypassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvotra.wypassengergd.fragment.InCityFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class InCityTest extends ServerTest {
    private MainActivity main;
    /**
     * Root view of the InCityFragment, set by open(); it stays null until then, so click() and
     * text() fail if a test skips open().
     */
    private View view;

    @Test
    public void ordersCancelsThenRidesAndPaysOnlineBeforeRating() throws Exception {
        open();
        long itid = order();
        JSONObject order = server.order(itid);
        assertEquals(2, order.getInt("type"));
        assertEquals(1, order.getInt("num"));
        // The shown price divides the server's total by 100 and formats it to two decimals, so a
        // total of 286 must read as ￥2.86.
        assertEquals("约" + order.getDouble("kilo") + "公里\t￥" + String.format("%.2f", order.getLong("total") / 100d) + "元",
                text(R.id.tv_price));
        click(R.id.bt_cancel);
        // The cancel button opens a confirm dialog; the cancel is only sent once its yes button is
        // pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        Thread.sleep(5500); // the pending status poll sends its query before the cancel's answer is read
        // The order form showing again means the screen has left the waiting state, and only then
        // is the server's status checked.
        waitFor(() -> view.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE);
        assertEquals("已取消", server.order(itid).optString("status"));

        long second = order();
        server.acceptOrder(second);
        // The acceptance reaches the screen asynchronously, so the test waits for the driver name
        // instead of asserting at once.
        waitFor(() -> text(R.id.tv_driverName).equals("王建国"));
        assertFalse(view.findViewById(R.id.ll_confirm).isShown());
        assertEquals("粤A·12345", text(R.id.tv_carCode));
        assertEquals("白色\t丰田卡罗拉", text(R.id.tv_colorAndBrand));
        assertTrue(text(R.id.tv_distance).endsWith("公里"));
        assertTrue(text(R.id.tv_time).endsWith("分钟"));
        assertEquals("约" + server.order(second).getDouble("kilo") + "公里", text(R.id.tv_totalDistance));
        assertEquals("1人", text(R.id.tv_numOfPeople));
        // Unlike tv_price, this total is built by plain double-to-string concatenation, so 286
        // gives ￥2.86 but 300 gives ￥3.0.
        assertEquals("￥" + server.order(second).getLong("total") / 100d, text(R.id.tv_totalPrice));

        server.finishTrip(second, true);
        // Finishing with online payment makes the main screen open the pay screen with force set
        // and the itid as a string extra.
        Intent request = started(main);
        assertTrue(request.getBooleanExtra("force", false));
        assertEquals("" + second, request.getStringExtra("itid"));
        // Robolectric records started intents without launching them, so the pay screen is built
        // by hand from the captured request.
        PayWayActivity pay = Robolectric.buildActivity(PayWayActivity.class, request).setup().get();
        // A forced pay screen refuses back, shows a toast and stays open, and the ride screen
        // underneath keeps its order form visible.
        pay.onBackPressed();
        assertEquals("您必须先完成支付才能继续使用！", toast());
        assertFalse(pay.isFinishing());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_content).getVisibility());

        payByWeChat(main, request, pay, second);
        // After the pay result is delivered, the main screen opens RateActivity, this time passing
        // the itid as a long extra.
        Intent rate = started(main);
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(second, rate.getLongExtra("itid", 0));
    }

    @Test
    public void tripFinishedWithoutOnlinePaymentResetsAndRates() {
        open();
        long itid = order();
        server.acceptOrder(itid);
        // Waiting for the driver panel and a non-empty name makes sure the screen has shown the
        // accepted trip before the server finishes it.
        waitFor(() -> view.findViewById(R.id.ll_driverInfo).getVisibility() == View.VISIBLE && text(R.id.tv_driverName).length() > 0);
        server.finishTrip(itid, false);
        Intent rate = started(main);
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(itid, rate.getLongExtra("itid", 0));
        // Without online payment, the screen goes straight back to the ordering state, and the
        // destination shows its placeholder prompt again.
        assertEquals(View.GONE, view.findViewById(R.id.ll_driverInfo).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_content).getVisibility());
        assertEquals("请选择目的地", text(R.id.tv_toPlace));
    }

    private void open() {
        logIn("1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Scans every attached fragment. If no InCityFragment is attached, view stays null.
        for (Object f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof InCityFragment) view = ((InCityFragment) f).getView();
        }
    }

    /** Picks 广州塔 as destination from the map centre start, orders and waits for the cancel button. */
    private long order() {
        // The start address appears only once the location fix set in ServerTest.startServer has
        // been turned into a place, so ordering waits for that exact text.
        waitFor(() -> text(R.id.tv_fromPlace).equals("越秀区北京街道吉祥路1号人民公园"));
        click(R.id.ll_toPlace);
        Intent request = started(main);
        assertEquals("广州市", ((com.requiem.pinyinlistlib.b.a) request.getSerializableExtra("city")).a());
        ChooseAddressActivity chooser = Robolectric.buildActivity(ChooseAddressActivity.class, request).setup().get();
        ((EditText) chooser.findViewById(R.id.et_keyword)).setText("广州塔");
        chooser.findViewById(R.id.bt_search).performClick();
        ListView list = chooser.findViewById(R.id.lv_address);
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        list.performItemClick(null, 0, 0);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        // The destination only counts as set once a price quote ending in the currency unit has
        // arrived.
        waitFor(() -> text(R.id.tv_price).endsWith("元"));
        assertEquals("海珠区赤岗街道阅江西路222号广州塔", text(R.id.tv_toPlace));
        click(R.id.bt_commitOrder);
        waitFor(() -> view.findViewById(R.id.bt_cancel).getVisibility() == View.VISIBLE);
        assertFalse(view.findViewById(R.id.ll_confirm).isShown());
        // The id comes from the server rather than from the screen, so the caller can query and
        // drive that exact order.
        return server.latestOrderId("1");
    }

    private void click(int id) {
        view.findViewById(id).performClick();
    }

    /**
     * Reads from the fragment's view only, so ids in the activity outside the fragment are not
     * found here.
     */
    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
