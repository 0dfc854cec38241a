/*
 * A dialog button handler for the change-password screen. It finishes that activity only when it
 * was built with finishOnClick true, and otherwise does nothing.
 */
package account;

import android.content.DialogInterface;

import com.ralravik.eclassteacher.account.AccountChangePasswordActivity;

public class FinishActivityClickListener implements DialogInterface.OnClickListener {
    public final AccountChangePasswordActivity activity;
    public final boolean finishOnClick;

    public FinishActivityClickListener(AccountChangePasswordActivity activity, boolean finishOnClick) {
        this.activity = activity;
        this.finishOnClick = finishOnClick;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (finishOnClick)
            activity.finish();
    }

}
