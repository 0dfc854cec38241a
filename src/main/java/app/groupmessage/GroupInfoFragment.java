/*
 * Displays one message group's name and a list of its members, each paired with that member's user
 * record. onCreate reads the group and user IDs from the arguments, loads the group and its member
 * rows, then fetches each member's user info and hands both lists to a MemberListAdapter in
 * matching order. onViewCreated binds the group name and that adapter to the inflated views, so it
 * relies on onCreate having already set group and memberAdapter.
 */
package app.groupmessage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.database.GroupDatabase;
import app.model.Activity2;
import app.model.Assessment;
import app.model.MessageGroup;
import app.util.FileUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.ArrayList;

/**
 * Shows one group's name and its member list. All database lookups happen once in onCreate(Bundle), and
 * the views are filled later in onViewCreated.
 */
public class GroupInfoFragment extends Fragment {
    public TextView groupNameView;
    public ListView memberListView;
    public MemberListAdapter memberAdapter;
    public MyApplication app;
    public GroupDatabase dao;
    public MessageGroup group;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getActivity().getApplicationContext();
        dao = new GroupDatabase(app);
        Bundle bundle = this.getArguments();
        // The fragment must be given arguments holding both int keys; getInt returns 0 for a key
        // that is absent.
        int appUserInfoID = bundle.getInt("AppUserInfoID");
        int appMessageGroupID = bundle.getInt("AppMessageGroupID");
        dao.getUserInfoByUserId(appUserInfoID);
        dao.getGroupMemberByUser(appMessageGroupID, appUserInfoID);
        group = dao.getMessageGroupById(appMessageGroupID);
        // This list sets both how many user lookups the loop below makes and how many rows the
        // adapter shows.
        ArrayList<Assessment> members = dao.getGroupMembers(appMessageGroupID, false, appUserInfoID);
        ArrayList<Activity2> users = new ArrayList<>();

        // Look up every member's user info within a single transaction
        dao.openDatabase(dao.dbKey);
        // openDatabase has to run first because the transaction is begun on dao.database, and
        // closeDatabase comes only after endTransaction has finished it.
        dao.database.beginTransaction();
        for (int i = 0; i < members.size(); i++) {
            Assessment member = members.get(i);
            // Each member's score field is the user ID passed to the lookup. Because users.add
            // runs once per member in order, users stays index-aligned with members (members[2]
            // pairs with users[2]), which MemberListAdapter relies on.
            Activity2 user = dao.getUserInfoByUserId(member.score);
            users.add(user);
        }
        // Marking the transaction successful lets endTransaction commit it; without this call,
        // endTransaction would roll it back.
        dao.database.setTransactionSuccessful();
        dao.database.endTransaction();
        dao.closeDatabase();
        // The adapter is built before any view exists, so onViewCreated only has to attach it.
        memberAdapter = new MemberListAdapter(members, users);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_group_message_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        groupNameView = view.findViewById(R.id.tv_group_name);
        memberListView = view.findViewById(R.id.lv_member_list);

        FileUtils.getLanguage();
        // group was loaded in onCreate, which always runs before onViewCreated.
        String groupName = group.name;
        groupNameView.setText(groupName);

        memberListView.setAdapter(memberAdapter);

    }
}
