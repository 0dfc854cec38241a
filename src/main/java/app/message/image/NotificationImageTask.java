/*
 * Downloads an image on a worker thread and then, on the main thread, posts it as an expanded
 * big-picture notification. The constructor captures everything the notification needs.
 * doInBackground takes the image URL from the first execute argument and returns a Bitmap or null.
 * onPostExecute builds the style, and builds a PendingIntent and builder through FileUtils, before
 * posting under notificationId. The Context is held weakly; if it has been collected by the time
 * the download ends, nothing is posted.
 */
package app.message.image;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.model.LeaveRecord;
import app.model.StudentProfile;

import androidx.core.app.NotificationCompat;

import app.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationImageTask extends AsyncTask<String, Integer, Bitmap> {

    public WeakReference<Context> contextRef;
    public LeaveRecord message;
    /**
     * Only its studentId is read, in onPostExecute.
     */
    public StudentProfile settings;
    public String tag;
    public String channel;
    public String title;
    public String text;
    /**
     * Serves as the id passed to notify and is also handed to the PendingIntent factory.
     */
    public int notificationId;

    public NotificationImageTask(Context context, LeaveRecord msg, StudentProfile s, String tag, String channel,
                                 String t,
                                 String txt, int id) {
        super();
        contextRef = new WeakReference<Context>(context);
        message = msg;
        settings = s;
        this.tag = tag;
        this.channel = channel;
        title = t;
        text = txt;
        notificationId = id;
    }

    // Downloads the image at the given URL; null if loading fails.
    @Override
    public Bitmap doInBackground(String... strings) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            // A malformed URL throws MalformedURLException, an IOException, so it also yields
            // null.
            URL url = new URL(strings[0]);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.connect();
            in = conn.getInputStream();
            // decodeStream returns null for bytes it cannot decode, so null can come back without
            // an exception.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            return bitmap;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // Shows a big-picture notification with the downloaded image.
    @Override
    public void onPostExecute(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        // The broad catch means any failure while building or posting, for example a null
        // settings, is only logged and no notification appears.
        try {
            Context context = contextRef.get();
            if (context != null) {
                NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
                style.setBigContentTitle(tag);
                // For title "Alice" and text "Late", the summary reads "Alice: Late".
                style.setSummaryText(title + ": " + text);
                style.bigPicture(bitmap);
                PendingIntent pendingIntent = FileUtils.createPendingIntent(context, message, settings.studentId,
                        notificationId);
                NotificationCompat.Builder notificationBuilder = FileUtils.createNotificationBuilder(context, tag, channel, title,
                        style, pendingIntent);
                NotificationManager notificationManager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                // A later notify with the same id replaces this notification instead of adding
                // another.
                notificationManager.notify(notificationId, notificationBuilder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
