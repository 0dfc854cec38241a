/*
 * Hosts PhotoInfoFragment for one photo in the same container layout used by the comment screen.
 * The account, teacher and photo IDs are copied from the intent to the fragment, with -1 for any
 * that are missing, and the fragment is added only when there is no saved state so a recreated
 * activity keeps the restored fragment.
 */
package com.ralravik.eclassteacher.zenvetia2;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import app.util.FileUtils;

import app.zenvetia.ui.PhotoInfoFragment;

import com.ralravik.eClassTeacherTW.R;

public class DC2MoreInfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dc2_comment);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTaskDescription(FileUtils.getTaskDescription());

        Bundle extras = getIntent().getExtras();
        int appAccountID = -1;
        int appTeacherID = -1;
        int appPhotoID = -1;

        if (extras != null) {
            appAccountID = extras.getInt("AppAccountID", -1);
            appTeacherID = extras.getInt("AppTeacherID", -1);
            appPhotoID = extras.getInt("AppPhotoID", -1);
        }

        Fragment fragment = new PhotoInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("AppAccountID", appAccountID);
        bundle.putInt("AppTeacherID", appTeacherID);
        bundle.putInt("AppPhotoID", appPhotoID);
        fragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (savedInstanceState == null) fragmentTransaction.add(R.id.container_frame_layout, fragment, null);
        fragmentTransaction.commit();
    }
}
