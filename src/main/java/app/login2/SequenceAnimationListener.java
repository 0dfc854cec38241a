/*
 * Chains the login screen's intro animations. When the watched animation starts, splashBackground
 * fades to transparent over 1500 ms; when it ends, the login views are shown and nextAnimation is
 * attached to the logo.
 */
package app.login2;

import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.ralravik.eclassteacher.login.LoginActivity;

public class SequenceAnimationListener implements Animation.AnimationListener {
    public final AnimationSet nextAnimation;
    public final LoginActivity activity;

    public SequenceAnimationListener(LoginActivity activity, AnimationSet nextAnimation) {
        this.activity = activity;
        this.nextAnimation = nextAnimation;
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationStart(Animation animation) {
        activity.splashBackground.animate().alpha(0f).setDuration(1500);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.showLoginViews();
        activity.logo.clearAnimation();
        // Unlike startAnimation, setAnimation does not invalidate the view, so the set begins when
        // the logo is next drawn.
        activity.logo.setAnimation(nextAnimation);
        // When a previous record exists, focus moves from the school field to the password field.
        if (activity.lastRecord != null) {
            activity.schoolInput.clearFocus();
            activity.passwordInput.requestFocus();
        }
    }
}
