/*
 * Robolectric tests of app start against a stub server. They cover the login gate, login checks,
 * the main screen's server-filled header and tabs, restoring a running order, recovery after the
 * network fails, ticket expiry, a login from another device, and the MD5 helper. Helpers open
 * MainActivity and wait for the name and all select-bar children, read a tab label, and fetch a
 * URL body as one string.
 */
package com.melvotra.wypassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvotra.wypassengergd.fragment.InCityFragment;
import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.nav.PrefsHelper;
import com.melvotra.wypassengergd.network.Md5Util;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Scanner;

import stubserver.StubServer;

public class AppStartTest extends ServerTest {

    private static MainActivity openMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout bar = main.findViewById(R.id.ll_selectBar);
        // Nine children are five tabs with separators between them, so the tabs sit at indexes 0,
        // 2, 4, 6 and 8.
        waitFor(() -> ((TextView) main.findViewById(R.id.tv_usn)).length() > 0 && bar.getChildCount() == 9);
        return main;
    }

    private static String tabText(LinearLayout bar, int index) {
        // Each tab is a LinearLayout whose first child is its label.
        return ((TextView) ((LinearLayout) bar.getChildAt(index)).getChildAt(0)).getText().toString();
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // With the \A delimiter, next() returns the whole stream as one token.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    @Test
    public void launcherOpensLoginWhenLoggedOutAndMainScreenWhenLoggedIn() {
        // With no login yet, the login screen stays open.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.et_phone));
        assertTrue(!login.isFinishing());

        // Once uid 1 is stored, the login screen finishes at once and starts MainActivity. The
        // first three tab labels are checked without waiting, so they must be there before any
        // server answer.
        logIn("1");
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(login.isFinishing());
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        LinearLayout bar = main.findViewById(R.id.ll_selectBar);
        assertEquals("城际拼车", tabText(bar, 0));
        assertEquals("市内约车", tabText(bar, 2));
        assertEquals("包车", tabText(bar, 4));
        assertNotNull(main.findViewById(R.id.mapView));
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPasswordThenStoresUid() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.et_phone);
        EditText password = login.findViewById(R.id.et_password);
        View button = login.findViewById(R.id.bt_login);
        // Phone without password is refused at once with a toast.
        phone.setText("13800000001");
        button.performClick();
        assertEquals("请输入手机号和密码！", toast());

        // A wrong password is refused only after the server answers, which is why this step waits,
        // and no uid is stored.
        password.setText("000000");
        button.performClick();
        waitFor(() -> "手机号或密码错误".equals(toast()));
        assertEquals("", PrefsHelper.getUid(login));

        // The right password stores uid 1, starts MainActivity and finishes the login screen.
        password.setText("123456");
        button.performClick();
        Intent next = started(login);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", PrefsHelper.getUid(login));
        assertTrue(login.isFinishing());
    }

    @Test
    public void mainScreenShowsBalanceNameAndServerMenuTabs() {
        logIn("1");
        MainActivity main = openMain();
        // Balance and name are the stub's data for uid 1.
        assertEquals("￥50.5", ((TextView) main.findViewById(R.id.tv_cash)).getText().toString());
        assertEquals("张三", ((TextView) main.findViewById(R.id.tv_usn)).getText().toString());
        LinearLayout bar = main.findViewById(R.id.ll_selectBar);
        // Tabs 6 and 8 come from the server menu after the three fixed ones, which makes five
        // pages.
        assertEquals("旅游", tabText(bar, 6));
        assertEquals("美食", tabText(bar, 8));
        ViewPager pager = main.findViewById(R.id.nsvp);
        assertEquals(5, pager.getAdapter().getCount());

        // Tab index 8 maps to page 4, half the index, and only that label takes colorPrimary.
        bar.getChildAt(8).performClick();
        waitFor(() -> pager.getCurrentItem() == 4);
        int primary = ContextCompat.getColor(main, R.color.colorPrimary);
        assertEquals(primary, ((TextView) ((LinearLayout) bar.getChildAt(8)).getChildAt(0)).getCurrentTextColor());
        assertTrue(primary != ((TextView) ((LinearLayout) bar.getChildAt(0)).getChildAt(0)).getCurrentTextColor());
    }

    @Test
    public void runningOrderIsRestoredOnItsPage() throws Exception {
        logIn("1");
        // An order already placed for uid 1 makes the main screen open on page 1 with the
        // placed-order panel and its cancel button.
        long itid = placedTrip("1");
        MainActivity main = openMain();
        assertEquals(1, ((ViewPager) main.findViewById(R.id.nsvp)).getCurrentItem());
        View inCity = inCityView(main);
        waitFor(() -> inCity.findViewById(R.id.bt_cancel).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, inCity.findViewById(R.id.ll_commitOrderSuccess).getVisibility());

        // After the server marks it accepted, a new main screen shows the driver panel instead.
        server.acceptOrder(itid);
        View accepted = inCityView(openMain());
        TextView driver = accepted.findViewById(R.id.tv_driverName);
        waitFor(() -> driver.length() > 0);
        assertEquals(View.VISIBLE, accepted.findViewById(R.id.ll_driverInfo).getVisibility());
    }

    private static View inCityView(MainActivity main) {
        // Finds the in-city page by type among the attached fragments and fails the test if there
        // is none.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof InCityFragment) return fragment.getView();
        }
        throw new AssertionError("no in-city page");
    }

    @Test
    public void netErrorImageShowsWhileServerIsDownAndTapReloads() {
        logIn("1");
        // The port is kept so a new stub can come up at the address the app already uses.
        int port = server.getPort();
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View crashed = main.findViewById(R.id.iv_netCrashed);
        waitFor(() -> crashed.getVisibility() == View.VISIBLE);

        server = new StubServer();
        server.start(port);
        // Tapping the error image reloads everything: the image hides, all nine bar children
        // appear and the name is filled.
        crashed.performClick();
        waitFor(() -> crashed.getVisibility() == View.GONE);
        waitFor(() -> ((LinearLayout) main.findViewById(R.id.ll_selectBar)).getChildCount() == 9);
        assertEquals("张三", ((TextView) main.findViewById(R.id.tv_usn)).getText().toString());
    }

    @Test
    public void signedCallWithExpiredTicketSucceedsWithANewOne() {
        logIn("1");
        MainActivity main = openMain();
        TextView name = main.findViewById(R.id.tv_usn);
        // The name is cleared so the wait can only pass on the reload's result.
        name.setText("");
        // With every ticket expired, the reload must still fill the name, so the signed call has
        // to get through with a new ticket.
        server.expireTickets();
        main.loadData();
        waitFor(() -> name.length() > 0);
        assertEquals("张三", name.getText().toString());
    }

    @Test
    public void ticketAnswerWithoutTicketEndsInNetError() throws Exception {
        logIn("1");
        // The stub answers every path with this body, a ticket failure that carries no new ticket.
        byte[] body = "{\"result\":false,\"ErrorCode\":\"103\",\"ErrorInfo\":\"ticket无效\"}".getBytes("UTF-8");
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        broken.start();
        // stop(0) in the finally block frees the stub even when the wait fails.
        ApiUrls.setHost("http://localhost:" + broken.getAddress().getPort());
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            View crashed = main.findViewById(R.id.iv_netCrashed);
            waitFor(() -> crashed.getVisibility() == View.VISIBLE);
        } finally {
            broken.stop(0);
        }
    }

    @Test
    public void loginOnAnotherDeviceShowsWarning() throws Exception {
        logIn("1");
        MainActivity main = openMain();
        // The regex pulls the ticket value out of the JSON body. A second login for the same phone
        // is then signed with the MD5 of password, phone and ticket, joined in that order.
        String ticket = get(server.getUrl() + "/ticket").replaceAll(".*\"ticket\":\"([^\"]+)\".*", "$1");
        get(server.getUrl() + "/login?password=123456&phone=13800000001&ticket=" + ticket
                + "&sign=" + Md5Util.md5("123456" + "13800000001" + ticket));
        main.loadData();
        // The wait wants a plain AlertDialog, not one holding the app's tv_hint view. The uid must
        // still be stored once it shows.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_hint) == null);
        Button confirm = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("确定", confirm.getText().toString());
        assertEquals("1", PrefsHelper.getUid(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void md5GivesLowerCaseHexOfTheDigest() {
        // Digests are checked as 32 lower-case hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Util.md5("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Util.md5(""));
    }
}
