/*
 * Dismisses the calling dialog and then shows a ForgotPasswordSuccessDialog through its
 * fragmentManager in every branch. Only a ReturnResult of exactly Y together with a Result object
 * gives that dialog arguments: ReturnResult, EmailDomain and SendEmailSuccess. Any other
 * ReturnResult, or a missing or mistyped field, produces the same dialog with no arguments.
 */
package app.login2;

import android.os.Bundle;

import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the response of a successful forgot-password request
 */
public class ForgotPasswordResponseListener implements com.android.volley.Response.Listener {
    public final ForgotPasswordDialog dialog;

    @Override
    public void onResponse(Object responseObject) {
        // The cast relies on the request being a JsonObjectRequest; any other response type would
        // throw ClassCastException.
        JSONObject response = (JSONObject) responseObject;
        response.toString();
        MyApplication.isDebugBuild();

        dialog.dismiss();

        try {
            String ReturnResult = response.getString("ReturnResult");

            // The comparison is case-sensitive, so a lowercase y or an empty string takes the else
            // branch.
            if (ReturnResult.equals("Y")) {
                JSONObject result = response.getJSONObject("Result");
                String emailDomain = result.getString("EmailDomain");
                // getInt also accepts a numeric string such as "1"; a non-numeric value throws and
                // ends in the catch branch.
                int sendEmailSuccess = result.getInt("SendEmailSuccess");

                MyApplication.isDebugBuild();

                MyApplication.isDebugBuild();
                String output = "" + sendEmailSuccess;
                MyApplication.isDebugBuild();

                ForgotPasswordSuccessDialog forgotPasswordDialog = new ForgotPasswordSuccessDialog();

                Bundle bundle = new Bundle();
                bundle.putString("ReturnResult", ReturnResult);
                bundle.putString("EmailDomain", emailDomain);
                bundle.putInt("SendEmailSuccess", sendEmailSuccess);
                forgotPasswordDialog.setArguments(bundle);

                forgotPasswordDialog.show(dialog.fragmentManager, null);
            } else {
                ForgotPasswordSuccessDialog forgotPasswordDialog = new ForgotPasswordSuccessDialog();
                forgotPasswordDialog.show(dialog.fragmentManager, null);
            }
        } catch (JSONException e) {
            ForgotPasswordSuccessDialog forgotPasswordDialog = new ForgotPasswordSuccessDialog();
            forgotPasswordDialog.show(dialog.fragmentManager, null);

            e.printStackTrace();
        }
    }

    public ForgotPasswordResponseListener(ForgotPasswordDialog callingDialog) {
        dialog = callingDialog;
    }
}
