package com.ralravik.eclassteacher.settings;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.view.MenuItem;

import app.about.SettingActionBarFinishReceiver;
import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;

/**
 * Settings screen opened from the drawer's settings item, with its own action bar whose home
 * button closes it. The close-application broadcast finishes it like the other screens.
 */
public class SettingActionBarActivity extends SettingActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupToolbar(this, toolbar, R.drawable.ic_arrow_back_white_24dp, true);
    }

    @Override
    protected BroadcastReceiver closeAppReceiver() {
        return new SettingActionBarFinishReceiver(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
