/*
 * Turns a failed API-version request into login failure reason 3 for the controller's current
 * accountId through LoginController.reportFailure, which stores and reports it.
 */
package app.login;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ralravik.eclassteacher.includes.MyApplication;

public class ApiErrorListener implements Response.ErrorListener {

    public final LoginController controller;

    public ApiErrorListener(LoginController controller) {
        this.controller = controller;
    }

    @Override
    public void onErrorResponse(VolleyError error) {

        controller.reportFailure(controller.accountId, 3);

        MyApplication.isDebugBuild();
    }
}
