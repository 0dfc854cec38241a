package app.util;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.FragmentTransaction;

import app.crypto.AesJsonCipher;
import app.database.AccountDao;
import app.database.TeacherDao;
import app.message.image.ForegroundChecker;
import app.message.image.NotificationImageTask;
import app.model.LeaveRecord;
import app.model.StudentProfile;
import app.model.School;
import app.push.register.ErrorRetryListener;
import app.push.register.StatusResponseListener;
import app.push.register.TokenRetryListener;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.params.BasicHttpParams;
import cz.msebera.android.httpclient.params.HttpConnectionParams;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's shared static helpers: language, toolbar and tab styling, dates, database values,
 * downloads, push notifications and the push token registration.
 */
public final class FileUtils {

    // The notification channel shared with the download notifications.
    private static final String CHANNEL_ID = "default";

    // The server method that stores this device's push token for an account. The sources do not
    // name it (only its reply, Result.Status "ACK", is read); the name follows DeleteAccountForApp,
    // which sends the same DeviceID to the same server.
    private static final String REGISTER_TOKEN_METHOD = "RegisterDeviceForApp";

    private FileUtils() {
    }

    /**
     * The app language, which is always Traditional Chinese in this build.
     */
    public static String getLanguage() {
        return "zh_TW";
    }

