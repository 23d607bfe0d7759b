/*
 * Wraps common Android launches: opening a screen by class, opening one while closing the calling
 * activity, filling the dialer with a number, and viewing a URL with a title extra.
 */
package com.melvotra.wypassengergd.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class IntentHelper {

    public static void startActivity(Context context, Class<?> target) {
        context.startActivity(new Intent(context, target));
    }

    public static void startActivityAndFinish(Activity activity, Class<?> target) {
        activity.startActivity(new Intent(activity, target));
        // Finishing after the start takes the caller off the back stack, so Back skips it.
        activity.finish();
    }

    public static void callPhone(Context context, String phone) {
        // ACTION_DIAL only fills in the number and places no call.
        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
    }

    public static void openWebPage(Context context, String url, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.putExtra(Intent.EXTRA_TITLE, title);
        context.startActivity(intent);
    }
}
