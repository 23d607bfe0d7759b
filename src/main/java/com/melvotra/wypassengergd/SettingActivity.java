/*
 * Tells MainActivity how it was left: the result set in onCreate covers leaving normally, and
 * logout replaces it after removing the uid.
 */
package com.melvotra.wypassengergd;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.melvotra.wypassengergd.nav.PrefsHelper;
import com.melvotra.wypassengergd.nav.TitleBarHelper;

/**
 * Leaving answers RESULT_OK (the main screen reloads); logging out clears the uid and answers
 * RESULT_FIRST_USER (the main screen opens the login screen).
 */
public class SettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        TitleBarHelper.initTitleBar(this, "设置");
        // Set up front so that leaving with back, which sets no result itself, still returns
        // RESULT_OK.
        setResult(RESULT_OK);
        findViewById(R.id.bt_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit removes the uid synchronously, so it is gone before MainActivity gets the
                // result.
                PrefsHelper.getEditor(SettingActivity.this).remove("uid").commit();
                setResult(RESULT_FIRST_USER);
                finish();
            }
        });
    }
}
