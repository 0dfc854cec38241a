/*
 * Handles the server's reply to a change-password request. It hides the progress bar, then
 * decrypts the JSON through the activity's cipher. It reads the status only when ReturnResult is
 * "Y". "UpdateSuccess" saves the new password through the account DAO and reports success.
 * "InvalidPassword" reports a wrong original password, and any other value reports a general
 * failure. On every path, including a JSON parse error, the in-progress flag and the password
 * fields are reset at the end.
 */
package account;

import android.view.View;

import com.android.volley.Response;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.account.AccountChangePasswordActivity;
import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordResponseListener implements Response.Listener {
    public final AccountChangePasswordActivity activity;

    public ChangePasswordResponseListener(AccountChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(Object response) {
        JSONObject responseJson = (JSONObject)response;
        AccountChangePasswordActivity.getProgressBar(activity).setVisibility(View.GONE);

        JSONObject json = this.activity.cipher.decryptResponse(responseJson);
        json.toString();
        if(MyApplication.isDebugBuild()) {
        }

        try {
            // If ReturnResult is anything other than "Y", no dialog appears and only the final
            // resets run. A missing key throws JSONException, which the catch below reports as a
            // failure.
            if ((json.getString("ReturnResult")).equals("Y")) {
                String s = json.getJSONObject("Result").getString("UpdateSuccess");
                if (s.equals("UpdateSuccess")) {
                    // The new password is read from the edit text here, before the fields are
                    // reset at the end of this method.
                    this.activity.accountDao.updatePassword(this.activity.appAccountId, this.activity.newPasswordEditText.getText()
                        .toString());
                    AccountChangePasswordActivity.showMessageDialog(this.activity, this.activity.getString(R.string.change_PSW_success), true);
                } else {
                    AccountChangePasswordActivity.showMessageDialog(
                            this.activity,
                            s.equals("InvalidPassword") ? this.activity.getString(R.string.invalid_original_PSW) : this.activity
                                    .getString(R.string.change_PSW_fail),
                            false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            AccountChangePasswordActivity.showMessageDialog(this.activity, this.activity.getString(R.string.change_PSW_fail), false);
        }

        // This runs after the try/catch on every path, so another request can be sent afterwards.
        AccountChangePasswordActivity.setRequestInProgress(this.activity, false);
        AccountChangePasswordActivity.resetPasswordFields(this.activity);
    }

}
