/*
 * Finishes the LoadingActivity it was built with on receiving any intent. The action and extras
 * are not checked, so which broadcasts arrive depends on how it is registered.
 */
package app.login2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralravik.eclassteacher.login.LoadingActivity;

public class LoadingFinishReceiver extends BroadcastReceiver {
    public final LoadingActivity activity;

    public LoadingFinishReceiver(LoadingActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
