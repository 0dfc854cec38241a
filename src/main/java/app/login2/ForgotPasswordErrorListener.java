/*
 * On any Volley error, dismisses the calling dialog and shows a ForgotPasswordSuccessDialog with
 * no arguments through the caller's fragmentManager. The error's details are not passed on to the
 * user.
 */
package app.login2;

import com.android.volley.VolleyError;

import com.ralravik.eclassteacher.includes.MyApplication;

/**
 * Handles the error of a failed forgot-password request
 */
public class ForgotPasswordErrorListener implements com.android.volley.Response.ErrorListener {
    public final ForgotPasswordDialog dialog;

    @Override
    public void onErrorResponse(VolleyError error) {
        error.toString();
        MyApplication.isDebugBuild();

        dialog.dismiss();

        ForgotPasswordSuccessDialog forgotPasswordDialog = new ForgotPasswordSuccessDialog();
        forgotPasswordDialog.show(dialog.fragmentManager, null);
    }

    public ForgotPasswordErrorListener(ForgotPasswordDialog callingDialog) {
        dialog = callingDialog;
    }
}
