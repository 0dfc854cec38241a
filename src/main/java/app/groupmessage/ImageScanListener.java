/*
 * Receives the media scanner's completion for an image saved by ImageMessageFragment and does only
 * a debug-build check; the fragment argument is not kept.
 */
package app.groupmessage;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.ralravik.eclassteacher.includes.MyApplication;

public class ImageScanListener implements MediaScannerConnection.OnScanCompletedListener {
    @Override
    public void onScanCompleted(String path, Uri uri) {
        MyApplication.isDebugBuild();
    }

    public ImageScanListener(ImageMessageFragment parent) {
    }
}
