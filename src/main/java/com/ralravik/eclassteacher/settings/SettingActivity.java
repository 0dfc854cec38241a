package com.ralravik.eclassteacher.settings;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.about.SettingFinishReceiver;
import app.util.FileUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

/**
 * Settings screen without an action bar: the toolbar only shows the title, and Back closes it. The
 * close-application broadcast finishes it like the other screens.
 */
public class SettingActivity extends AppCompatActivity {

    public BroadcastReceiver closeAppReceiver;
    public Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTaskDescription(FileUtils.getTaskDescription());

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.setting));
        FileUtils.styleToolbar((MyApplication) getApplicationContext(), toolbar);

        // Registered with the activity Context; onDestroy unregisters it.
        closeAppReceiver = closeAppReceiver();
        IntentFilter filter = new IntentFilter("com.ralravik.eclassteacher.CloseApplication");
        registerReceiver(closeAppReceiver, filter);
    }

    /** Finishes this screen on the close-application broadcast. */
    protected BroadcastReceiver closeAppReceiver() {
        return new SettingFinishReceiver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeAppReceiver);
    }
}
