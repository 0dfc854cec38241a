/*
 * Volley success callback for the push-message fetch, decrypting the reply with the fragment's
 * cipher. When ReturnResult is "Y" and pushNotificationAry is non-empty, it passes the array and
 * the prefs key received as tag to saveNewPushMessages, which reloads afterwards. When
 * ReturnResult is not "Y", the array is empty or a JSONException occurs, it reloads the list at
 * once.
 */
package app.message.image;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushResponseListener implements Response.Listener {
    public final PushMessageFragment fragment;
    /**
     * The SharedPreferences key for the latest retrieve time, not a log tag.
     */
    public final String tag;

    public PushResponseListener(PushMessageFragment fragment, String tag) {
        this.fragment = fragment;
        this.tag = tag;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject json = (JSONObject) response;
        JSONObject decryptedResponse = fragment.apiClient.decryptResponse(json);
        try {
            String jsonReturnResult = decryptedResponse.getString("ReturnResult");
            if (jsonReturnResult.equals("Y")) {
                JSONObject resultStatus = decryptedResponse.getJSONObject("Result");

                JSONArray message = resultStatus.getJSONArray("pushNotificationAry");
                int messageCount = message.length();
                if (messageCount > 0) {
                    fragment.saveNewPushMessages(messageCount, message, tag);
                } else {
                    PushMessageFragment.reloadList(fragment);
                }
            } else {
                PushMessageFragment.reloadList(fragment);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            PushMessageFragment.reloadList(fragment);
        }
    }
}
