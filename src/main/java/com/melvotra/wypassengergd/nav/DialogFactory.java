/*
 * Builds the app's custom loading and yes/no dialogs. Each one inflates its own layout, gets a
 * transparent window background and plays the pop_on animation on its content whenever it is
 * shown. The most recent dialog is stored in the dialog field, and the confirm dialog's button
 * handlers read that field when clicked. A factory should therefore create only one confirm
 * dialog, which matches the new DialogFactory() at each call site.
 */
package com.melvotra.wypassengergd.nav;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.melvotra.wypassengergd.R;

public class DialogFactory {

    /**
     * Overwritten by every create call. The confirm buttons dismiss whatever this holds at click
     * time.
     */
    private AlertDialog dialog;

    public AlertDialog createLoadingDialog(Context context, String hintInfo) {
        final View view = View.inflate(context, R.layout.dialog_loading, null);
        // Text that is null or only whitespace leaves the layout's default hint in place.
        if (hintInfo != null && !hintInfo.trim().equals("")) {
            ((TextView) view.findViewById(R.id.tv_hint)).setText(hintInfo);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        dialog = builder.create();
        // An empty drawable replaces the default window frame, so only the inflated layout is
        // visible.
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.pop_on);
        // The animation runs on each show, not only the first, so a dialog that is reused replays
        // it.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                view.startAnimation(animation);
            }
        });
        return dialog;
    }

    /**
     * onYes is required, since it is called without a null check. onNo is optional. Both buttons
     * always dismiss the dialog after their action runs, so the actions cannot keep it open.
     */
    public AlertDialog createConfirmDialog(Context context, String hintInfo, final View.OnClickListener onYes, final View.OnClickListener onNo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = View.inflate(context, R.layout.dialog_asking, null);
        ((TextView) view.findViewById(R.id.tv_hint)).setText(hintInfo);
        view.findViewById(R.id.bt_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onYes.onClick(v);
                dialog.dismiss();
            }
        });
        if (onNo != null) {
            view.findViewById(R.id.bt_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNo.onClick(v);
                    dialog.dismiss();
                }
            });
        } else {
            // With no onNo handler, the no button simply closes the dialog.
            view.findViewById(R.id.bt_no).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        builder.setView(view);
        dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
        final Animation animation = AnimationUtils.loadAnimation(context, R.anim.pop_on);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                view.startAnimation(animation);
            }
        });
        return dialog;
    }
}
