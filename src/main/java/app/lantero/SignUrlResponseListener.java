/*
 * Handles the server reply to the sign URL request that LanteroWebFragment makes. The reply is
 * decrypted with the fragment's cipher, and the URL is read from Result.signUrl, given language
 * and time parameters, and stored on the fragment. URLs containing "ecircular" are loaded; any
 * other shows an alert whose confirm button closes the fragment through DismissListener.
 */
package app.lantero;

import android.app.AlertDialog;

import app.util.FileUtils;

import com.android.volley.Response;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUrlResponseListener implements Response.Listener {
	public final LanteroWebFragment owner;
	/**
	 * Seconds string fixed when the request was built, so the time parameter reflects the request
	 * rather than the reply.
	 */
	public final String timestamp;

	@Override
	public void onResponse(Object response) {
		JSONObject jsonResponse = (JSONObject) response;
		jsonResponse = owner.jsonEncryptDecrypt.decryptResponse(jsonResponse);
		new StringBuilder("onResponse: ").append(jsonResponse.toString()).toString();
		MyApplication.logDebug();
		try {
			// A missing Result or signUrl throws JSONException, which is only printed, so nothing
			// is loaded.
			jsonResponse = jsonResponse.getJSONObject("Result");
			String signUrl = jsonResponse.getString("signUrl");

			owner.signUrl = signUrl + "&parLang=" + FileUtils.getLanguage() + "&time=" + timestamp;

			if (owner.signUrl.contains("ecircular"))
				owner.loadSignPage();
			else {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(owner.getActivity());
				alertDialogBuilder
						.setMessage(R.string.alert_notice_delete)
						.setPositiveButton(R.string.confirm, new DismissListener(this));
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	public SignUrlResponseListener(LanteroWebFragment owner, String timestamp) {
		this.owner = owner;
		this.timestamp = timestamp;
	}

}
