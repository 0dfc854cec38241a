package app.push.register;

import android.content.Context;

import app.model.LeaveRecord;
import app.util.FileUtils;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.InstanceIdResult;
import com.google.android.gms.tasks.OnCompleteListener;

import com.google.firebase.iid.FirebaseInstanceId;

/**
 * Chains itself onto getInstanceId() tasks and counts attempts in retryCount. Each retry builds a new listener
 * instead of changing this one.
 */
public final class TokenRetryListener implements OnCompleteListener<InstanceIdResult> {
    public final int retryCount;
    public final Context context;
    public final LeaveRecord schoolInfo;

    // Retries fetching the instance id up to five times, then registers the token
    @Override
    public void onComplete(Task<InstanceIdResult> completedTask) {
        // Stops once isSuccessful() is true, and the token then goes on with attempt number 0, or when
        // five retries have failed too.
        if (completedTask.isSuccessful()) {
            String registrationToken = completedTask.getResult().getToken();

            FileUtils.registerFcmToken(this.context, this.schoolInfo, registrationToken, 0);
        } else if (this.retryCount < 5) {
            FirebaseInstanceId.getInstance()
                    .getInstanceId()
                    .addOnCompleteListener(new TokenRetryListener(this.retryCount + 1, this.context, this.schoolInfo));
        }
    }

    public TokenRetryListener(int retryCount, Context context, LeaveRecord schoolInfo) {
        this.retryCount = retryCount;
        this.context = context;
        this.schoolInfo = schoolInfo;
    }
}
