/*
 * Handles the forgot-password JSON reply for ForgotPasswordFragment. When ReturnResult is "Y", it
 * swaps the form panel for the result panel and picks the alert text and icon from the
 * SendEmailSuccess code. In every other case the fragment is dismissed.
 */
package app.login2;

import android.view.View;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the forgot-password reply. Any reply whose ReturnResult is not "Y", or one missing an
 * expected key, ends in dismiss().
 */
public class ForgotPasswordResponseListener2 implements com.android.volley.Response.Listener {
    public final ForgotPasswordFragment forgotPasswordFragment;

    public ForgotPasswordResponseListener2(ForgotPasswordFragment forgotPasswordFragment) {
        this.forgotPasswordFragment = forgotPasswordFragment;
    }

    @Override
    public void onResponse(Object response) {
        // The cast relies on the request being a JsonObjectRequest, which delivers a JSONObject.
        JSONObject result = (JSONObject) response;
        result.toString();
        MyApplication.isDebugBuild();
        try {
            // getString throws JSONException when the key is absent. The catch below turns that
            // into dismiss().
            if (result.getString("ReturnResult").equals("Y")) {
                // The panels are switched before "Result" is read. If "Result" or its keys are
                // missing, the catch still dismisses.
                forgotPasswordFragment.dialogLayout.setVisibility(View.INVISIBLE);
                forgotPasswordFragment.alertDialogLayout.setVisibility(View.VISIBLE);
                JSONObject data = result.getJSONObject("Result");
                data.getString("EmailDomain");
                int sendResult = data.getInt("SendEmailSuccess");
                MyApplication.isDebugBuild();
                MyApplication.isDebugBuild();
                String sendResultText = "" + sendResult;
                MyApplication.isDebugBuild();
                String alertContent;
                // Codes 0, 1 and 3 each have their own text. Any other code, including 2, uses the
                // _2 text. Only code 1 also changes the icon and the title.
                if (sendResult == 0) {
                    alertContent = forgotPasswordFragment.getString(R.string.alertForgotPasswordSuccess_0);
                } else if (sendResult == 1) {
                    alertContent = forgotPasswordFragment.getString(R.string.alertForgotPasswordSuccess_1);
                    forgotPasswordFragment.alertTitleIcon.setImageDrawable(forgotPasswordFragment.app.getResources().getDrawable(R.drawable.icon_mail));
                    forgotPasswordFragment.alertTitle.setText((int) R.string.alertForgotPasswordTitleSuccess);
                } else if (sendResult == 3) {
                    alertContent = forgotPasswordFragment.getString(R.string.alertForgotPasswordSuccess_3);
                } else {
                    alertContent = forgotPasswordFragment.getString(R.string.alertForgotPasswordSuccess_2);
                }
                forgotPasswordFragment.alertContent.setText(alertContent);
            } else {
                MyApplication.isDebugBuild();
                forgotPasswordFragment.dismiss();
            }
        } catch (JSONException e) {
            forgotPasswordFragment.dismiss();
            e.printStackTrace();
        }
    }
}
