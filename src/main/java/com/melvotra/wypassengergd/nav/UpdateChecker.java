/*
 * Checks the server for a newer app version and drives the update flow. The request sends the
 * installed version name and reads version, must and url from the data object. Any difference in
 * the version string opens a confirm dialog. In a forced update (must true) the dialog cannot be
 * cancelled, "no" exits the process, and "yes" shows a non-cancellable progress dialog. Optional
 * updates download without a visible progress dialog. FileDownloader reports back through a
 * Handler with message codes for progress, completion and a missing storage permission, and
 * completion launches the installer for the saved file.
 */
package com.melvotra.wypassengergd.nav;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvotra.wypassengergd.R;
import com.melvotra.wypassengergd.common.FileDownloader;
import com.melvotra.wypassengergd.common.HttpClient;
import com.melvotra.wypassengergd.common.JsonCallback;
import com.melvotra.wypassengergd.common.ToastUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

    /**
     * Static and shared across calls. These are set only when a forced update builds its progress
     * dialog. During an optional update they keep earlier values or stay null, and progress
     * messages are then skipped.
     */
    private static ProgressBar progressBar;
    private static TextView progressText;

    /**
     * Runs in the background. Network failures and error statuses are ignored silently, so the app
     * keeps going without an update prompt.
     */
    public static void checkUpdate(final Activity activity) {
        try {
            // This is the installed version name. It is both sent to the server and compared with
            // its answer.
            final String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            new HttpClient().request(activity, ApiUrls.checkVersionUrl(versionName), "GET", null, new JsonCallback() {
                @Override
                public void onFailure() {
                }

                @Override
                public void onError(int responseCode) {
                }

                @Override
                public void onSuccess(JSONObject response) {
                    try {
                        // If the result flag is false, the whole response comes back after a
                        // toast. Reading version from it then usually throws, and the catch ends
                        // the check.
                        final JSONObject data = ResponseParser.getData(activity, response);
                        String version = data.getString("version");
                        // This is plain string inequality, not an ordering, so any version that
                        // differs triggers the prompt.
                        if (!version.equals(versionName)) {
                            String hintMessage = data.getBoolean("must") ? "当前版本过低，无法继续使用\n是否立即更新？" : "有新版本可用\n是否立即更新？";
                            AlertDialog dialog = new DialogFactory().createConfirmDialog(activity, hintMessage, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Every download goes to the same fixed file under external
                                    // storage, so it overwrites the previous one. The installer
                                    // later reads this same path.
                                    final String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "MelvoTra" + File.separator + "Download" + File.separator + "new.apk";
                                    try {
                                        // Only a forced update shows progress. It is made
                                        // non-cancellable so the user cannot return to the
                                        // outdated app.
                                        if (data.getBoolean("must")) {
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            final View progressView = View.inflate(activity, R.layout.dialog_updating, null);
                                            progressBar = (ProgressBar) progressView.findViewById(R.id.progressBar);
                                            progressText = (TextView) progressView.findViewById(R.id.tv_process);
                                            builder.setView(progressView);
                                            AlertDialog progressDialog = builder.create();
                                            progressDialog.getWindow().setBackgroundDrawable(new BitmapDrawable());
                                            final Animation animation = AnimationUtils.loadAnimation(activity, R.anim.pop_on);
                                            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                                @Override
                                                public void onShow(DialogInterface dialog) {
                                                    progressView.startAnimation(animation);
                                                }
                                            });
                                            progressDialog.setCancelable(false);
                                            progressDialog.show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // This Handler has no explicit Looper. It is built in a click
                                    // callback and so binds to the main thread, which lets
                                    // download messages update views here.
                                    Handler handler = new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            switch (msg.what) {
                                                //正在下载
                                                case 0:
                                                    if (progressBar != null && progressText != null) {
                                                        // msg.obj carries the percentage as a Float. For
                                                        // 42.5 the bar is set to 42 and the text to
                                                        // "42.50%".
                                                        progressBar.setProgress((int) ((float) msg.obj));
                                                        progressText.setText(String.format("%.2f", (float) msg.obj) + "%");
                                                    }
                                                    break;
                                                //下载完成
                                                case 1:
                                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                        intent.setDataAndType(FileProvider.getUriForFile(activity, "com.melvotra.wypassengergd.fileProvider", new File(savePath)), "application/vnd.android.package-archive");
                                                    } else {
                                                        intent.setDataAndType(Uri.parse("file://" + savePath), "application/vnd.android.package-archive");
                                                    }
                                                    activity.startActivity(intent);
                                                    break;
                                                //没有权限
                                                case 2:
                                                    ToastUtil.show(activity, "您必须授予存储权限才能更新！");
                                                    break;
                                            }
                                        }
                                    };
                                    // The download starts whether or not the progress dialog was
                                    // shown. A missing url key throws, and nothing is downloaded.
                                    try {
                                        new FileDownloader().download(activity, data.getString("url"), savePath, handler);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // Declining a forced update ends the process. Declining an
                                        // optional update only closes the dialog.
                                        if (data.getBoolean("must")) {
                                            System.exit(0);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // A forced prompt cannot be dismissed with back or an outside touch,
                            // so the user has to pick a button.
                            if (data.getBoolean("must")) {
                                dialog.setCancelable(false);
                            }
                            dialog.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
