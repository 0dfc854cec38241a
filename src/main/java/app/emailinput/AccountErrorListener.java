/*
 * Error callback for a Volley request tied to a HomeFragment; it prints the failure's stack trace
 * and does not pass the error to the fragment.
 */
package app.emailinput;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.ralravik.eclassteacher.includes.MyApplication;

public class AccountErrorListener implements Response.ErrorListener {

    public AccountErrorListener(HomeFragment account) {
    }

    @Override
    public void onErrorResponse(VolleyError networkError) {
        networkError.printStackTrace();
        networkError.toString();
        MyApplication.isDebugBuild();
    }
}
