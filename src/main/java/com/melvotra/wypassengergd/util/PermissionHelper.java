/*
 * Checks runtime permissions one by one: one method asks the system only for the missing ones, and
 * the other reports whether all of them are granted.
 */
package com.melvotra.wypassengergd.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

public class PermissionHelper {

    /**
     * Asks only for the permissions not granted yet, and nothing when all are.
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Request code 1 is always used, so a result handler can't tell two requests apart by
            // code.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1);
        }
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                // Stops at the first denied permission; an empty array counts as all granted.
                return false;
            }
        }
        return true;
    }
}
