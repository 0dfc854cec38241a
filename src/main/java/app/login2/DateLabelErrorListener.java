/*
 * Handles a failed Volley request on the login screen by writing the device's current date into
 * the last-update label in the form ( yyyy-MM-dd ).
 */
package app.login2;

import com.android.volley.VolleyError;

import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.login.LoginActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateLabelErrorListener implements com.android.volley.Response.ErrorListener {
    public final LoginActivity activity;

    public DateLabelErrorListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        MyApplication.isDebugBuild();

        // Fall back to today's date on error
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date currentDate = new Date();
        // The error is never read, so every kind of failure produces the same label.
        activity.lastUpdateText.setText("( " + dateFormat.format(currentDate) + " )");
    }
}
