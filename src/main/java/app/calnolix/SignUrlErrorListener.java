package app.calnolix;

import c.a.b.p;
import c.a.b.t;

import com.ralravik.eclassteacher.includes.MyApplication;

/**
 * Notice Error Listener
 */
public class SignUrlErrorListener implements p.a_2 {
    public SignUrlErrorListener(LanteRoWebFragment lanteroWebFragment) {
    }

    @Override
    public void a(t error) {
        String msg = "onErrorResponse: " + error.toString();
        MyApplication.isDebugBuild();
    }
}
