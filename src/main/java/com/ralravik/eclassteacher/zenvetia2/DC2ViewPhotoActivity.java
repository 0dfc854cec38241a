/*
 * Hosts PhotoPagerFragment, which starts at a given photo either within one album or in the
 * general photos tab. The IDs come from the intent with -1 for anything missing, and the album ID
 * decides which of the two modes the fragment is told to use. The fragment is added only on first
 * creation; after recreation the restored one is kept.
 */
package com.ralravik.eclassteacher.zenvetia2;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import app.util.FileUtils;

import app.zenvetia.ui.PhotoPagerFragment;

import com.ralravik.eClassTeacherTW.R;

public class DC2ViewPhotoActivity extends AppCompatActivity {

    /**
     * Both stay -1 when the intent has no extras or lacks the key, and keep the values read in
     * onCreate afterwards.
     */
    public int initialPhotoID = -1;
    public int appAlbumID = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dc2_view_photo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) setTaskDescription(FileUtils.getTaskDescription());

        Bundle extras = getIntent().getExtras();
        int appAccountID = -1;
        int appTeacherID = -1;
        int albumID = -1;

        if (extras != null) {
            appAccountID = extras.getInt("AppAccountID", -1);
            appTeacherID = extras.getInt("AppTeacherID", -1);
            initialPhotoID = extras.getInt("InitialPhotoID", -1);
            appAlbumID = extras.getInt("AppAlbumID", -1);
            albumID = extras.getInt("AlbumID", -1);
        }

        Fragment fragment = new PhotoPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("AppAccountID", appAccountID);
        bundle.putInt("AppTeacherID", appTeacherID);
        bundle.putInt("InitialPhotoID", initialPhotoID);
        // With no album given, the pager is put in photos-tab mode and gets no album IDs;
        // otherwise both album IDs are passed and IsPhotosTab is left out.
        if (appAlbumID == -1) {
            bundle.putBoolean("IsPhotosTab", true);
        } else {
            bundle.putInt("AppAlbumID", appAlbumID);
            bundle.putInt("AlbumID", albumID);
        }
        fragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if (savedInstanceState == null) fragmentTransaction.add(R.id.container_frame_layout, fragment, null);
        fragmentTransaction.commit();
    }
}
