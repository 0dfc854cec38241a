package com.ralravik.eclassteacher.groupmessage;

import android.os.Bundle;

import app.groupmessage.CreateGroupFragment;

import b.b.k.j_2;
import b.j.a.i_2;
import b.j.a.s;

import com.ralravik.eClassTeacherTW.R;

public class CreateNewGroupActivity extends j_2
{

    public int userInfoId;
    public int accountId;


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_new_group);

        Bundle extras = getIntent().getExtras();
        // Without extras both IDs stay 0, and those zeros are still passed on to the fragment.
        if (extras != null)
        {
            userInfoId = extras.getInt("appUserInfoID");
            accountId = extras.getInt("appAccountID");
        }

        CreateGroupFragment createGroupFrag = new CreateGroupFragment();
        //pass extras to fragment through bundle

        Bundle fragBundle = new Bundle();
        // Same keys as the intent extras, so the fragment reads the values under the names the
        // launcher used.
        fragBundle.putInt("appUserInfoID", userInfoId);
        fragBundle.putInt("appAccountID", accountId);
        createGroupFrag.k(fragBundle);

        i_2 fragManager = h();
        s fragTransaction = fragManager.a();
        fragTransaction.a(R.id.fl_frame_layout, createGroupFrag, null);
        fragTransaction.a();
    }

}
