/*
 * Decides, on a background thread, whether to start DateEventService with a daily-update request
 * for the current account. The last start date is kept per account in the MyPrefsFile preferences.
 * A stored date that differs from today's string triggers the start; on the same day, only a
 * change of the installed version code against the stored appVersion does. When a start goes
 * ahead, the installed version is saved first, and the intent carries the account id, the teacher
 * id and the DailyUpdate flag.
 */
package app.main.handlers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import app.util.AppUtils;

import com.ralravik.eclassteacher.calendar.DateEventService;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DailyUpdateTask extends AsyncTask<Void, Void, Void> {

    public final MainActivity activity;

    public DailyUpdateTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public Void doInBackground(Void... params) {
        int action = 0;
        Context app = MainActivity.getApp(activity);
        // Prefixing the account id gives each account its own last-run date in the shared file.
        String key = AppUtils.newStringBuilder("calendar_").append(MainActivity.getAccountId(activity)).toString();

        String dateString = new SimpleDateFormat("yyyy-MM-DD").format(new Date());
        MyApplication.getPrefsFileName();
        SharedPreferences prefs = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        // With no stored entry, the placeholder never equals today's string, so the first run for
        // an account always starts the service.
        String currentDate = prefs.getString(key, "0000-00-00");
        if (currentDate.equals("0000-00-00") || !currentDate.equals(dateString)) {
            prefs.edit().putString(key, dateString).commit();
            action = 1;
        }

        // already updated today: update again only if the app version changed
        if (action == 0) {
            Context context = MainActivity.getApp(activity);
            int versionCode;

            try {
                versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // An unreadable version becomes 0, the same fallback installedVersion uses, so
                // stored and current values stay comparable.
                versionCode = 0;
            }

            MyApplication.getPrefsFileName();
            // A missing appVersion reads as Integer.MIN_VALUE, so the first same-day check after
            // nothing was saved counts as a version change.
            int storedVersion = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                    .getInt("appVersion", Integer.MIN_VALUE);

            if (versionCode != storedVersion) {
                action = 1;
            }

            if (action == 0) {
                return null;
            }
        }

        // Kept with the date, so this version starts the service again only on another day.
        prefs.edit().putInt("appVersion", installedVersion(app)).commit();
        Intent intent = new Intent(activity, DateEventService.class);
        intent.putExtra("AppAccountID", MainActivity.getAccountId(activity));
        intent.putExtra("Flag", "DailyUpdate");
        intent.putExtra("AppTeacherID", activity.teacherId);
        activity.startService(intent);

        return null;
    }

    /** The installed version code, 0 when it cannot be read (as above). */
    static int installedVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
