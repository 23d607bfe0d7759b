/*
 * Robolectric tests of the carpool page driven against a stub server: ordering with a passenger
 * count, cancelling, a driver accepting, paying, rating, choosing a start city and address, and
 * retrying a failed price. The tests chain shared steps in a fixed order: open, wait for the start
 * place, pickLine, wait for a price ending in 元, then commit. Server calls such as acceptOrder and
 * finishTrip change the order from outside, and the page must follow without any tap.
 */
package com.melvotra.wypassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvotra.wypassengergd.fragment.CarpoolFragment;
import com.melvotra.wypassengergd.nav.ApiUrls;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class CarpoolTest extends ServerTest {
    /**
     * Both are set by open; click and text read from view, so open must run first.
     */
    private MainActivity main;
    private View view;

    @Test
    public void ordersCancelsThenRidesAndRates() throws Exception {
        open();
        // The start place is filled from the stub before any line is picked.
        waitFor(() -> text(R.id.tv_fromPlace).equals("越秀区北京街道吉祥路1号人民公园"));
        pickLine(() -> {});
        waitFor(() -> text(R.id.tv_price).endsWith("元"));
        String one = text(R.id.tv_price);
        // At one passenger, minus is refused with a toast and the count stays at 1.
        click(R.id.iv_minus);
        assertEquals("人数不能再减啦！", toast());
        assertEquals("人数\t1人", text(R.id.tv_num));
        // Two pluses and a minus take the count 1 → 3 → 2.
        click(R.id.iv_plus);
        click(R.id.iv_plus);
        click(R.id.iv_minus);
        assertEquals("人数\t2人", text(R.id.tv_num));
        long itid = commit();
        JSONObject order = server.order(itid);
        assertEquals(2, order.getInt("num"));
        assertEquals(1, order.getInt("line"));
        assertEquals(price(order, 1), one);
        assertEquals(price(order, 2), text(R.id.tv_price));
        // A second commit while an order runs is refused with a toast.
        click(R.id.bt_commitOrder);
        waitFor(() -> "您有未完成的订单".equals(toast()));

        // Cancel opens a confirm dialog whose yes button cancels the order; the form comes back
        // and the destination resets.
        click(R.id.bt_cancel);
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        waitFor(() -> view.findViewById(R.id.ll_content).getVisibility() == View.VISIBLE);
        assertEquals("已取消", server.order(itid).optString("status"));
        assertEquals("请选择目的地", text(R.id.tv_toPlace));

        pickLine(() -> {});
        waitFor(() -> text(R.id.tv_price).endsWith("元"));
        long second = commit();
        // The accept happens only on the server, so the page must show the driver and hide the
        // confirm panel by itself.
        server.acceptOrder(second);
        waitFor(() -> text(R.id.tv_driverName).equals("王建国"));
        assertFalse(view.findViewById(R.id.ll_confirm).isShown());
        order = server.order(second);
        assertEquals("粤A·12345", text(R.id.tv_carCode));
        assertEquals("白色\t丰田卡罗拉", text(R.id.tv_colorAndBrand));
        assertTrue(text(R.id.tv_distance).endsWith("公里"));
        assertTrue(text(R.id.tv_time).endsWith("分钟"));
        assertEquals("约" + order.getDouble("kilo") + "公里", text(R.id.tv_totalDistance));
        // The second order was placed without pluses, so it has 1 passenger.
        assertEquals("1人", text(R.id.tv_numOfPeople));
        // The total is held in cents and shown in yuan: 2500 gives ￥25.0.
        assertEquals("￥" + order.getLong("total") / 100d, text(R.id.tv_totalPrice));
        // Pay opens PayWayActivity with the order id as a string extra.
        click(R.id.bt_pay);
        Intent pay = started(main);
        assertEquals(PayWayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("" + second, pay.getStringExtra("itid"));

        // An unpaid finish opens RateActivity with the id as a long extra and puts the form back.
        server.finishTrip(second, false);
        Intent rate = started(main);
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(second, rate.getLongExtra("itid", 0));
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_content).getVisibility());
    }

    @Test
    public void paidTripOpensOneRating() throws Exception {
        open();
        waitFor(() -> text(R.id.tv_fromPlace).length() > 0);
        pickLine(() -> {});
        waitFor(() -> text(R.id.tv_price).endsWith("元"));
        long itid = commit();
        server.acceptOrder(itid);
        waitFor(() -> text(R.id.tv_driverName).equals("王建国"));
        server.finishTrip(itid, true);
        click(R.id.bt_pay);
        Intent request = started(main);
        // After WeChat payment the next started activity carries the order id.
        payByWeChat(main, request, Robolectric.buildActivity(PayWayActivity.class, request).setup().get(), itid);
        assertEquals(itid, started(main).getLongExtra("itid", 0));
        // Waits six seconds of wall time so a later status check would have had time to run;
        // nothing more may start.
        long pollPassed = System.currentTimeMillis() + 6000;
        waitFor(() -> System.currentTimeMillis() > pollPassed);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void choosesStartCityThenAddress() {
        open();
        waitFor(() -> text(R.id.tv_fromPlace).length() > 0);
        click(R.id.ll_fromPlace);
        Intent request = started(main);
        // The picked city travels to the address search as a serializable extra.
        ChooseCityActivity cities = Robolectric.buildActivity(ChooseCityActivity.class, request).setup().get();
        pick(cities.findViewById(R.id.lv_city), "佛山市");
        Intent search = started(cities);
        assertEquals("佛山市", ((com.requiem.pinyinlistlib.b.a) search.getSerializableExtra("city")).a());
        ChooseAddressActivity addresses = Robolectric.buildActivity(ChooseAddressActivity.class, search).setup().get();
        // An empty keyword is refused at once; a keyword with no match is refused after the search
        // answers; 公园 yields one place.
        addresses.findViewById(R.id.bt_search).performClick();
        assertEquals("请输入地点关键字！", toast());
        ((EditText) addresses.findViewById(R.id.et_keyword)).setText("火车站");
        addresses.findViewById(R.id.bt_search).performClick();
        waitFor(() -> "没有找到相关地点！".equals(toast()));
        ((EditText) addresses.findViewById(R.id.et_keyword)).setText("公园");
        addresses.findViewById(R.id.bt_search).performClick();
        ListView list = addresses.findViewById(R.id.lv_address);
        pick(list, "千灯湖公园");
        assertEquals(1, list.getCount());
        // Results are delivered by hand, inner screen first: the address result to the city
        // chooser, then the chooser's result to main.
        shadowOf(cities).receiveResult(search, Activity.RESULT_OK, shadowOf(addresses).getResultIntent());
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(cities).getResultIntent());
        waitFor(() -> text(R.id.tv_fromPlace).equals("南海区桂城街道灯湖东路千灯湖公园"));
    }

    @Test
    public void failedPriceRetriesOnTapAndBackDropsTheRoute() {
        open();
        waitFor(() -> text(R.id.tv_fromPlace).length() > 0);
        // The host is broken after the line is chosen but before main gets the result, so only the
        // price request fails.
        pickLine(() -> ApiUrls.setHost("http://localhost:1"));
        waitFor(() -> text(R.id.tv_price).equals("计算失败，请检查网络后点击重试！"));
        ApiUrls.setHost(server.getUrl());
        // Tapping the failure text retries with the working host.
        click(R.id.tv_price);
        waitFor(() -> text(R.id.tv_price).endsWith("元"));
        // Back on the confirm panel drops the route instead of leaving the screen.
        main.onBackPressed();
        assertEquals(View.GONE, view.findViewById(R.id.ll_confirm).getVisibility());
        assertEquals("请选择目的地", text(R.id.tv_toPlace));
    }

    private void open() {
        logIn("1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Object f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CarpoolFragment) view = ((CarpoolFragment) f).getView();
        }
    }

    private void pickLine(Runnable beforeResult) {
        click(R.id.ll_toPlace);
        Intent request = started(main);
        // The destination chooser opens in to-city mode and carries start city id 1.
        assertTrue(request.getBooleanExtra("isToCity", false));
        assertEquals("1", request.getStringExtra("fromCityID"));
        ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class, request).setup().get();
        pick(chooser.findViewById(R.id.lv_city), "深圳市");
        // Choosing 深圳市 returns line id 1.
        assertEquals("1", shadowOf(chooser).getResultIntent().getStringExtra("lid"));
        // beforeResult runs after the choice but before main sees it, which lets a test break the
        // host at that point.
        beforeResult.run();
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
    }

    private long commit() {
        click(R.id.bt_commitOrder);
        // Waits for the cancel button, then takes uid 1's newest order id from the server.
        waitFor(() -> view.findViewById(R.id.bt_cancel).getVisibility() == View.VISIBLE);
        assertFalse(view.findViewById(R.id.ll_confirm).isShown());
        return server.latestOrderId("1");
    }

    private static String price(JSONObject order, int people) throws Exception {
        // With kilo 30.5, price 1250 cents and 2 people, this gives 约30.5公里\t￥25.00元.
        return "约" + order.getDouble("kilo") + "公里\t￥" + String.format("%.2f", order.getLong("price") * people / 100d) + "元";
    }

    private static void pick(ListView list, String title) {
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches on the row object's text, so the first row containing the title wins.
            if (String.valueOf(list.getItemAtPosition(i)).contains(title)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails the test when no row matches.
        throw new AssertionError(title + " not listed");
    }

    private void click(int id) {
        view.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
