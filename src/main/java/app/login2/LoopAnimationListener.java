package app.login2;

import android.view.animation.Animation;

import com.ralravik.eclassteacher.login.LoginActivity;

/**
 * Starts logoBounce when the slide ends. Clearing first removes the finished animation from
 * splashBackground.
 */
public class LoopAnimationListener implements Animation.AnimationListener {
    public final LoginActivity activity;

    public LoopAnimationListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }

    @Override
    public void onAnimationStart(Animation animation) { }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Restart the animation to keep it looping
        activity.splashBackground.clearAnimation();
        activity.splashBackground.startAnimation(activity.logoBounce);
    }
}
