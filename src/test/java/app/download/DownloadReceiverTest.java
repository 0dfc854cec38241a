/*
 * Drives DownloadReceiver through Robolectric's download and notification shadows. Two downloads
 * are enqueued, each with its own registered receiver, and completions are then broadcast the way
 * the system does. Only a successful completion whose id matches a receiver's downloadId posts a
 * notification and a toast. That notification's intent opens the saved file through the app's file
 * provider, and each receiver is gone once its own download has ended, whether it failed or
 * succeeded.
 */
package app.download;

import static fixture.SignedInTeacher.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import app.image.ImageUtil;

import fixture.AppProcess;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final DownloadManager downloads = app.getSystemService(DownloadManager.class);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void startApp() throws Exception {
        // The app's providers, including the file provider the notification's intent points at,
        // are started before any receiver builds a content URI.
        AppProcess.startProviders();
    }

    /**
     * A download the app started (the receiver registered for its id, as the photo viewer does, into
     * the app's picture folder): only its own successful completion posts "download success", which
     * opens the file.
     */
    @Test
    public void ownFinishedDownloadPostsNotificationOpeningTheFile() throws Exception {
        // The file name contains non-ASCII characters and a space, and these must survive into the
        // notification text and the URI's last segment.
        File file = new File(ImageUtil.getImageDir(app), "運動會 1.jpg");
        DownloadReceiver receiver = start(file);
        DownloadReceiver failing = start(new File(file.getParentFile(), "運動會 2.jpg"));

        // No receiver registered this id. Both receivers still get the broadcast, and neither may
        // post anything.
        complete(receiver.downloadId + 100, DownloadManager.STATUS_SUCCESSFUL); // another app's download
        // A failed download reaches its own receiver, and nothing is posted.
        complete(failing.downloadId, DownloadManager.STATUS_FAILED);
        assertEquals(0, shadowOf(notifications).size());

        complete(receiver.downloadId, DownloadManager.STATUS_SUCCESSFUL);
        // The notification id is the download id cast to int, so separate finished downloads get
        // separate notifications.
        Notification n = shadowOf(notifications).getNotification((int) receiver.downloadId);
        assertEquals("Download complete", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("運動會 1.jpg", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/jpeg", open.getType());
        // The data URI comes from the app's file provider rather than a file URI of the
        // destination.
        assertEquals("com.ralravik.eClassTeacherTW.fileprovider", open.getData().getAuthority());
        assertEquals("運動會 1.jpg", open.getData().getLastPathSegment());
        assertEquals(0, shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).size()); // both done, both left
    }

    private DownloadReceiver start(File destination) {
        DownloadReceiver receiver = new DownloadReceiver();
        app.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // The id the download manager returns is stored on the receiver, which compares it with
        // each broadcast's EXTRA_DOWNLOAD_ID.
        receiver.downloadId = downloads.enqueue(new DownloadManager.Request(Uri.parse("http://school.example/file/" + destination.getName()))
                .setDestinationUri(Uri.fromFile(destination)));
        receiver.contentText = destination.getName();
        return receiver;
    }

    /** The system's download manager ends a download and tells every app. */
    private void complete(long id, int status) {
        // An id with no enqueued request, like the one offset by 100, keeps no status; only the
        // broadcast goes out.
        if (shadowOf(downloads).getRequest(id) != null) {
            shadowOf(shadowOf(downloads).getRequest(id)).setStatus(status);
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling the main looper runs every registered onReceive, and any toast, before the
        // caller's assertions.
        idle();
    }
}
