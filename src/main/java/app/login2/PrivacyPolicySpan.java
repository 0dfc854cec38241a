/*
 * Clickable text span that opens PrivacyPolicyActivity when tapped. It builds an explicit intent
 * from the login activity's context field and starts it from that activity, so the new screen
 * opens in the same task.
 */
package app.login2;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ralravik.eclassteacher.login.LoginActivity;
import com.ralravik.eclassteacher.settings.PrivacyPolicyActivity;

public class PrivacyPolicySpan extends ClickableSpan {
    public final LoginActivity activity;

    public PrivacyPolicySpan(LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(activity.context, PrivacyPolicyActivity.class);
        activity.startActivity(intent);
    }
}
