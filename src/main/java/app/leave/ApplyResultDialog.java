/*
 * Shows the outcome of a leave submission as an alert with one confirm button. onCreate copies the
 * result and the document-reminder details from any arguments into fields, and onCreateDialog then
 * picks the title and message from those fields. The confirm button passes the dialog to the
 * dismiss listener when one was attached before showing.
 */
package app.leave;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import app.util.AppUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

public class ApplyResultDialog extends androidx.fragment.app.DialogFragment {
    public interface ResultDismissListener {}

    /**
     * Stays "N" when no arguments were set, which selects the failure title and text below.
     */
    public String returnResult = "N";
    public int updateSuccess = 0;
    /**
     * Not read from the arguments, so it changes only if a caller sets the field; while it is
     * false, a success shows the no-document text.
     */
    public boolean docRequired = false;
    public int submitWithinDay = 0;
    public String submitRemarks;
    public ResultDismissListener dismissListener;

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        Bundle bundle1 = this.getArguments();
        if(bundle1 != null){
            returnResult = bundle1.getString("ReturnResult");
            // Defaults to 0, which is treated as not uploaded and leads to the upload reminder
            // when a document is required.
            updateSuccess = bundle1.getInt("FileUpdateSuccess", 0);
            submitWithinDay = bundle1.getInt("documentSubmitWithinDay");
            this.submitRemarks = bundle1.getString("documentSubmitRemarks");
            MyApplication.getLogTag();
            MyApplication.getLogTag();
        }
        MyApplication.getLogTag();
        MyApplication.getLogTag();
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle){
        String title;
        String content;
        if(returnResult.equals("Y")){
            title = getString(R.string.apply_success);
            if (docRequired) {
                if (updateSuccess != 1) {
                    // Example: with submitWithinDay 3 the message is the reminder front text, then
                    // 3, then the reminder end text.
                    content = getString(R.string.upload_reminder_front)+submitWithinDay+getString(R.string.upload_reminder_end);
                    // Remarks are added on a new line only when present and non-empty.
                    if (submitRemarks != null && !submitRemarks.equals("")) {
                        content = AppUtils.newStringBuilder(content).append("\n").append(submitRemarks).toString();
                    }
                } else {
                    content = getString(R.string.apply_success_content);
                }
            } else {
                content = getString(R.string.apply_success_content_not_require_doc);
            }
        }else{
            title = getString(R.string.apply_fail);
            content = getString(R.string.apply_fail_content);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, int i) {
                // With no listener the button only closes the dialog; an attached listener must be
                // a ResultDismissHandler, because it is cast to one.
                if (dismissListener != null) {
                    ((ResultDismissHandler) dismissListener).dismissAndReturn(dialogInterface);
                }

            }
        });
        return builder.create();
    }
}
