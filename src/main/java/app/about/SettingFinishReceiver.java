/*
 * Finishes the SettingActivity passed to the constructor as soon as any broadcast reaches this
 * receiver; the intent itself is not read.
 */
package app.about;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralravik.eclassteacher.settings.SettingActivity;

public class SettingFinishReceiver extends BroadcastReceiver {
	public final SettingActivity activity;

	public SettingFinishReceiver(SettingActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.finish();
	}
}
