/*
 * Whenever a request fails, redisplays the notices already stored locally for the fragment's
 * current filter, so no error is shown.
 */
package app.calnolix;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class LanteRoErrorListener implements Response.ErrorListener {

	public final LanteRoListFragment fragment;

	public LanteRoErrorListener(LanteRoListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		fragment.loadNotices(fragment.filterType);
	}
}
