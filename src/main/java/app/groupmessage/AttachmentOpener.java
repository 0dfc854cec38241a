/*
 * Callback for a sync started from MessagingFragment. On success it resolves the file path of
 * every listed message again, stores each path on the item at the same index, refreshes the list,
 * hides the progress bar and then opens the tapped item's file in another app. On failure it only
 * hides the progress bar.
 */
package app.groupmessage;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.model.GroupMessage;

import java.io.File;
import java.util.ArrayList;

public class AttachmentOpener implements GroupMessageSync.SyncResultHandler {
    public final MessagingFragment fragment;
    public final int position;

    public AttachmentOpener(MessagingFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onSuccess() {
        ArrayList<GroupMessage> messages = new ArrayList<>();
        for (int i = 0; i < fragment.items.size(); i++) {
            messages.add(fragment.items.get(i).message);
        }
        // resolveAttachmentPaths must return one entry per message in the same order, because the
        // loop below indexes the result by item position.
        ArrayList<String> filePaths = fragment.resolveAttachmentPaths(messages);
        for (int i = 0; i < fragment.items.size(); i++) {
            fragment.items.get(i).filePath = filePaths.get(i);
        }
        fragment.messageAdapter.notifyDataSetChanged();
        fragment.hideProgressBar();

        String filePath = fragment.items.get(position).filePath;
        // A null path opens nothing.
        if (filePath != null) {
            File file = new File(filePath);
            // The file is shared through a content URI from the FileProvider registered under the
            // package name plus ".fileprovider", and the chooser's target app gets read
            // permission.
            Uri uriFile = FileProvider.getUriForFile(fragment.getActivity(), fragment.getActivity().getPackageName() + ".fileprovider", file);
            String mime = fragment.getActivity().getContentResolver().getType(uriFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uriFile, mime);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            fragment.getActivity().startActivity(Intent.createChooser(intent, "Open With"));
        }
    }

    @Override
    public void onFailure() {
        fragment.hideProgressBar();
    }
}
