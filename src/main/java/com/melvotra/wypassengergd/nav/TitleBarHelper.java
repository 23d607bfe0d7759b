/*
 * Connects the shared title bar in an activity's layout to a back action and a caption.
 */
package com.melvotra.wypassengergd.nav;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.melvotra.wypassengergd.R;

public class TitleBarHelper {

    /**
     * Needs the activity's content view to contain titleBarView, so it must be called after the
     * layout is set. Back closes the activity.
     */
    public static void initTitleBar(final Activity activity, String titleName) {
        View titleBar = activity.findViewById(R.id.titleBarView);
        titleBar.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        ((TextView) titleBar.findViewById(R.id.title)).setText(titleName);
    }
}
