package com.ralravik.eclassteacher.settings;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.about.SettingActionBarFinishReceiver;
import app.util.AppUtils;
import app.util.FileUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

/**
 * Settings screen opened from the drawer's settings item, with its own action bar whose home
 * button closes it. The close-application broadcast finishes it like the other screens.
 */
public class SettingActionBarActivity extends AppCompatActivity {

    public BroadcastReceiver closeAppReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setTaskDescription(FileUtils.getTaskDescription());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.setting));
        FileUtils.styleToolbar((MyApplication) getApplicationContext(), toolbar);
        AppUtils.setupToolbar(this, toolbar, R.drawable.ic_arrow_back_white_24dp, true);

        // Registered with the activity Context; onDestroy unregisters it.
        closeAppReceiver = new SettingActionBarFinishReceiver(this);
        IntentFilter filter = new IntentFilter("com.ralravik.eclassteacher.CloseApplication");
        registerReceiver(closeAppReceiver, filter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(closeAppReceiver);
    }
}
