/*
 * Receives the media scanner's completion for files saved through GroupMessageSync.MediaSaver; it
 * only checks the debug flag and keeps no reference to its parent.
 */
package app.groupmessage;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ralravik.eclassteacher.includes.MyApplication;

public class ScanCompletionListener implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public void onScanCompleted(String path, Uri uri) {
        MyApplication.isDebugBuild();
    }

    public ScanCompletionListener(GroupMessageSync.MediaSaver parent) {
    }
}
