/*
 * Handles the API-version reply by choosing which key MyApplication.apiKey holds, then continues
 * the login with controller.sendPublicKey. It runs for every reply Volley delivers, so the key
 * exchange starts even when the reply cannot be read.
 */
package app.login;

import com.android.volley.Response;

import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiVersionListener implements Response.Listener {

    public final LoginController controller;

    public ApiVersionListener(LoginController controller) {
        this.controller = controller;
    }

    @Override
    public void onResponse(Object response) {

        JSONObject responseJson = (JSONObject)response;

        ("checkAPIVersion, onResponse")
                .concat(responseJson.toString());
        MyApplication.isDebugBuild();


        String apiKey = "YOUR_API_KEY";
        try {
            String returnResult = responseJson.getString("ReturnResult");
            if (returnResult.equals("Y")) {
                JSONObject result = responseJson.getJSONObject("Result");
                // The V2 key is chosen only for ReturnResult "Y" with Result.Result equal to 2. A
                // missing field, any other number, or a JSONException keeps the default key.
                if (!result.has("Result") || result.getInt("Result") != 2) {
                    apiKey = "YOUR_API_KEY";
                }
                else {
                    apiKey = "YOUR_API_KEY_V2";
                }
            } else {
                apiKey = "YOUR_API_KEY";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyApplication.apiKey = apiKey;
        controller.sendPublicKey();
    }
}
