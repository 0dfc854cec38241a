/*
 * Activity shell that shows one ImageMessageFragment in fl_image_container and forwards the
 * launching intent's extras to it when they include an attachmentPath. On Lollipop and later, it
 * also sets the task description supplied by FileUtils.
 */
package com.ralravik.eclassteacher.groupmessage;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

import app.groupmessage.ImageMessageFragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.util.FileUtils;

import com.ralravik.eClassTeacherTW.R;

/**
 * A super-simple shell containing an ImageMessageFragment
 */
public class GroupMessageImageActivity extends AppCompatActivity {

    /**
     * Kept as a field; here it is used only to add the fragment.
     */
    public FragmentManager fragmentManager;
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_message_image);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(FileUtils.getTaskDescription());
        }


        String attachmentPath = null;
        int messageId = 0;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            attachmentPath = extras.getString("attachmentPath");
            messageId = extras.getInt("appGroupMessageID", 0);
        }



        // Create the image fragment and add it as our sole content.
        ImageMessageFragment imageMessageFragment = new ImageMessageFragment();
        // The fragment receives the whole extras bundle, including appGroupMessageID, but only
        // when attachmentPath is present; otherwise it gets no arguments.
        if (attachmentPath != null) {
            imageMessageFragment.setArguments(extras);
        }

        fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Added only on a fresh start, so a recreated activity keeps the restored fragment instead
        // of stacking a second one.
        if (savedInstanceState == null) fragmentTransaction.add(R.id.fl_image_container, imageMessageFragment, null);
        fragmentTransaction.commit();
    }
}
