package app.login2;

import c.a.b.t;

import com.ralravik.eclassteacher.includes.MyApplication;

/**
 * Every request error, whatever its kind, ends in the same a(false, false) call as a refused
 * reply.
 */
public class ForgotPasswordErrorListener2 implements c.a.b.p.a_2 {
    public final ForgotPasswordFragment forgotPasswordFragment;

    public ForgotPasswordErrorListener2(ForgotPasswordFragment forgotPasswordFragment) {
        this.forgotPasswordFragment = forgotPasswordFragment;
    }

    @Override
    public void a(t error) {
        error.toString();
        MyApplication.isDebugBuild();
        forgotPasswordFragment.a(false, false);
    }
}
