/*
 * Decrypts each Volley response with the cipher it is given and acts only when ReturnResult is
 * "Y", casting syncer.actionCallback to CreateGroupFragment before finishing its activity. A
 * missing key throws JSONException, which prints the trace and calls clearSelection when a
 * callback is set; other ReturnResult values do nothing.
 */
package app.groupmessage;

import android.app.Activity;

import app.crypto.AesJsonCipher;

import com.android.volley.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the encrypted response; on success finishes the hosting activity with RESULT_OK.
 */
public class FinishingResponseListener implements Response.Listener {

    public final GroupMessageSync syncer;
    public final AesJsonCipher decoder;

    public FinishingResponseListener(GroupMessageSync syncer, AesJsonCipher decoder) {
        this.syncer = syncer;
        this.decoder = decoder;
    }

    @Override
    public void onResponse(Object o) {
        JSONObject rawResponse = (JSONObject) o;
        JSONObject response;
        response = decoder.decryptResponse(rawResponse);


        try {
            if (response.getString("ReturnResult").equals("Y")) {
                // Result is read before the callback check, so a "Y" response without it ends in
                // clearSelection instead of finishing.
                JSONObject groups = response.getJSONObject("Result");
                if (syncer.actionCallback == null) return;


                CreateGroupFragment fragment = (CreateGroupFragment) syncer.actionCallback;
                fragment.getActivity().setResult(Activity.RESULT_OK);
                fragment.getActivity().finish();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            if (syncer.actionCallback != null) {
                ((CreateGroupFragment) syncer.actionCallback).clearSelection();
            }
        }
    }
}
