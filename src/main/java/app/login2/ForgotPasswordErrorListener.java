package app.login2;

import c.a.b.t;

import com.ralravik.eclassteacher.includes.MyApplication;

/**
 * Handles the error of a failed forgot-password request
 */
public class ForgotPasswordErrorListener implements c.a.b.p.a_2 {
    public final ForgotPasswordDialog dialog;

    @Override
    public void a(t error) {
        error.toString();
        MyApplication.isDebugBuild();

        // Any request error closes the form and shows the result dialog with no arguments, the
        // same as a non-"Y" response.
        dialog.a(false, false);

        ForgotPasswordSuccessDialog forgotPasswordDialog = new ForgotPasswordSuccessDialog();
        forgotPasswordDialog.a(dialog.fragmentManager, null);
    }

    public ForgotPasswordErrorListener(ForgotPasswordDialog callingDialog) {
        dialog = callingDialog;
    }
}
