/*
 * Loads the current user's message groups off the main thread and puts them into the fragment's
 * shared list. doInBackground maps the fragment's page to a group type, then queries the
 * fragment's GroupDatabase with the user record's recordId and keeps the returned list.
 * onPostExecute runs on the main thread, replaces the fragment's groups and tells its adapter to
 * redraw.
 */
package app.groupmessage;

import android.os.AsyncTask;

import app.database.GroupDatabase;
import app.model.MessageGroup;

import java.util.ArrayList;

public class GroupListLoadTask extends AsyncTask<Void, Void, Void> {

    public final GroupMessageListFragment fragment;

    private ArrayList<MessageGroup> results;

    public GroupListLoadTask(GroupMessageListFragment groupMessageListFragment) {
        this.fragment = groupMessageListFragment;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... voids) {
        int messageType;
        // Page 0 gives type 0, page 1 gives type 1, and any other page gives -1.
        switch (GroupMessageListFragment.getPage(fragment)) {
            case 0:
                messageType = 0;
                break;
            case 1:
                messageType = 1;
                break;
            default:
                messageType = -1;
                break;
        }

        GroupDatabase dbHelper= GroupMessageListFragment.getDbHelper(fragment);
        int userId = GroupMessageListFragment.getUserInfo(fragment).recordId;

        results = dbHelper.getMessageGroups(userId, messageType);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        fragment.groups.clear();
        fragment.groups.addAll(results);
        GroupMessageListFragment.getAdapter(fragment).notifyDataSetChanged();
    }
}
