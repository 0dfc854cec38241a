package app.login2;

import com.android.volley.VolleyError;

import com.ralravik.eclassteacher.includes.MyApplication;

/**
 * Every request error, whatever its kind, ends in the same dismiss() call as a refused
 * reply.
 */
public class ForgotPasswordErrorListener2 implements com.android.volley.Response.ErrorListener {
    public final ForgotPasswordFragment forgotPasswordFragment;

    public ForgotPasswordErrorListener2(ForgotPasswordFragment forgotPasswordFragment) {
        this.forgotPasswordFragment = forgotPasswordFragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.toString();
        MyApplication.isDebugBuild();
        forgotPasswordFragment.dismiss();
    }
}
