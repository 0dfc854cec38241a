/*
 * Schedules another FCM token registration after a Volley error. Below a retryCount of 5, a new
 * thread waits 2 seconds and calls FileUtils.registerFcmToken with the stored context, school
 * record and code and a count one higher. At 5 or more, the error is dropped.
 */
package app.push.register;

import android.content.Context;

import app.model.LeaveRecord;

import app.util.FileUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public final class ErrorRetryListener implements Response.ErrorListener {
    public final int retryCount;
    public final Context context;
    public final LeaveRecord schoolInfo;
    public final String code;

    @Override
    public void onErrorResponse(VolleyError error) {
        if (this.retryCount < 5) {
            // Wait two seconds, then register again with the next attempt number
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sleeping on a separate thread keeps the 2-second wait off the thread
                        // that delivers Volley callbacks, which is the main thread by default.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // An interrupt cuts the wait short, but registration is still attempted.
                        e.printStackTrace();
                    }
                    FileUtils.registerFcmToken(ErrorRetryListener.this.context, ErrorRetryListener.this.schoolInfo, ErrorRetryListener.this.code, ErrorRetryListener.this.retryCount + 1);
                }
            }).start();
        }
    }

    public ErrorRetryListener(int retryCount, Context context, LeaveRecord schoolInfo, String code) {
        this.retryCount = retryCount;
        this.context = context;
        this.schoolInfo = schoolInfo;
        this.code = code;
    }
}
