/*
 * Error callback for the email-update request; it keeps no reference to the dialog and reports
 * nothing to the user, so the stored teacher record stays unchanged.
 */
package app.emailinput;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ralravik.eclassteacher.includes.MyApplication;

public class EmailSubmitErrorListener implements Response.ErrorListener {

    public EmailSubmitErrorListener(EmailInputDialog emailInputDialog) {
    }

    @Override
    public void onErrorResponse(VolleyError networkError) {
        networkError.toString();
        MyApplication.isDebugBuild();
    }
}
