package app.login;

import c.a.b.p;
import c.a.b.t;

import com.ralravik.eclassteacher.includes.MyApplication;

public class ApiErrorListener implements p.a_2 {

    public final LoginController controller;

    public ApiErrorListener(LoginController controller) {
        this.controller = controller;
    }

    /**
     * A transport error on the version check ends this login attempt with reason 3.
     */
    @Override
    public void a(t error) {

        controller.reportFailure(controller.accountId, 3);

        MyApplication.isDebugBuild();
    }
}
