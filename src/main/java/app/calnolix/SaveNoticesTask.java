/*
 * Replaces the teacher's stored notices in the background, then reloads the fragment's current
 * filter on the main thread.
 */
package app.calnolix;

import android.os.AsyncTask;

import java.util.ArrayList;

public class SaveNoticesTask extends AsyncTask {

	public final LanteRoResponseListener listener;
	public final ArrayList notices;

	public SaveNoticesTask(LanteRoResponseListener listener, ArrayList notices) {
		this.listener = listener;
		this.notices = notices;
	}

	@Override
	public Object doInBackground(Object[] params) {
		LanteRoListFragment fragment = listener.fragment;
		String[] stringParams = (String[])params;
		// Runs on a worker thread, so the database write does not block the interface.
		fragment.noticeDb.replaceNotices(notices, fragment.teacherId);
        return null;
	}

	@Override
	public void onPostExecute(Object senderId) {
		super.onPostExecute((String) senderId);

		LanteRoListFragment fragment = listener.fragment;
		fragment.loadNotices(fragment.filterType);
	}
}
