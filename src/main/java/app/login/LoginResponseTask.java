/*
 * Turns the server's reply to the public-key request into the session key off the main thread.
 * Then, on the main thread, it either continues the login or reports failure. The RSA-decrypted
 * key becomes loginToken and the app's AES key before requestLogin runs.
 */
package app.login;

import android.os.AsyncTask;

import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginResponseTask extends AsyncTask<Void, Void, Void> {

    public final LoginController controller;
    public final JSONObject response;
    public boolean retryable = true;

    public LoginResponseTask(LoginController controller, JSONObject response) {
        this.controller = controller;
        this.response = response;
    }

    @Override
    public Void doInBackground(Void... params) {

        MyApplication.isDebugBuild();

        String encryptedKey;
        try {
            encryptedKey = controller.responseParser.parseEncryptedKey(response);
            controller.loginToken = controller.keyHolder.decrypt(encryptedKey);
        } catch (JSONException e) {

            // A missing key counts as retryable, reason 3, unless the reply says the teacher app
            // is disabled, which gives reason 4.
            retryable = controller.isApiEnabled(response);

            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(Void result) {

        if (LoginController.getLoginToken(controller) != null) {

            controller.app.setAesKey(LoginController.getLoginToken(controller));
            controller.requestLogin();

        } else {

            int failReason =
                    retryable
                    ? 3
                    : 4;
            controller.reportFailure(controller.accountId, failReason);
        }
    }
}
