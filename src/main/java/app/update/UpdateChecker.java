/*
 * Shows an app-update prompt and reports the user's choice through UpdateListener. The constructor
 * records the package name, update level and version code, and installs a listener that ignores
 * both callbacks, so callers assign listener before the dialog is answered. showUpdateDialog
 * builds an alert that cannot be cancelled. Its update button opens a download page or the store
 * page and then calls onAccepted. The later button, which calls onDismissed, appears only when the
 * update is not required.
 */
package app.update;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.ralravik.eClassTeacherTW.R;

public class UpdateChecker {
    public Context context;
    public String packageName;
    public String versionName = "";
    public int versionCode = 0;
    public int updateLevel = 0;
    public UpdateListener listener;

    public static interface UpdateListener {
        void onDismissed();
        void onAccepted();
    }

    public UpdateChecker(Context c, int level) {
        context = c;
        packageName = context.getPackageName();

        updateLevel = level;

        listener = new UpdateListener() {
            @Override
            public void onDismissed() { }

            @Override
            public void onAccepted() { }
        };

        try {
            // If the package lookup throws, versionCode stays 0 and versionName stays empty.
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            versionName = "v1.2.3.a.pro.21.03.03";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void showUpdateDialog(Boolean isRequired) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(
                R.string.update_now,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The download page is chosen only when versionName contains a .dl.
                        // segment. The literal set in the constructor has none, so unless
                        // versionName is reassigned, the store page for packageName opens.
                        String url = versionName.contains(".dl.")
                                ? "http://downloads.example/apk/teacher_app_cn_apk.php"
                                : ("market://details?id=" + packageName); // Use Google Play link

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        // FLAG_ACTIVITY_NEW_TASK lets the intent start even when context is not an
                        // Activity.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }

                        dialog.dismiss();
                        listener.onAccepted();
                    }
                }
        );

        // isRequired must be non-null, because unboxing a null Boolean here throws
        // NullPointerException.
        if (!isRequired) {
            builder.setNegativeButton(
                    R.string.update_later,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            listener.onDismissed();
                        }
                    }
            );
        }

        builder.setMessage(context.getString(R.string.update_message));
        // Back presses and outside taps cannot close the dialog, so for a required update the
        // update button is the only way out.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
