/*
 * Checks the update check that runs when MainActivity starts against the version the server
 * reports. A forced newer version downloads with a progress dialog and starts an install intent.
 * An optional newer version needs storage permission. The same version asks nothing. main() must
 * set the server's version and permissions before the activity is built, because the check happens
 * during setup.
 */
package com.melvotra.wypassengergd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

public class UpdateTest extends ServerTest {

    /**
     * Returns an empty string for hidden dialogs and dialogs without tv_hint, so any shown dialog
     * can be scanned safely.
     */
    private static String hint(Dialog d) {
        TextView hint = d.findViewById(R.id.tv_hint);
        return d.isShowing() && hint != null ? hint.getText().toString() : "";
    }

    private MainActivity main(String latest, boolean must, boolean granted) {
        server.setLatestVersion(latest, must);
        logIn("1");
        // Storage permission is granted only when asked for. Without it, accepting the update ends
        // in the permission toast.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Dialog ask() {
        // Waits for a showing dialog whose hint mentions the update, since the version answer
        // arrives asynchronously.
        waitFor(() -> hint(ShadowDialog.getLatestDialog()).contains("更新"));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void forcedUpdateDownloadsWithProgressAndInstalls() throws Exception {
        MainActivity main = main("2.0", true, true);
        Dialog ask = ask();
        assertEquals("当前版本过低，无法继续使用\n是否立即更新？", hint(ask));
        // A forced update dialog cannot be cancelled, while an optional one can.
        assertFalse(shadowOf(ask).isCancelable());
        ask.findViewById(R.id.bt_yes).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertFalse(shadowOf(progress).isCancelable());
        // The install intent starts only after the download ends, so the progress text is already
        // at 100.00%.
        Intent install = started(main);
        assertEquals("100.00%", ((TextView) progress.findViewById(R.id.tv_process)).getText().toString());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.melvotra.wypassengergd.fileProvider/download/MelvoTra/Download/new.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(Environment.getExternalStorageDirectory(), "MelvoTra/Download/new.apk");
        // The saved file must match the server's file byte for byte.
        try (InputStream served = new URL(server.getUrl() + "/download/app.apk").openStream()) {
            assertArrayEquals(served.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
    }

    @Test
    public void newerVersionAsksAndNeedsStoragePermission() {
        main("1.1", false, false);
        Dialog ask = ask();
        assertEquals("有新版本可用\n是否立即更新？", hint(ask));
        assertTrue(shadowOf(ask).isCancelable());
        ask.findViewById(R.id.bt_yes).performClick();
        waitFor(() -> "您必须授予存储权限才能更新！".equals(toast()));
    }

    @Test
    public void sameVersionAsksNothing() throws Exception {
        MainActivity main = main("1.0", false, false);
        TextView name = main.findViewById(R.id.tv_usn);
        waitFor(() -> name.length() > 0);
        // The pause followed by one more idle lets a late version answer show a dialog before
        // every shown dialog is checked for an empty hint.
        Thread.sleep(300);
        waitFor(() -> true);
        for (Dialog d : ShadowDialog.getShownDialogs()) assertEquals("", hint(d));
    }
}
