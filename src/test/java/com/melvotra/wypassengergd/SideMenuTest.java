/*
 * Exercises the main screen's side menu and back handling for user 1. Each test waits until the
 * user name has loaded, then covers opening the itinerary, dialing the service phone, returning
 * from settings and logging out. Stopping the server partway through a test is how the
 * network-failure branches are reached.
 */
package com.melvotra.wypassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.melvotra.wypassengergd.fragment.CarpoolFragment;
import com.melvotra.wypassengergd.nav.PrefsHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SideMenuTest extends ServerTest {

    /**
     * Waiting for the user name means the first server answer has landed before any menu action.
     */
    private MainActivity main() {
        logIn("1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView name = main.findViewById(R.id.tv_usn);
        waitFor(() -> name.length() > 0);
        return main;
    }

    @Test
    public void menuOpensClosesAndOpensItinerary() {
        MainActivity main = main();
        View itinerary = main.findViewById(R.id.ll_itinary);
        assertFalse(itinerary.isShown());
        main.findViewById(R.id.iv_menu).performClick();
        assertTrue(itinerary.isShown());
        itinerary.performClick();
        assertEquals(ItinaryActivity.class.getName(), started(main).getComponent().getClassName());
        // With the menu open, back only closes it, and the activity stays.
        main.onBackPressed();
        assertFalse(itinerary.isShown());
        assertFalse(main.isFinishing());

        // The first attached fragment is taken as the CarpoolFragment. Setting state 1 makes the
        // next back press reset it to 0 instead of leaving.
        CarpoolFragment carpool = (CarpoolFragment) main.getSupportFragmentManager().getFragments().get(0);
        carpool.setState(1);
        main.onBackPressed();
        assertEquals(0, carpool.getState());
        assertFalse(main.isFinishing());
        // Only with the menu closed and carpool at state 0 does back finish the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void servicePhoneDialsServerNumber() {
        MainActivity main = main();
        main.findViewById(R.id.ll_serverPhone).performClick();
        // The number is only fetched after the confirm dialog's yes, and the dial intent carries
        // the server's number.
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        Intent dial = started(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());

        // With the server stopped, the same path ends in the network-failure toast instead of a
        // dial.
        server.stop();
        main.findViewById(R.id.ll_serverPhone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_yes).performClick();
        waitFor(() -> "网络连接失败，请检查网络后重试！".equals(toast()));
    }

    @Test
    public void settingsBackReloadsAndLogoutOpensLogin() {
        MainActivity main = main();
        main.findViewById(R.id.ll_setting).performClick();
        Intent open = started(main);
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        setting.onBackPressed();
        // Back from settings returns RESULT_OK, which makes the main screen reload. With the
        // server stopped, that reload shows the network-error icon.
        assertEquals(Activity.RESULT_OK, shadowOf(setting).getResultCode());
        server.stop();
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, null);
        View netError = main.findViewById(R.id.iv_netCrashed);
        waitFor(() -> netError.getVisibility() == View.VISIBLE);

        setting = Robolectric.buildActivity(SettingActivity.class, open).setup().get();
        // Logout clears the uid to an empty string and returns RESULT_FIRST_USER. On that result,
        // the main screen opens the login screen and finishes.
        setting.findViewById(R.id.bt_logout).performClick();
        assertEquals("", PrefsHelper.getUid(setting));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(setting).getResultCode());
        assertTrue(setting.isFinishing());
        shadowOf(main).receiveResult(open, Activity.RESULT_FIRST_USER, null);
        assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
