/*
 * Handles the server's reply to the sign-URL request. It decrypts the reply, appends the parLang
 * parameter to Result.signUrl, and then either loads that URL in the fragment or shows an alert.
 */
package app.calnolix;

import android.app.AlertDialog;

import app.util.FileUtils;

import com.android.volley.Response;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notice Response Listener
 */
public class SignUrlResponseListener implements Response.Listener {
    public final LanteRoWebFragment owner;

    public SignUrlResponseListener(LanteRoWebFragment lanteroWebFragment) {
        owner = lanteroWebFragment;
    }

    @Override
    public void onResponse(Object responseObject) {
        // The request was a JsonObjectRequest, so the reply arrives as a JSONObject. It is
        // decrypted with the cipher the fragment built before queuing.
        JSONObject response = (JSONObject) responseObject;
        JSONObject jsonObject = owner.crypto.decryptResponse(response);
        String msg = "onResponse: " + jsonObject.toString();
        MyApplication.isDebugBuild();
        try {
            // Parse JSON

            JSONObject result = jsonObject.getJSONObject("Result");
            String url = result.getString("signUrl");
            owner.signUrl = url + "&" + "parLang=" + FileUtils.getLanguage();
            // Only a URL containing students_list is loaded. Any other URL shows an alert whose
            // confirm button closes the fragment through AlertConfirmListener.
            if (owner.signUrl.contains("students_list")){
                owner.loadSignUrl();
            } else {
                AlertDialog.Builder b = new AlertDialog.Builder(owner.getActivity());
                b.setMessage(R.string.alert_notice_delete);
                b.setPositiveButton(R.string.confirm, new AlertConfirmListener(this));
                AlertDialog a = b.create();
                a.show();
            }

        } catch (JSONException e) {
            // A reply without Result or signUrl is only logged, and no page is loaded.
            e.printStackTrace();
        }
    }
}
