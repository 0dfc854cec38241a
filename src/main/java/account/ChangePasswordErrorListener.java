package account;

import android.view.View;

import c.a.b.p;
import c.a.b.t;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.account.AccountChangePasswordActivity;

public class ChangePasswordErrorListener implements p.a_2 {
    public final AccountChangePasswordActivity activity;

    public ChangePasswordErrorListener(AccountChangePasswordActivity activity) {
        this.activity = activity;
    }

    /**
     * Request errors get the same handling as a failed response: failure dialog, hidden progress
     * bar, request flag cleared, fields emptied.
     */
    @Override
    public void a(t error) {
        AccountChangePasswordActivity.showMessageDialog(this.activity, this.activity.getString(R.string.change_PSW_fail), false);
        this.activity.progressBar.setVisibility(View.GONE);
        this.activity.requestInProgress = false;
        this.activity.clearPasswordFields();
    }

}
