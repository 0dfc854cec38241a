package app.push.register;

import android.content.Context;

import app.model.LeaveRecord;

import c.e.a.c.k.h_2;
import c.e.b.m.w;
import c.e.b.m.x;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Chains itself onto f() tasks and counts attempts in retryCount. Each retry builds a new listener
 * instead of changing this one.
 */
public final class TokenRetryListener implements c.e.a.c.k.c_2<w> {
    public final int retryCount;
    public final Context context;
    public final LeaveRecord schoolInfo;

    // Retries fetching the instance id up to five times, then registers the token
    @Override
    public void a(h_2<w> completedTask) {
        // Stops once d() is true or five retries are reached. The token then goes on with attempt
        // number 0.
        if (completedTask.d() || this.retryCount >= 5) {
            String registrationToken = ((x) completedTask.b()).b;

            b.u.w.a(this.context, this.schoolInfo, registrationToken, 0);
        } else {
            FirebaseInstanceId.p()
                    .f()
                    .a(new TokenRetryListener(this.retryCount + 1, this.context, this.schoolInfo));
        }
    }

    public TokenRetryListener(int retryCount, Context context, LeaveRecord schoolInfo) {
        this.retryCount = retryCount;
        this.context = context;
        this.schoolInfo = schoolInfo;
    }
}
