/*
 * Hosts a single GroupInfoFragment in the activity's container and passes the launching intent's
 * extras on unchanged as its arguments.
 */
package com.ralravik.eclassteacher.groupmessage;

import android.os.Bundle;

import app.groupmessage.GroupInfoFragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ralravik.eClassTeacherTW.R;

/**
 * A shell containing a GroupInfoFragment, which gets the launcher's extras ("AppUserInfoID",
 * "AppMessageGroupID") as its arguments.
 */
public class MessageGroupInfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message_group_info);
        // On recreation the fragment manager restores the existing fragment, so returning here
        // avoids adding a second copy on top of it.
        if (savedInstanceState != null) return;

        GroupInfoFragment groupInfoFragment = new GroupInfoFragment();
        groupInfoFragment.setArguments(getIntent().getExtras());

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.fl_group_info_container, groupInfoFragment, null);
        fragmentTransaction.commit();
    }
}
