/*
 * Broadcast receiver that finishes the MainActivity it was built with on any broadcast it gets,
 * ignoring the intent's action and extras.
 */
package app.main.handlers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralravik.eclassteacher.main.MainActivity;

public class MainFinishReceiver extends BroadcastReceiver {

    public final MainActivity activity;

    public MainFinishReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.finish();
    }
}
