/*
 * Gives every caller the same private preferences file, named passenger, and reads the stored user
 * id from it.
 */
package com.melvotra.wypassengergd.nav;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("passenger", Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        // Each call returns a new editor; its changes need apply or commit.
        return getPrefs(context).edit();
    }

    /**
     * The logged-in user's id, or "" when nobody is logged in.
     */
    public static String getUid(Context context) {
        return getPrefs(context).getString("uid", "");
    }
}
