/*
 * Clickable text span that opens TermsOfUseActivity when tapped. The explicit intent is built from
 * the login activity's context field and started from that activity.
 */
package app.login2;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.ralravik.eclassteacher.login.LoginActivity;
import com.ralravik.eclassteacher.settings.TermsOfUseActivity;

public class TermsOfUseSpan extends ClickableSpan {
    public final LoginActivity activity;

    public TermsOfUseSpan(LoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        Intent intent = new Intent(activity.context, TermsOfUseActivity.class);
        activity.startActivity(intent);
    }
}
