/*
 * Scan-completion callback whose onScanCompleted ignores the path and URI and only calls
 * MyApplication.isDebugBuild(); the constructor keeps nothing from its fragment argument.
 */
package app.message.image;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ralravik.eclassteacher.includes.MyApplication;

public class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public void onScanCompleted(String path, Uri uri) {
        MyApplication.isDebugBuild();
    }

    public MediaScanListener(PushImageFragment fragment) {}
}
