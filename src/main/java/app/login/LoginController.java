/*
 * Drives a teacher-app login against a school's intranet API as a chain of POSTs to
 * eclassappapi/index.php. checkApiVersion lets ApiVersionListener pick the API key, and
 * ApiVersionListener then calls sendPublicKey. LoginResponseTask turns that reply into loginToken
 * and calls requestLogin, whose reply goes to LoginTask. A transport error at any step ends the
 * chain in reportFailure, which records the reason for old-login accounts and notifies listener.
 * The static deleteAccount runs apart from this chain: it asks the server to remove an account and
 * clears local data on success.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.api.request.EClassRequestBuilder;
import app.api.request.ResponseParser;
import app.crypto.AesJsonCipher;
import app.crypto.RsaCipher;
import app.database.AccountDao;
import app.database.PushMessageDao;
import app.database.SchoolFlagDao;
import app.database.CustFlagStore;
import app.database.TeacherDao;
import app.model.LeaveRecord;
import app.model.School;

import app.util.AppUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginController {

    public LeaveRecord account;
    public School userSession;
    public RsaCipher keyHolder;
    /**
     * Null until LoginResponseTask decrypts the server's reply. A non-null value is what lets the
     * chain continue to requestLogin.
     */
    public String loginToken;
    public MyApplication app;
    public EClassRequestBuilder requestFactory;
    public ResponseParser responseParser;
    /**
     * Created without a key. requestLogin keys it with loginToken before encrypting, so it is
     * usable only after the key exchange.
     */
    public AesJsonCipher cipher = new AesJsonCipher();
    public AccountDao accountStore;
    public CustFlagStore settingsStore;
    public SchoolFlagDao prefsStore;
    public TeacherDao pushStore;
    public LoginType loginType;
    public int retryCount;
    /**
     * Passed to reportFailure by every failure path. It is set in the constructor and can be
     * replaced through setAccountId.
     */
    public int accountId;
    /**
     * The no-op default means reportFailure and reportStatus need no null check. Callers replace
     * it to receive results.
     */
    public LoginCallback listener;
    // LoginTask reaches the controller as owner.controller and its context as
    // owner.controller.context.
    public final LoginController controller = this;
    public final Context context;

    public LoginController(LeaveRecord account, School userSession, RsaCipher keyHolder,
                    MyApplication app, LoginType loginType) {

        this.app = app;
        this.context = app;
        requestFactory = new EClassRequestBuilder();
        responseParser = new ResponseParser();
        accountStore = new AccountDao(app);
        settingsStore = new CustFlagStore(app);
        prefsStore = new SchoolFlagDao(app);
        pushStore = new TeacherDao(app);
        this.keyHolder = keyHolder;
        this.account = account;
        this.userSession = userSession;
        this.loginType = loginType;
        // Example: an old-login account with status 7 gives accountId 7, while a new login or a
        // null account gives -1.
        if (this.account != null && this.loginType == LoginType.LOGINTYPE_OLDLOGIN) {
            accountId = this.account.status;
        } else {
            accountId = -1;
        }

        listener = new LoginCallback() {
            @Override
            public void onFailure(int accountId, int failReason) { }
            @Override
            public void onStatus(int accountId, int statusCode, int actionCode) { }
        };
    }

    /**
     * Sends the device's RSA public key so the server can return a session key encrypted for it.
     * ApiVersionListener calls this after setting MyApplication.apiKey.
     */
    public final void sendPublicKey() {

        MyApplication.isDebugBuild();

        // Base64.DEFAULT wraps lines and ends the text with a newline, and the server receives the
        // key in that form.
        String publicKey = Base64.encodeToString(keyHolder.publicKey.getEncoded(), Base64.DEFAULT);

        JSONObject requestJson = null;
        try {
            // If building the body throws, requestJson stays null and the POST goes out with no
            // body.
            requestJson = requestFactory.publicKeyRequest(publicKey);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = userSession.intranetUrl + "eclassappapi/index.php";

        int method = 1; // POST

        JsonObjectRequest request = new JsonObjectRequest(method, url, requestJson,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {

                        JSONObject responseJson = (JSONObject)response;

                        MyApplication.isDebugBuild();
                        // The key is decrypted off the main thread in LoginResponseTask, which
                        // either continues the chain or reports failure.
                        new LoginResponseTask(LoginController.this, responseJson)
                                .execute();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        reportFailure(accountId, 3);

                    }
                });
        // 20 s timeout with one retry. A multiplier of 1.0 gives the retry 20000 + 20000 × 1.0 =
        // 40000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));

        AppUtils.addToRequestQueue(app, request);

    }

    /**
     * Sends the login request for account, encrypted with loginToken as the AES key.
     * LoginResponseTask calls this only once the token is non-null.
     */
    public final void requestLogin() {

        MyApplication.isDebugBuild();

        JSONObject requestJson = null;
        try {
            JSONObject loginJson = requestFactory.loginRequest(account);
            // This keys the shared cipher that getCipher hands out, so it stays keyed with this
            // token after the call.
            cipher.setKey(loginToken);
            requestJson = cipher.encryptRequest(loginJson.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = userSession.intranetUrl + "eclassappapi/index.php";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestJson,
                new Response.Listener() {

                    @Override
                    public void onResponse(Object response) {

                        JSONObject responseJson = (JSONObject)response;

                        MyApplication.isDebugBuild();

                        // LoginTask receives this controller together with the raw, still
                        // encrypted reply.
                        new LoginTask(LoginController.this, responseJson).execute();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        reportFailure(accountId, 3);
                    }
                });

        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));

        AppUtils.addToRequestQueue(app, request);
    }

    /**
     * First step of a login: asks which API key version the server uses. The reply goes to
     * ApiVersionListener, which sets the key and calls sendPublicKey, and a transport error goes
     * to ApiErrorListener, which reports reason 3.
     */
    public void checkApiVersion() {

        // An empty intranetUrl leaves no URL to call, so this fails with 4 without sending a request.
        if (userSession.intranetUrl.equals("")) {

            reportFailure(accountId, 4);

        } else {

            // make a request
            int type = 1; // POST
            JSONObject requestJson = null;
            try {
                requestJson = requestFactory.apiKeyVersionRequest();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            String url = userSession.intranetUrl + "eclassappapi/index.php";

            JsonObjectRequest request = new JsonObjectRequest(type, url, requestJson,
                    new ApiVersionListener(LoginController.this),
                    new ApiErrorListener(LoginController.this));

            request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));

            AppUtils.addToRequestQueue(app, request);
        }
    }



    /**
     * Fail reasons used in this package: 3 for transport errors and retryable parse failures, and
     * 4 for an empty intranetUrl or a disabled app. The reason is stored only for old-login
     * accounts, but the listener is always told.
     */
    public final void reportFailure(int accountId, int failReason) {

        if (loginType == LoginType.LOGINTYPE_OLDLOGIN) {
            accountStore.updateAccountStatus(account, failReason);
        }

        String msg = "login fail, appAccountID: " + accountId;
        MyApplication.isDebugBuild();
        // Every caller in this package passes the accountId field as the first argument.
        listener.onFailure(accountId, failReason);
    }

    /**
     * Only forwards the three values to listener; nothing is stored.
     */
    public final void reportStatus(int loginStatus, int requestCode, int resultCode) {

        MyApplication.isDebugBuild();
        listener.onStatus(loginStatus, requestCode, resultCode);
    }

    /**
     * Returns false only when ReturnResult is "Y" and Result.eClassTeacherAppEnabled is 0. Any
     * other ReturnResult, or a missing field that throws JSONException, leaves the default true.
     * Example: {ReturnResult:"Y", Result:{eClassTeacherAppEnabled:0}} gives false, and
     * {ReturnResult:"N"} gives true.
     */
    public final boolean isApiEnabled(JSONObject responseJson) {

        boolean apiEnabled = true;

        try {
            String returnResult = responseJson.getString("ReturnResult");
            if (returnResult.equals("Y")) {
                JSONObject result = responseJson.getJSONObject("Result");
                int eClassTeacherAppEnabled = result.getInt("eClassTeacherAppEnabled");
                apiEnabled = eClassTeacherAppEnabled != 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return apiEnabled;
    }

    /**
     * Asks the server to delete account for this device, encrypting with the app's stored AES key
     * instead of a controller's cipher, so no login chain is needed. Local data is cleared only
     * after the server confirms.
     */
    public static void deleteAccount(final LeaveRecord account, final MyApplication app) throws JSONException {

        AccountDao accountStore = new AccountDao(app);

        // make a request
        String key = app.getAesKey();
        AesJsonCipher cipher = new AesJsonCipher(key);

        PushMessageDao pushMessageStore = new PushMessageDao(app);

        // account.endDate serves as the school code for this lookup and as part of the preference
        // keys below.
        School server = accountStore.getSchoolByCode(account.endDate);
        String url = server.intranetUrl + "eclassappapi/index.php";

        String sessionId = MyApplication.getSessionId(account.status, app);

        String registrationKeyPrefix = "registration_id";
        String registrationKeySuffix = account.reference;
        // Example: reference "t01" and endDate "S1" give the key "registration_idt01S1".
        String registrationKey = registrationKeyPrefix + registrationKeySuffix + account.endDate;

        SharedPreferences sp = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        String registrationId = sp.getString(registrationKey, "");
        String geTuiCid = sp.getString("geTuiClientId", "");

        String UserLogin = account.reference;
        String LoginStatus = "";
        // days 6 sends "out"; days 5, and any value other than 6, sends an empty string.
        if (account.days == 5) {
            LoginStatus = "";
        } else if (account.days == 6) {
            LoginStatus = "out";
        }

        JSONObject inner = new JSONObject();
        JSONObject mainObj = new JSONObject();
        JSONObject eClassRequest = new JSONObject();

        inner.put("UserLogin", UserLogin);
        inner.put("DeviceID", registrationId);
        inner.put("GeTuiClientID", geTuiCid);
        inner.put("LoginStatus", LoginStatus);
        inner.put("SessionID", sessionId);
        eClassRequest.put("Request", inner);
        eClassRequest.put("SessionID", sessionId);
        eClassRequest.put("RequestMethod", "DeleteAccountForApp");
        eClassRequest.put("APIKey", MyApplication.apiKey);
        mainObj.put("eClassRequest", eClassRequest);

        mainObj.toString();
        MyApplication.isDebugBuild();

        mainObj = cipher.encryptRequest(mainObj.toString());

        // With no method argument, Volley uses POST when the body is non-null and GET otherwise.
        JsonObjectRequest request = new JsonObjectRequest(url, mainObj,
                new Response.Listener() {

            @Override
            public void onResponse(Object response) {

                JSONObject responseJson = (JSONObject)response;
                // Decrypted with the same cipher instance that encrypted the request.
                responseJson = cipher.decryptResponse(responseJson);

                responseJson.toString();
                MyApplication.isDebugBuild();

                // Stays null if Result or DeleteSuccess is missing, so the check below fails and
                // nothing local is removed.
                String deleteString = null;
                try {
                    deleteString = responseJson
                            .getJSONObject("Result")
                            .getString("DeleteSuccess");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Local cleanup needs both the server's "1" and days 5. With days 6 the server
                // call is still made, but local data is kept.
                if ("1".equals(deleteString) && account.days == 5) {

                    MyApplication.isDebugBuild();

                    // reset the push registration and delete the account
                    pushMessageStore.updateRegistrationStatus(account.status,
                            account.endDate, 0);
                    ArrayList<LeaveRecord> accounts = new ArrayList<LeaveRecord>();
                    accounts.add(account);
                    accountStore.deleteAccounts(accounts);

                    String pushMessageRetrieveTime = "PushMessageLatestRetrieveTime";
                    String accountInfo = account.reference + account.endDate;

                    try {
                        // Base64.DEFAULT appends a newline, which becomes part of the preference
                        // key removed below.
                        accountInfo = Base64.encodeToString(accountInfo.getBytes("UTF-8"), Base64.DEFAULT);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    pushMessageRetrieveTime += accountInfo;
                    SharedPreferences pushInterval = app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
                    // commit writes the removal synchronously, unlike apply.
                    pushInterval.edit().remove(pushMessageRetrieveTime).commit();
                }
            }
        },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) { }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));

        AppUtils.addToRequestQueue(app, request);

    }

    public interface LoginCallback {
        void onFailure(int appAccountID, int failReason);
        void onStatus(int loginStatus, int requestCode, int resultCode);
    }

    /**
     * Static accessors expose controller state to other classes in the package. Each setter
     * returns the value it just stored, so setAccountId(c, 5) returns 5.
     */
    public static int getAccountId(LoginController instance) {

        return instance.accountId;
    }

    public static int setAccountId(LoginController instance, int accountId) {

        instance.accountId = accountId;
        return instance.accountId;
    }

    public static int setRetryCount(LoginController instance, int retryCount) {

        instance.retryCount = retryCount;
        return instance.retryCount;
    }

    public static LeaveRecord getAccount(LoginController instance) {

        return instance.account;
    }

    public static LoginType getLoginType(LoginController instance) {

        return instance.loginType;
    }

    public static AccountDao getAccountStore(LoginController instance) {

        return instance.accountStore;
    }

    public static School getUserSession(LoginController instance) {

        return instance.userSession;
    }

    public static int getRetryCount(LoginController instance) {

        return instance.retryCount;
    }

    public static TeacherDao getPushStore(LoginController instance) {

        return instance.pushStore;
    }

    public static CustFlagStore getSettingsStore(LoginController instance) {

        return instance.settingsStore;
    }

    public static SchoolFlagDao getPrefsStore(LoginController instance) {

        return instance.prefsStore;
    }

    public static String getLoginToken(LoginController instance) {

        return instance.loginToken;
    }

    public static MyApplication getApp(LoginController instance) {

        return instance.app;
    }

    public static AesJsonCipher getCipher(LoginController instance) {

        return instance.cipher;
    }

}
