/*
 * Activity shell that reads appUserInfoID and appAccountID from its launching intent and passes
 * them, under the same keys, to a CreateGroupFragment placed in fl_frame_layout.
 */
package com.ralravik.eclassteacher.groupmessage;

import android.os.Bundle;

import app.groupmessage.CreateGroupFragment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ralravik.eClassTeacherTW.R;

public class CreateNewGroupActivity extends AppCompatActivity
{

    public int userInfoId;
    public int accountId;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_new_group);

        Bundle extras = getIntent().getExtras();
        // Without extras, both IDs stay 0 and are still forwarded to the fragment.
        if (extras != null)
        {
            userInfoId = extras.getInt("appUserInfoID");
            accountId = extras.getInt("appAccountID");
        }

        CreateGroupFragment createGroupFrag = new CreateGroupFragment();
        //pass extras to fragment through bundle

        Bundle fragBundle = new Bundle();
        fragBundle.putInt("appUserInfoID", userInfoId);
        fragBundle.putInt("appAccountID", accountId);
        createGroupFrag.setArguments(fragBundle);

        FragmentManager fragManager = getSupportFragmentManager();
        FragmentTransaction fragTransaction = fragManager.beginTransaction();
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the earlier one, and the instance built above goes unused. The commit still
        // runs, on an empty transaction.
        if (savedInstanceState == null) fragTransaction.add(R.id.fl_frame_layout, createGroupFrag, null);
        fragTransaction.commit();
    }

}
