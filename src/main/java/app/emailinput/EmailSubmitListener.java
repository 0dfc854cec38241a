/*
 * Handles the server's reply to an email update by decrypting it with the dialog's cipher. Only
 * when ReturnResult is "Y" does it write the submitted address into the dialog's teacher record
 * and save it.
 */
package app.emailinput;

import com.android.volley.Response;

import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailSubmitListener implements Response.Listener<JSONObject> {
    public final EmailInputDialog dialog;
    public final String email;

    public EmailSubmitListener(EmailInputDialog dialog, String email) {
        this.dialog = dialog;
        this.email = email;
    }

    @Override
    public void onResponse(JSONObject response) {
        JSONObject encryptedResponse = response;
        JSONObject decryptedResponse = dialog.apiClient.decryptResponse(encryptedResponse);
        decryptedResponse.toString();
        MyApplication.isDebugBuild();
        // A reply without ReturnResult throws JSONException, which is caught and printed, so
        // nothing is saved.
        try {
            if (decryptedResponse.getString("ReturnResult")
                    .equals("Y")) {
                dialog.teacher.date = email;
                dialog.teacherDao.saveTeacher(dialog.teacher);
                String email = dialog.teacher.date;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
