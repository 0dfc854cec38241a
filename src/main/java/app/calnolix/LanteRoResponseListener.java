/*
 * Handles a successful notices reply: it decrypts the body, reads the array under Result.lanteRoS
 * and builds one Notice per entry, using the teacher's stored NoticeBilingualDisplay setting. A
 * non-empty array is saved through SaveNoticesTask, which reloads the list when it finishes. An
 * empty array or a JSON error reloads the current filter directly from the database.
 */
package app.calnolix;

import com.android.volley.Response;
import app.model.Notice;
import app.database.CustFlagStore;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanteRoResponseListener implements Response.Listener {

	public final LanteRoListFragment fragment;

	public LanteRoResponseListener(LanteRoListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onResponse(Object inputResponse) {
		JSONObject response = (JSONObject) inputResponse;
		ArrayList<Notice> collection;
		JSONArray array = new JSONArray();

		try {
			response = fragment.responseParser.decryptResponse(response);

			response.toString();
			MyApplication.logDebug();
			JSONObject result = response.getJSONObject("Result");
			array = result.getJSONArray("lanteRoS");
			
			String countText = "" + array.length();
			MyApplication.logDebug();
			MyApplication myApp = fragment.application;
			
			fragment.settingsDb = new CustFlagStore(fragment.application);
			String bilingualOption = fragment.settingsDb.findUrl(fragment.teacherId, "NoticeBilingualDisplay");
			collection = new ArrayList<Notice>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject noticeJSONObject = array.getJSONObject(i);
				Notice notice = 
					new Notice(
							fragment.teacherId, 
							noticeJSONObject,
							bilingualOption
					);
				MyApplication.logDebug();
				collection.add(notice);
			}
			// Stored notices are replaced only when the reply has at least one entry, so an empty
			// reply leaves earlier data in place.
			if (collection.size() > 0) {
				new SaveNoticesTask(this, collection).execute(new String[] {});
			} else {
				fragment.loadNotices(fragment.filterType);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			fragment.loadNotices(fragment.filterType);
		}

		// This runs before SaveNoticesTask finishes, so the save path still shows the old rows
		// until that task reloads.
		fragment.adapter.notifyDataSetChanged();
	}

}
