/*
 * Logs a failed sign-URL request with its VolleyError. The fragment passed in is not kept, so
 * signUrl stays null and no page is loaded.
 */
package app.calnolix;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ralravik.eclassteacher.includes.MyApplication;

/**
 * Notice Error Listener
 */
public class SignUrlErrorListener implements Response.ErrorListener {
    public SignUrlErrorListener(LanteRoWebFragment lanteroWebFragment) {
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        String msg = "onErrorResponse: " + error.toString();
        Log.e("SignUrlErrorListener", msg, error);
        MyApplication.isDebugBuild();
    }
}
