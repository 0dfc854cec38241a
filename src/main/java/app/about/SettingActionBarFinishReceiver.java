/*
 * Closes the SettingActionBarActivity given at construction whenever a broadcast this receiver is
 * registered for arrives; the intent's contents are ignored.
 */
package app.about;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralravik.eclassteacher.settings.SettingActionBarActivity;

public class SettingActionBarFinishReceiver extends BroadcastReceiver {
	public final SettingActionBarActivity activity;

	public SettingActionBarFinishReceiver(SettingActionBarActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
