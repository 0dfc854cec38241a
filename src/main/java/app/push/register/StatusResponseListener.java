/*
 * Checks the server's reply to an FCM token registration. The reply is decrypted with the
 * application's AES key and its Result.Status is read. ACK clears the school's token-update flag
 * through FileUtils. Any other status, including a missing one, starts StatusRetryRunnable on a
 * new thread while retryCount is below 5.
 */
package app.push.register;

import android.content.Context;

import app.crypto.AesJsonCipher;
import app.model.LeaveRecord;

import app.util.FileUtils;

import com.android.volley.Response;

import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public final class StatusResponseListener implements Response.Listener {
    public final Context context;
    public final LeaveRecord schoolInfo;
    public final int retryCount;
    public final String code;

    @Override
    public void onResponse(Object responseObject) {
        JSONObject response = (JSONObject) responseObject;
        AesJsonCipher aesCipher = new AesJsonCipher();
        aesCipher.setKey(MyApplication.instance.getAesKey());

        JSONObject jObj = aesCipher.decryptResponse(response);
        // Starts empty so that a missing Result or Status falls through to the retry branch
        // instead of matching ACK.
        String status = "";

        try {
            JSONObject result = jObj.getJSONObject("Result");
            status = result.getString("Status");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (status.equals("ACK")) {
            FileUtils.setTokenRequireUpdate(this.context, this.schoolInfo, false);
        } else if (this.retryCount < 5) {
            // Retry if status is not ACK
            new Thread(new StatusRetryRunnable(this)).start();
        }
    }

    public StatusResponseListener(Context context, LeaveRecord schoolInfo, int retryCount, String code) {
        this.context = context;
        this.schoolInfo = schoolInfo;
        this.retryCount = retryCount;
        this.code = code;
    }
}
