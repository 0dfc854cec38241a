package app.util;

import android.content.Context;
import android.database.Cursor;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.data.queue.VolleyManager;

import com.android.volley.Request;

import java.sql.Timestamp;

/**
 * Small helpers shared by the screens: toolbar set-up, cursor reads, string building and the
 * request queue.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Installs the toolbar as the activity's action bar with the given navigation icon.
     */
    public static void setupToolbar(AppCompatActivity activity, Toolbar toolbar, int navIconRes, boolean homeAsUp) {
        activity.setSupportActionBar(toolbar);
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(navIconRes);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    // For example ("... AppTeacherID = ", 5, " ORDER BY Date") gives "... AppTeacherID = 5 ORDER BY Date".
    public static String concat(String start, int value, String end) {
        return start + value + end;
    }

    // The string in the named column of the current row.
    public static String getColumnString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    // The named column read as "yyyy-MM-dd HH:mm:ss"; another format throws IllegalArgumentException.
    public static Timestamp getTimestamp(Cursor cursor, String column) {
        return Timestamp.valueOf(getColumnString(cursor, column));
    }

    public static StringBuilder newStringBuilder(String start) {
        return new StringBuilder().append(start);
    }

    // Appends both parts to builder, e.g. (new StringBuilder(), role, "eclassappapi/index.php").
    public static String buildUrl(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /**
     * Adds the request to the app's single Volley queue.
     */
    public static void addToRequestQueue(Context context, Request<?> request) {
        VolleyManager.getInstance(context).getRequestQueue().add(request);
    }
}
