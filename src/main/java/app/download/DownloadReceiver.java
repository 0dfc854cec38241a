/*
 * Waits for the download-complete broadcast matching downloadId. On success it reads the local
 * file path from DownloadManager, picks a MIME type from the file extension, and builds a
 * FileProvider content URI. It then posts a notification whose tap opens the file, and shows a
 * toast. Callers must set downloadId and contentText before the broadcast arrives and register the
 * receiver on the application context, because every handled outcome unregisters it from there.
 * Broadcasts for other ids leave it registered.
 */
package app.download;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.io.File;
import java.net.URLDecoder;

@SuppressLint("NewApi")
public class DownloadReceiver extends BroadcastReceiver {
    /**
     * The DownloadManager id this receiver waits for; it defaults to 0 until the caller sets it.
     */
    public long downloadId;
    /**
     * Notification body text, expected URL-encoded and decoded in onReceive.
     */
    public String contentText;


    @Override
    public void onReceive(final Context c, final Intent i) {
        // The default -1 is used when the extra is absent, so such a broadcast is treated as
        // unrelated.
        long reference = i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (downloadId != reference) {
            // filter unrelated downloads
            String message = "ignore unrelated download " + reference;
            MyApplication.isDebugBuild();
            // Returning without unregistering keeps the receiver alive for the matching download.
            return;
        }

        DownloadManager dm = (DownloadManager) c.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(reference);

        Cursor cursor = dm.query(q);

        // An empty cursor means no record exists for this id, so the receiver stops listening
        // without notifying.
        if (!cursor.moveToFirst()) {
            cursor.close();
            MyApplication.isDebugBuild();
            c.getApplicationContext().unregisterReceiver(this);
            return;
        }

        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int status = cursor.getInt(statusIndex);

        // Any final status other than success ends handling with no notification.
        if (DownloadManager.STATUS_SUCCESSFUL != status) {
            cursor.close();
            MyApplication.isDebugBuild();
            c.getApplicationContext().unregisterReceiver(this);
            return;
        }

        int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);


        String downloadFileLocalURI = cursor.getString(uriIndex);
        cursor.close();

        if(downloadFileLocalURI.substring(0,7).matches("file://"))
            downloadFileLocalURI = downloadFileLocalURI.substring(7);


        String downloadedTitle = c.getString(R.string.download_success);

        String extension = MimeTypeMap.getFileExtensionFromUrl(downloadFileLocalURI);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        if (mime == null){
            mime = "*/*";
        }

        String dataPath = downloadFileLocalURI;

        // Percent escapes are turned back into real characters, for example "My%20File.pdf"
        // becomes "My File.pdf", so the File points at the name actually on disk.
        dataPath = Uri.decode(dataPath);
        MyApplication.isDebugBuild();


        // The authority must match a FileProvider declared by the app, and the path must lie in
        // its configured roots, or getUriForFile throws IllegalArgumentException.
        Uri dataUri = FileProvider.getUriForFile(c, c.getPackageName() + ".fileprovider", new File(dataPath));

        Intent openIntent = new Intent(Intent.ACTION_VIEW);
        openIntent.setDataAndType(dataUri, mime);
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        openIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        PendingIntent pi;
        pi = PendingIntent.getActivity(c, (int) reference, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String decodedContentText = this.contentText;
        try {
            // For example "Week%201+notes" becomes "Week 1 notes"; if decoding fails, the raw text
            // is kept.
            decodedContentText = URLDecoder.decode(decodedContentText, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        final NotificationManager notificationManager = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationCompat.Builder nBuilder;
        // Android 8.0 and later require a channel, so the "default" channel is created, or updated
        // if it already exists, before notifying.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "default",
                    c.getResources().getString(R.string.notification),
                    NotificationManager.IMPORTANCE_HIGH
            );
            nBuilder = new NotificationCompat.Builder(c, channel.getId());
            notificationManager.createNotificationChannel(channel);
        } else {
            nBuilder = new NotificationCompat.Builder(c, (String) null);
        }
        nBuilder
                .setSmallIcon(R.drawable.eclassteacher_notification)
                .setColor(c.getResources().getColor(R.color.actionbar_color))
                .setContentTitle(downloadedTitle)
                .setContentText(decodedContentText)
                .setAutoCancel(true)
                .setTicker(downloadedTitle + ": " + decodedContentText)
                .setOnlyAlertOnce(false)
                .setContentIntent(pi);

        notificationManager.notify((int) reference, nBuilder.build());

        Toast.makeText(c, downloadedTitle, Toast.LENGTH_SHORT).show();
        // Unregistering after notifying means one receiver instance serves exactly one download.
        c.getApplicationContext().unregisterReceiver(this);
    }
}
