/*
 * Dialog button listener that asks the system for the record-audio permission on behalf of the
 * stored activity whenever a button it is attached to is clicked; the fragment argument is not
 * kept.
 */
package app.groupmessage;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

public class RecordPermissionListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public RecordPermissionListener(MessagingFragment fragment, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String permission = Manifest.permission.RECORD_AUDIO;
        // 3 is the request code handed back to onRequestPermissionsResult
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 3);
    }
}