    /**
     * Applies the app language to the context's resources. Creating a WebView resets it, so it is
     * applied again at start-up, after configuration changes and after each web page is set up.
     */
    public static void applyLocale(Context context) {
        String[] parts = getLanguage().split("_");
        Locale locale = new Locale(parts[0], parts[1]);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public static void styleToolbar(Context context, Toolbar toolbar) {
        toolbar.setBackgroundColor(context.getResources().getColor(R.color.actionbar_color));
        toolbar.setTitleTextColor(Color.WHITE);
    }

    // Colours the tab titles and indicator again after the pager has rebuilt its tabs.
    public static void updateTabs(Context context, TabLayout tabLayout) {
        int color = context.getResources().getColor(R.color.actionbar_color);
        tabLayout.setSelectedTabIndicatorColor(color);
        tabLayout.setTabTextColors(Color.GRAY, color);
    }

    // The same open transition that MainActivity uses for its own transactions.
    public static void setupTransaction(FragmentTransaction transaction) {
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }

    /**
     * Recents entry in the action bar colour, with the activity's own label and icon.
     */
    public static ActivityManager.TaskDescription getTaskDescription() {
        return new ActivityManager.TaskDescription(null, null,
                MyApplication.instance.getResources().getColor(R.color.actionbar_color));
    }

    /**
     * Display text for a time in the device's date format, with the time of day and the year
     * only when asked for.
     */
    public static String formatTimestamp(Timestamp timestamp, Context context, boolean showTime, boolean showYear) {
        int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE;
        if (showTime) {
            flags |= android.text.format.DateUtils.FORMAT_SHOW_TIME;
        }
        if (showYear) {
            flags |= android.text.format.DateUtils.FORMAT_SHOW_YEAR;
        }
        return android.text.format.DateUtils.formatDateTime(context, timestamp.getTime(), flags);
    }

    // month is 0-based as in Calendar, e.g. (2024, 0, 5) gives "2024-01-05".
    public static String toDateString(int year, int month, int day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
    }

    /**
     * True when date is on or after start. Both are "yyyy-MM-dd", with or without zero padding;
     * an unparsable date gives false.
     */
    public static boolean isValidDateOrder(String start, String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            return !format.parse(date).before(format.parse(start));
        } catch (ParseException e) {
            return false;
        }
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A name not yet taken in the public Downloads folder: "a.pdf", else "a(1).pdf", "a(2).pdf"
     * and so on.
     */
    public static String getDownloadFileName(String fileName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String extension = dot > 0 ? fileName.substring(dot) : "";
        String name = fileName;
        for (int i = 1; new File(dir, name).exists(); i++) {
            name = base + "(" + i + ")" + extension;
        }
        return name;
    }

    /**
     * Reads the stream to its end, but no more than limit bytes.
     */
    public static byte[] readAtMost(InputStream stream, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while (out.size() < limit && (read = stream.read(buffer, 0, Math.min(buffer.length, limit - out.size()))) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Doubles single quotes for storing; URLs and timestamps pass unchanged, and null stays null.
     */
    public static String toDbValue(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // Undoes toDbValue.
    public static String fromDbValue(String value) {
        return value == null ? null : value.replace("''", "'");
    }

    /**
     * Posts body to url on the calling thread and parses the reply as a JSON object.
     */
    public static JSONObject postJson(String url, JSONObject body) throws ClientProtocolException, IOException, JSONException {
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new StringEntity(body.toString(), "UTF-8"));
        String output = EntityUtils.toString(httpClient.execute(httpPost).getEntity());
        return new JSONObject(output);
    }

    /**
     * True for a group message push. Such a push is only shown, never stored as a push message.
     */
    public static boolean isGroupMessagePush(JSONObject data) {
        // The key is chosen here: the first commit reads no group id from a push (README, stand-in)
        return getExtra(data).optInt("MessageGroupID", 0) != 0;
    }

    // The push's ExtraJson, which arrives as a string holding JSON; empty when missing or broken.
    private static JSONObject getExtra(JSONObject data) {
        try {
            return new JSONObject(data.getString("ExtraJson"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Shows a push for the first account. A group message push is not shown while that group's
     * conversation is open in the foreground. With an AttachmentUrl the picture is fetched first.
     */
    public static void showPushNotification(Context context, JSONObject data) {
        ArrayList<LeaveRecord> accounts = new AccountDao(context).getAccounts(false);
        if (accounts.isEmpty()) {
            return;
        }
        LeaveRecord account = accounts.get(0);
        StudentProfile teacher = new TeacherDao(context).getTeacherByAccountId(account.status);
        if (teacher == null) {
            return;
        }
        String title = data.optString("MessageTitle");
        String content = data.optString("MessageContent");
        JSONObject extra = getExtra(data);
        // The server GroupID, 0 for a push that is not a group message.
        int messageGroupId = extra.optInt("MessageGroupID", 0);

        if (messageGroupId != 0) {
            SharedPreferences prefs = context.getSharedPreferences(MyApplication.getPrefsFileName(), Context.MODE_PRIVATE);
            String openGroup = prefs.getString("group message current school and group", "");
            if (prefs.getBoolean("is messaging fragment active", false)
                    && openGroup.equals(extra.optString("SchoolCode") + "_" + messageGroupId)
                    && isInForeground(context)) {
                return;
            }
        }

        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        String attachmentUrl = extra.optString("AttachmentUrl", "");
        if (!attachmentUrl.isEmpty()) {
            new NotificationImageTask(context, account, teacher, appName, CHANNEL_ID, title, content, messageGroupId)
                    .execute(attachmentUrl);
            return;
        }
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(appName);
        style.bigText(title + ": " + content);
        PendingIntent pendingIntent = createPendingIntent(context, account, teacher.studentId, messageGroupId);
        NotificationCompat.Builder builder = createNotificationBuilder(context, appName, CHANNEL_ID, title, style, pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification per group; every other push replaces the one under id 0.
        manager.notify(messageGroupId, builder.build());
    }

    private static boolean isInForeground(Context context) {
        try {
            return new ForegroundChecker().execute(context).get();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Opens MainActivity for the account and teacher. A messageGroupId of 0 opens the push message
     * list, any other the group list and that group's conversation. It is also the request code.
     */
    public static PendingIntent createPendingIntent(Context context, LeaveRecord account, int teacherId, int messageGroupId) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("AppAccountID", account.status);
        intent.putExtra("AppTeacherID", teacherId);
        intent.putExtra("AccountStatus", account.days);
        intent.putExtra("IsFromGCM", true);
        intent.putExtra("TargetMessageGroupID", messageGroupId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return PendingIntent.getActivity(context, messageGroupId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A dismiss-on-tap notification in the app's colour. The channel is created first where
     * channels exist.
     */
    public static NotificationCompat.Builder createNotificationBuilder(Context context, String contentTitle, String channelId,
                                                                       String contentText, NotificationCompat.Style style,
                                                                       PendingIntent pendingIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    context.getResources().getString(R.string.notification), NotificationManager.IMPORTANCE_HIGH);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.eclassteacher_notification)
                .setColor(context.getResources().getColor(R.color.actionbar_color))
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setStyle(style)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
    }

    /**
     * Sets the flag that LoginTask reads to decide whether the account's push token must be sent
     * again.
     */
    public static void setTokenRequireUpdate(Context context, LeaveRecord account, boolean requireUpdate) {
        context.getSharedPreferences(MyApplication.getPrefsFileName(), Context.MODE_PRIVATE).edit()
                .putBoolean("FCM_TOKEN_REQUIRE_UPDATE_" + account.status, requireUpdate)
                .apply();
    }

    /**
     * Fetches the push token; TokenRetryListener then registers it for the account.
     */
    public static void updateFcmToken(Context context, LeaveRecord account, int attempt) {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new TokenRetryListener(attempt, context, account));
    }

    /**
     * Sends the push token to the account's school. The listeners retry up to five times and clear
     * the update flag on "ACK". The token is also kept as the registration id that logout sends.
     */
    public static void registerFcmToken(Context context, LeaveRecord account, String token, int attempt) {
        School school = new AccountDao(context).getSchoolByCode(account.endDate);
        String url = school.intranetUrl + "eclassappapi/index.php";
        String sessionId = MyApplication.getSessionId(account.status, context);
        context.getSharedPreferences(MyApplication.getPrefsFileName(), Context.MODE_PRIVATE).edit()
                .putString("registration_id" + account.reference + account.endDate, token)
                .apply();

        JSONObject body = new JSONObject();
        try {
            JSONObject request = new JSONObject();
            request.put("UserLogin", account.reference);
            request.put("DeviceID", token);
            request.put("SessionID", sessionId);
            JSONObject eClassRequest = new JSONObject();
            eClassRequest.put("RequestMethod", REGISTER_TOKEN_METHOD);
            eClassRequest.put("APIKey", MyApplication.apiKey);
            eClassRequest.put("SessionID", sessionId);
            eClassRequest.put("Request", request);
            body.put("eClassRequest", eClassRequest);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        AesJsonCipher cipher = new AesJsonCipher(MyApplication.instance.getAesKey());
        JsonObjectRequest jsonRequest = new JsonObjectRequest(url, cipher.encryptRequest(body.toString()),
                new StatusResponseListener(context, account, attempt, token),
                new ErrorRetryListener(attempt, context, account, token));
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
        AppUtils.addToRequestQueue(context, jsonRequest);
    }

    /**
     * The drawer item of a menu group, as numbered by MainActivity.navigateTo; 0 for a group
     * without an item.
     */
    public static int getMenuItemId(int menuGroupId) {
        switch (menuGroupId) {
            case 0: return R.id.nav_home;
            case 1: return R.id.nav_push_message;
            case 2: return R.id.nav_attendance;
            case 3: return R.id.nav_ecircular;
            case 4: return R.id.nav_imail;
            case 5: return R.id.nav_announcement;
            case 6: return R.id.nav_school_calendar;
            case 7: return R.id.nav_student_notice;
            case 8: return R.id.nav_jalvaria;
            case 9: return R.id.nav_jalvaria_import;
            case 10: return R.id.nav_student_performance;
            case 11: return R.id.nav_obretix;
            case 12: return R.id.nav_student_status;
            case 13: return R.id.nav_teacher_status;
            case 14: return R.id.nav_group_message;
            case 15: return R.id.nav_flipped_channels;
            case 16: return R.id.nav_digital_channels;
            case 17: return R.id.nav_school_info;
            case 18: return R.id.nav_medical_caring;
            case 19: return R.id.nav_alrevex;
            case 20: return R.id.nav_ebooking;
            case 22: return R.id.nav_terms_of_use;
            case 23: return R.id.nav_about_us;
            case 25: return R.id.nav_fire_drill_attendance;
            case 26: return R.id.nav_hostel_take_attendance;
            case 27: return R.id.nav_apply_leave;
            case 28: return R.id.nav_eschool_bus;
            case 29: return R.id.nav_iportfolio;
            case 30: return R.id.nav_brilaLin;
            default: return 0;
        }
    }

    // A fixed number for a key, from which callers pick a colour.
    public static int stringHash(String key) {
        return key.hashCode();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Logs in debug builds only. level is "v", "d", "i", "w" or "e".
     */
    public static void log(String level, String tag, String message) {
        if (MyApplication.isDebugBuild()) {
            int priority = "e".equals(level) ? Log.ERROR : "w".equals(level) ? Log.WARN
                    : "d".equals(level) ? Log.DEBUG : "v".equals(level) ? Log.VERBOSE : Log.INFO;
            Log.println(priority, tag, message);
        }
    }
}
