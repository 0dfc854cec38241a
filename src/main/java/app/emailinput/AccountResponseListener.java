/*
 * Forwards a successful Volley JSON response, as received, to the HomeFragment given at
 * construction through its handleHomeResponse method.
 */
package app.emailinput;

import com.android.volley.Response;

import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONObject;

public class AccountResponseListener implements Response.Listener<JSONObject> {
    /**
     * The fragment that receives every response; it must be non-null by the time a response
     * arrives.
     */
    public final HomeFragment account;

    public AccountResponseListener(HomeFragment account) {
        this.account = account;
    }

    @Override
    public void onResponse(JSONObject response) {
        JSONObject decryptedResponse = response;
        decryptedResponse.toString();
        MyApplication.isDebugBuild();
        account.handleHomeResponse(decryptedResponse);
    }
}
