/*
 * Checks on a background thread whether this app is in the foreground and yields a Boolean result.
 * It asks the ActivityManager for running processes and looks for one named exactly like the app's
 * package that has foreground importance.
 */
package app.message.image;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import java.util.Iterator;
import java.util.List;

public class ForegroundChecker extends AsyncTask<Context, Integer, Boolean> {
    // Returns true if this app's process currently runs in the foreground.
    @Override
    public Boolean doInBackground(Context... contexts) {
        // Only the first argument is read, so at least one Context must be passed to execute; the
        // application context is used to look up the service and package name.
        Context context = contexts[0].getApplicationContext();

        String foregroundTaskPackageName;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfo = activityManager
                .getRunningAppProcesses();
        // getRunningAppProcesses can return null, in which case the check falls through to false.
        if (procInfo != null) {
            foregroundTaskPackageName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo processInfo : procInfo) {
                // Both conditions must hold, so a separate process such as "pkg:remote" never
                // counts even when it is in the foreground.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && processInfo.processName
                        .equals(foregroundTaskPackageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
