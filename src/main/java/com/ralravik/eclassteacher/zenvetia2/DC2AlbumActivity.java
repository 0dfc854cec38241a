/*
 * Shows one album as a photo grid under a toolbar whose title depends on the school type and a
 * per-teacher flag. IDs missing from the intent become -1, are used to look up the account, its
 * school and the "ZenveTiaEnable" flag, and are then passed unchanged to PhotoGridFragment. The Up
 * button closes the activity.
 */
package com.ralravik.eclassteacher.zenvetia2;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import app.util.FileUtils;

import app.zenvetia.ui.PhotoGridFragment;
import app.model.School;
import app.database.AccountDao;
import app.database.CustFlagStore;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

public class DC2AlbumActivity extends AppCompatActivity {

    /**
     * True only when the stored flag is exactly "1"; a missing (null) flag or any other value
     * leaves it false.
     */
    public boolean zenveTiaEnabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dc2_view_album);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTaskDescription(FileUtils.getTaskDescription());

        Bundle extras = getIntent().getExtras();
        int appAccountID = -1;
        int appTeacherID = -1;
        int appAlbumID = -1;
        int albumID = -1;

        if (extras != null) {
            appAccountID = extras.getInt("AppAccountID", -1);
            appTeacherID = extras.getInt("AppTeacherID", -1);
            appAlbumID = extras.getInt("AppAlbumID", -1);
            albumID = extras.getInt("AlbumID", -1);
        }

        AccountDao database = new AccountDao(this);
        // The school is looked up by the code held in the account's endDate field.
        School teacher = database.getSchoolByCode(database.getAccount(appAccountID).endDate);

        CustFlagStore cfs = new CustFlagStore((MyApplication)getApplicationContext());
        String zenveTiaEnableFlag = cfs.findUrl(appTeacherID, "ZenveTiaEnable");

        zenveTiaEnabled = zenveTiaEnableFlag != null && zenveTiaEnableFlag.equals("1");

        Toolbar toolbar = findViewById(R.id.toolbar);
        // For school type "K" the title is digital_channel when the flag is on and photo_album
        // when it is off; every other school type gets digital_channel.
        toolbar.setTitle(teacher.schoolType.equals("K") ? zenveTiaEnabled ? getString(R.string.digital_channel) : getString(R.string.photo_album) : getString(R.string.digital_channel));

        FileUtils.styleToolbar((MyApplication)getApplicationContext(), toolbar);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        actionBar.setDisplayHomeAsUpEnabled(true);

        Fragment fragment = new PhotoGridFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("AppAccountID", appAccountID);
        bundle.putInt("AppTeacherID", appTeacherID);
        bundle.putInt("AppAlbumID", appAlbumID);
        bundle.putInt("AlbumID", albumID);
        fragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // The grid fragment is added only on first creation; after recreation the fragment manager
        // restores the earlier one, and the empty transaction is still committed.
        if (savedInstanceState == null) fragmentTransaction.add(R.id.container_frame_layout, fragment, null);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // The toolbar's Up arrow, set in onCreate, simply closes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
