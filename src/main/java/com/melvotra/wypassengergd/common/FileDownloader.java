/*
 * Checks write permission on the calling thread, then streams the URL to savePath on a new thread,
 * posting progress and completion to the given handler. An IOException shows the network toast on
 * the UI thread and sends nothing to the handler, so a caller that waits only for 1 gets no answer
 * on failure.
 */
package com.melvotra.wypassengergd.common;

import android.Manifest;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.melvotra.wypassengergd.util.PermissionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file on a background thread and reports to the handler: what 0 with the percent as a
 * Float, 1 when done, 2 when storage may not be written.
 */
public class FileDownloader {

    public void download(final Activity activity, final String url, final String savePath, final Handler handler) {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Without permission the request prompt starts and 2 is sent at once. Nothing downloads,
        // so the caller has to call download again after the permission is granted.
        if (!PermissionHelper.hasPermissions(activity, permissions)) {
            PermissionHelper.requestPermissions(activity, permissions);
            handler.sendEmptyMessage(2);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    int total = connection.getContentLength();
                    File file = new File(savePath);
                    // Creates any missing parent folders before the file is opened.
                    file.getParentFile().mkdirs();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    byte[] buffer = new byte[8192];
                    long done = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        // A server that gives no length reports -1, so no progress is sent and
                        // only message 1 marks the end. For example, 4096 of 8192 bytes sends
                        // 50.0.
                        if (total > 0) {
                            // One message per buffer read, with the percent as a boxed Float in
                            // obj.
                            handler.sendMessage(Message.obtain(handler, 0, 100f * done / total));
                        }
                    }
                    out.close();
                    in.close();
                    connection.disconnect();
                    handler.sendEmptyMessage(1);
                } catch (IOException e) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ErrorHandler.showNetworkError(activity);
                        }
                    });
                }
            }
        }.start();
    }
}
