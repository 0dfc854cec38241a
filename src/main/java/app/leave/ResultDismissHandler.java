/*
 * Confirm action for the success dialog: it closes the dialog, then triggers back on the activity
 * that holds the submitting fragment.
 */
package app.leave;

import android.content.DialogInterface;

public class ResultDismissHandler implements ApplyResultDialog.ResultDismissListener {
    public final LeaveSubmitResponseListener host;

    public ResultDismissHandler(LeaveSubmitResponseListener host){
        this.host = host;
    }

    public void dismissAndReturn(DialogInterface dialog){
        dialog.dismiss();
        this.host.fragment.getActivity().onBackPressed();
    }
}
