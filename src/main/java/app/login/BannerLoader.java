/*
 * Requests GetSchoolBannerUrl for one account from the school's intranet API. It encrypts the
 * request with the app's stored AES key and decrypts the reply with the same cipher. The
 * constructor fixes account, server and cipher. The caller then replaces the no-op callback and
 * calls loadBanner, which posts the request through the app's request queue. Each reply ends in
 * onBannerLoaded for a parsed result, or in onBannerError for a transport or JSON failure.
 */
package app.login;

import app.crypto.AesJsonCipher;
import app.model.LeaveRecord;
import app.model.School;

import app.util.AppUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the school banner and badge paths for one account and passes both, prefixed with
 * server.intranetUrl, to callback.
 */
public class BannerLoader {

    public interface BannerCallback {
        void onBannerLoaded(String bannerUrl, String badgeUrl);
        void onBannerError();
    }

    public MyApplication app;
    public AesJsonCipher cipher;
    public School server;
    public LeaveRecord account;
    public BannerCallback callback;

    public BannerLoader(LeaveRecord account, School server, MyApplication app) {

        this.app = app;
        // Reads the AES key the app holds, which LoginResponseTask sets with setAesKey after a key
        // exchange.
        String key = app.getAesKey();
        cipher = new AesJsonCipher(key);
        this.account = account;
        this.server = server;
        // The no-op default lets the listeners in loadBanner call callback without a null check.
        // Replace it before loadBanner to receive results.
        this.callback = new BannerCallback() {
            @Override
            public void onBannerLoaded(String bannerUrl, String badgeUrl) { }
            @Override
            public void onBannerError() { }
        };
    }

    public void loadBanner() {

        // make a request
        int type = 1; // POST
        // account.status serves as the account id for the session lookup, as it does for accountId
        // in LoginController.
        String sessionId = MyApplication.getSessionId(account.status, app);

        JSONObject requestJson = new JSONObject();
        try {
            JSONObject inner = new JSONObject();
            inner.put("AppType", "T");
            JSONObject eClassRequest = new JSONObject();
            eClassRequest.put("Request", inner);
            eClassRequest.put("SessionID", sessionId);
            eClassRequest.put("RequestMethod", "GetSchoolBannerUrl");
            eClassRequest.put("APIKey", MyApplication.apiKey);
            JSONObject j = new JSONObject();
            j.put("eClassRequest", eClassRequest);

            // The whole envelope {eClassRequest:{Request:{AppType:"T"}, SessionID, RequestMethod,
            // APIKey}} is encrypted as one string. If building it throws, the empty requestJson
            // created above is sent instead.
            requestJson = cipher.encryptRequest(j.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = server.intranetUrl + "eclassappapi/index.php";
        JsonObjectRequest request = new JsonObjectRequest(type, url, requestJson,
                new Response.Listener() {

            @Override
            public void onResponse(Object response)
            {
                try {
                    JSONObject responseJson = (JSONObject)response;
                    // A missing Result, BadgePath or BannerPath throws JSONException, which lands
                    // in the catch below and yields onBannerError instead.
                    JSONObject decryptedResponse = cipher.decryptResponse(responseJson);
                    JSONObject result = decryptedResponse.getJSONObject("Result");
                    String badge = result.getString("BadgePath");
                    // Paths come back relative and may contain '' pairs, which are stripped before
                    // prefixing: intranetUrl R plus "''a.png" gives R + "a.png".
                    badge = server.intranetUrl + badge.replace("''", "");
                    String banner = result.getString("BannerPath");
                    banner = server.intranetUrl + banner.replace("''", "");

                    MyApplication.isDebugBuild();
                    MyApplication.isDebugBuild();

                    // Banner comes first and badge second, matching the parameter order of
                    // onBannerLoaded.
                    callback.onBannerLoaded(banner, badge);

                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onBannerError();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onBannerError();
            }
        });

        // 60 s timeout with one retry. A backoff multiplier of 1.0 gives the retry 60000 + 60000 ×
        // 1.0 = 120000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));

        AppUtils.addToRequestQueue(app, request);
    }

}
