package com.melvotra.wypassengergd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.melvotra.wypassengergd.nav.ApiUrls;
import com.melvotra.wypassengergd.nav.PrefsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stand-in server for each test and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected StubServer server;

    @Before
    public void startServer() {
        server = new StubServer();
        server.start(0);
        ApiUrls.setHost(server.getUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper, where the server's answers arrive, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void logIn(String uid) {
        PrefsHelper.getEditor(RuntimeEnvironment.getApplication()).putString("uid", uid).commit();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for the activity to start another one and returns that intent. */
    protected static Intent started(Activity activity) {
        Intent[] intent = new Intent[1];
        waitFor(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }
}
