/*
 * Applies a full sync reply to the local database in the background. Users from userAry are
 * inserted or updated, then each group in groupAry is upserted together with its members and new
 * messages. Groups and members missing from the reply are passed to the delete helpers. All writes
 * go through the controller's dbHelper in one transaction, which is committed only when every step
 * succeeds. onPostExecute reports success as onAttach and failure as onDetach on the controller's
 * lifecycle listener.
 */
package app.groupmessage;

import android.os.AsyncTask;
import android.util.Base64;

import com.ralravik.eclassteacher.includes.MyApplication;

import app.model.Activity2;
import app.model.Assessment;
import app.model.MessageGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs once per execute; the response must carry a MethodResult object with userAry and groupAry
 * arrays, or doInBackground fails with a JSONException.
 */
public class GroupSyncTask extends AsyncTask<Void, Void, Boolean> {
    public final GroupMessageSync controller;
    
    public final JSONObject response;

    public GroupSyncTask(GroupMessageSync controller, JSONObject response) {
        this.controller = controller;
        this.response = response;
    }

    @Override
    public Boolean doInBackground(Void... params) {
        try {
            this.controller.dbHelper.openDatabase(this.controller.dbHelper.dbKey);
            // The database is opened and the transaction begun first, so every insert, update and
            // delete below commits or rolls back together.
            this.controller.dbHelper.database.beginTransaction();

            if (MyApplication.isDebugBuild()) {
                this.response.toString();
            }

            JSONObject data = this.response.getJSONObject("MethodResult");

            JSONArray userAry = data.getJSONArray("userAry");

            String debugInfo = "" + userAry.length();
            MyApplication.isDebugBuild();

            for (int i = 0; i < userAry.length(); i++) {
                JSONObject o_user = (JSONObject) userAry.get(i);
                int IntranetUserID = o_user.getInt("IntranetUserID");
                String NameEn = o_user.getString("NameEn");
                String NameCh = o_user.getString("NameCh");
                // Titles are optional and become empty strings when absent; the other user fields
                // are required and throw JSONException when missing.
                String TitleChinese = o_user.has("TitleChinese") ? o_user.getString("TitleChinese") : "";
                String TitleEnglish = o_user.has("TitleEnglish") ? o_user.getString("TitleEnglish") : "";
                String RecordType = o_user.getString("RecordType");

                MyApplication.isDebugBuild();

                // Users are matched by IntranetUserID within the account's owner code. The update
                // branch copies NameCh, NameEn, IntranetUserID, RecordType and owner but leaves
                // the stored titles unchanged.
                Activity2 user = this.controller.dbHelper.getUserInfoBySchoolCode(IntranetUserID, this.controller.account.owner);
                if (user == null) {
                    user = new Activity2(NameCh, NameEn, TitleChinese, TitleEnglish, IntranetUserID, RecordType, 0, this.controller.account.owner);
                    this.controller.dbHelper.insertUserInfo(user);
                } else {
                    user.setName(NameCh);
                    user.setDescription(NameEn);
                    user.setLevel(IntranetUserID);
                    user.setCategory(RecordType);
                    user.setOwner(this.controller.account.owner);
                    this.controller.dbHelper.replaceUserInfo(user);
                }
            }

            JSONArray groupAry = data.getJSONArray("groupAry");

            String groupData = "" + groupAry.length();
            MyApplication.isDebugBuild();

            // Collects the local recordId of every group in the reply, so
            // deleteMessageGroupsExcept after the loop gets the full set to keep.
            ArrayList<Integer> groupIdList = new ArrayList();
            for (int i = 0; i < groupAry.length(); i++) {
                JSONObject o_group = (JSONObject) groupAry.get(i);
                int GroupID = o_group.getInt("GroupID");
                String GroupEnglishName = o_group.getString("NameEn");
                String GroupChineseName = o_group.getString("NameCh");
                // Group names arrive Base64-encoded. Malformed input
                // throws IllegalArgumentException, which the JSONException handler does not catch.
                GroupEnglishName = new String(Base64.decode(GroupEnglishName, Base64.DEFAULT));
                GroupChineseName = new String(Base64.decode(GroupChineseName, Base64.DEFAULT));

                JSONArray memberInfoAry = o_group.getJSONArray("MemberInfoAry");
                JSONArray messageAry = o_group.getJSONArray("NewMessageAry");

                // Missing optional fields default to CommunicationMode 0, GroupType 0 and
                // GroupApiVersion 1.
                int communicationMode = o_group.has("CommunicationMode") ? o_group.getInt("CommunicationMode") : 0;
                int groupType = o_group.has("GroupType") ? o_group.getInt("GroupType") : 0;
                int groupApiVersion = o_group.has("GroupApiVersion") ? o_group.getInt("GroupApiVersion") : 1;

                // Groups are looked up by server GroupID plus the account's owner and recordId. A
                // new group takes its local recordId from insertMessageGroup and starts with a
                // null latest-message date.
                MessageGroup newGroup = this.controller.dbHelper.getMessageGroupByGroup(GroupID, this.controller.account.owner, this.controller.account.recordId);

                if (newGroup == null) {
                    newGroup = new MessageGroup(GroupChineseName, GroupEnglishName, GroupID, null, this.controller.account.recordId, this.controller.account.owner, communicationMode, groupType, groupApiVersion);
                    newGroup.recordId = this.controller.dbHelper.insertMessageGroup(newGroup);
                } else {
                    newGroup.setName(GroupChineseName);
                    newGroup.setDescription(GroupEnglishName);
                    newGroup.setCommunicationMode(communicationMode);
                    newGroup.setGroupType(groupType);
                    newGroup.setGroupApiVersion(groupApiVersion);
                    this.controller.dbHelper.updateMessageGroup(newGroup);
                }

                MessageGroup group = newGroup;
                groupIdList.add(group.recordId);

                ArrayList<Integer> groupAppMemberIdList = new ArrayList();
                for (int j = 0; j < memberInfoAry.length(); j++) {
                    JSONObject o_user = memberInfoAry.getJSONObject(j);

                    int IntranetUserID = o_user.getInt("IntranetUserID");
                    String MemberType = o_user.getString("MemberType");

                    // Precondition: every member's IntranetUserID must already be stored as a
                    // user, from userAry above or from an earlier sync, because mUser.recordId is
                    // read directly.
                    Activity2 mUser = this.controller.dbHelper.getUserInfoBySchoolCode(IntranetUserID, this.controller.account.owner);

                    Assessment newMember = null;
                    // Members are keyed by group recordId and user recordId; an existing member
                    // has only its MemberType updated.
                    newMember = this.controller.dbHelper.getGroupMemberByUser(group.recordId, mUser.recordId);
                    if (newMember == null) {
                        newMember = new Assessment(MemberType, mUser.recordId, group.recordId);
                        int newId = this.controller.dbHelper.insertGroupMember(newMember);
                        newMember.setRecordId(newId);

                        String str = "" + IntranetUserID + ": " + newId;
                    } else {
                        newMember.setName(MemberType);
                        this.controller.dbHelper.updateGroupMember(newMember);

                        String str = "" + IntranetUserID + ": " + newMember.recordId;
                    }

                    MyApplication.isDebugBuild();
                    groupAppMemberIdList.add(newMember.recordId);
                }

                // Passes the recordIds of this group's members seen in the reply, so stored
                // members of this group outside that list are handled by deleteGroupMembersExcept.
                this.controller.dbHelper.deleteGroupMembersExcept(groupAppMemberIdList, group.recordId);

                // Stores this group's NewMessageAry through the controller's shared saver, inside
                // the same transaction.
                GroupMessageSync.saveMessagesFor(this.controller, messageAry, group);
            }
            this.controller.dbHelper.deleteMessageGroupsExcept(groupIdList);

            // setTransactionSuccessful must come before endTransaction; otherwise endTransaction
            // rolls back every write above.
            this.controller.dbHelper.database.setTransactionSuccessful();
            this.controller.dbHelper.database.endTransaction();
            this.controller.dbHelper.closeDatabase();
            return true;
        } catch (JSONException e) {
            e.printStackTrace();
            this.controller.dbHelper.database.endTransaction();
            this.controller.dbHelper.closeDatabase();
        }
        return false;
    }

    @Override
    public void onPostExecute(Boolean result) {
        // True means the whole reply was committed. The controller's lifecycle listener must be
        // set by the time the task finishes, since it is called directly.
        if (result.booleanValue()) {
            GroupMessageSync.getLifecycleListener(this.controller).onAttach();
            return;
        }
        GroupMessageSync.getLifecycleListener(this.controller).onDetach();
    }
}
