/*
 * Stores the new messages of one group from a server reply in the background and reports the
 * result to the controller's state listener. doInBackground reads MessageGroupId and newMessageAry
 * from MethodResult, finds the local group for the account, and saves the messages inside a
 * transaction. onPostExecute then calls onStart on success or onStop otherwise.
 */
package app.groupmessage;

import android.os.AsyncTask;

import com.ralravik.eclassteacher.includes.MyApplication;

import app.model.MessageGroup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewMessageSyncTask extends AsyncTask<Void, Void, Boolean> {
    public final GroupMessageSync controller;

    public final JSONObject response;

    public NewMessageSyncTask(GroupMessageSync controller, JSONObject response) {
        this.controller = controller;
        this.response = response;
    }

    @Override
    public Boolean doInBackground(Void... strings) {
        boolean success = false;

        try {
            this.controller.dbHelper.openDatabase(this.controller.dbHelper.dbKey);
            this.controller.dbHelper.database.beginTransaction();

            if (MyApplication.isDebugBuild()) {
                this.response.toString();
            }

            JSONObject data = this.response.getJSONObject("MethodResult");

            int messageGroupId = data.getInt("MessageGroupId");
            JSONArray messages = data.getJSONArray("newMessageAry");

            MessageGroup group = this.controller.dbHelper.getMessageGroupByGroup(messageGroupId, this.controller.account.owner, this.controller.account.recordId);
            // An unknown group is not treated as an error: the empty transaction still commits,
            // but false is returned, so the listener hears onStop.
            if (group != null) {
                GroupMessageSync.saveMessagesFor(this.controller, messages, group);
                success = true;
            }

            this.controller.dbHelper.database.setTransactionSuccessful();
            this.controller.dbHelper.database.endTransaction();
            this.controller.dbHelper.closeDatabase();
        } catch (JSONException e) {
            e.printStackTrace();
            this.controller.dbHelper.database.endTransaction();
            this.controller.dbHelper.closeDatabase();
        }

        return success;
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (result.booleanValue()) {
            GroupMessageSync.getStateListener(this.controller).onStart();
            return;
        }
        GroupMessageSync.getStateListener(this.controller).onStop();
    }
}
