/*
 * Handles a failed change-password request from Volley. It shows the failure message, hides the
 * activity's progress bar, clears its in-progress flag and empties the password fields so the user
 * can try again.
 */
package account;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.account.AccountChangePasswordActivity;

public class ChangePasswordErrorListener implements Response.ErrorListener {
    public final AccountChangePasswordActivity activity;

    public ChangePasswordErrorListener(AccountChangePasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        AccountChangePasswordActivity.showMessageDialog(this.activity, this.activity.getString(R.string.change_PSW_fail), false);
        this.activity.progrss_Bar.setVisibility(View.GONE);
        this.activity.requestInProgress = false;
        this.activity.clearPasswordFields();
    }

}
