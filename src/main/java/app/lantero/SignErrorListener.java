/*
 * Volley error handler for the sign URL request; it builds a message from the error and ignores
 * its owner argument.
 */
package app.lantero;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ralravik.eclassteacher.includes.MyApplication;

public class SignErrorListener implements Response.ErrorListener {
	
	@Override
	public void onErrorResponse(VolleyError error) {
		new StringBuilder("onErrorResponse: ").append(error.toString()).toString();
		MyApplication.logDebug();
	}

	public SignErrorListener(LanteroWebFragment owner) {}
}
