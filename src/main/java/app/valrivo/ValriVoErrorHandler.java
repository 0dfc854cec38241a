/*
 * Serves as the Volley error listener for ValriVoFragment requests. Every failure, whatever its
 * cause, is reported only as a long toast of the internet_request_error string, shown through the
 * fragment's app context.
 */
package app.valrivo;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

public class ValriVoErrorHandler implements Response.ErrorListener {
	public final ValriVoFragment fragment;

	public ValriVoErrorHandler(ValriVoFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onErrorResponse(VolleyError error) {
		MyApplication.logDebug();
		Toast.makeText(fragment.app, fragment.app.getString(R.string.internet_request_error), Toast.LENGTH_LONG).show();
	}
}
