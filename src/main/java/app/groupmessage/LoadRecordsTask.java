/*
 * Loads a group's message history off the main thread and shows it in MessagingFragment.
 * onPreExecute sets isLoadingHistory, and doInBackground marks the group's messages read, reads
 * them and pairs each with its sender and attachment path. onPostExecute replaces the fragment's
 * items, calls uploadMissingFiles for the loaded messages, scrolls to the last item and clears the
 * flag.
 */
package app.groupmessage;

import android.os.AsyncTask;
import android.view.View;

import app.database.GroupDatabase;
import app.model.GroupMessage;

import java.util.ArrayList;

public class LoadRecordsTask extends AsyncTask<Void, Void, ArrayList<GroupMessageAdapter.GroupMessageItem>> {
    public final MessagingFragment fragment;

    public LoadRecordsTask(MessagingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public ArrayList<GroupMessageAdapter.GroupMessageItem> doInBackground(Void... params) {
        int groupId = fragment.messageGroup.recordId;
        GroupDatabase groupDatabase = fragment.messageDatabase;
        // The database is opened with its own key and closed again before the item list is built.
        groupDatabase.openDatabase(groupDatabase.dbKey);
        // Marking messages read and reading them happen in one transaction; without
        // setTransactionSuccessful before endTransaction, the read marks would be rolled back.
        groupDatabase.database.beginTransaction();
        groupDatabase.markMessageRead(groupId);
        groupDatabase = fragment.messageDatabase;
        ArrayList<GroupMessage> messages = groupDatabase.getMessages(groupId, 0, 20);
        groupDatabase.database.setTransactionSuccessful();
        groupDatabase.database.endTransaction();
        groupDatabase.closeDatabase();
        ArrayList<GroupMessageAdapter.GroupMessageItem> items = new ArrayList<>();
        for (int i = 0; i < messages.size(); i++) {
            // The lists from resolveSenders and resolveAttachmentPaths must line up with messages,
            // because element i of each is paired with message i.
            items.add(new GroupMessageAdapter.GroupMessageItem(messages.get(i), fragment.resolveSenders(messages).get(i), fragment.resolveAttachmentPaths(messages).get(i)));
        }
        return items;
    }

    @Override
    public void onPostExecute(ArrayList<GroupMessageAdapter.GroupMessageItem> result) {
        super.onPostExecute(result);
        fragment.progressBar.setVisibility(View.GONE);
        fragment.items.clear();
        fragment.items.addAll(result);
        fragment.messageAdapter.notifyDataSetChanged();
        ArrayList<GroupMessage> messages = new ArrayList<>();
        for (int i = 0; i < fragment.items.size(); i++) {
            messages.add(fragment.items.get(i).message);
        }
        fragment.uploadMissingFiles(messages);
        if (fragment.items.size() > 0) {
            // Selecting index size - 1 shows the last loaded item, for example position 19 when 20
            // were loaded.
            fragment.messageListView.setSelection(fragment.items.size() - 1);
        }
        fragment.isLoadingHistory = false;
        // The send button is enabled here only if the socket is already connected.
        if (fragment.socketMessenger.connected) {
            fragment.chatBoxView.setButtonEnabled(true);
        }
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        fragment.isLoadingHistory = true;
    }
}
