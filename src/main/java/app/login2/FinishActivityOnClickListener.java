/*
 * Dialog button handler that finishes the activity given as the second constructor argument; the
 * LoadingActivity argument is not stored, and the clicked button index is ignored.
 */
package app.login2;

import android.app.Activity;
import android.content.DialogInterface;

import com.ralravik.eclassteacher.login.LoadingActivity;

public class FinishActivityOnClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;

    public FinishActivityOnClickListener(LoadingActivity loadingActivity, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
