/*
 * Logs in through the login screen with a seeded account, builds the main screen from the intent
 * that login starts, waits until the user name and the tab bar are filled, and prints the name,
 * balance and tab labels.
 */
package com.melvotra.wypassengergd;

import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: the launcher activity under Robolectric against the stand-in server, logged
 * in as a seeded user; prints what the main screen shows.
 */
public class Start extends ServerTest {

    @Test
    public void start() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000001");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.bt_login).performClick();
        Intent next = started(login);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TextView name = main.findViewById(R.id.tv_usn);
        LinearLayout bar = main.findViewById(R.id.ll_selectBar);
        // More than 5 children in the bar means the tabs from the server have been added.
        waitFor(() -> name.length() > 0 && bar.getChildCount() > 5);
        StringBuilder tabs = new StringBuilder();
        // Steps by 2 to skip the odd children. Each even child is a layout whose first child holds
        // the tab label.
        for (int i = 0; i < bar.getChildCount(); i += 2) {
            tabs.append(' ').append(((TextView) ((LinearLayout) bar.getChildAt(i)).getChildAt(0)).getText());
        }
        System.out.println("main screen: " + name.getText() + ", balance "
                + ((TextView) main.findViewById(R.id.tv_cash)).getText() + ", tabs:" + tabs);
    }
}
