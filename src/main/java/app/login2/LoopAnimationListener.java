package app.login2;

import android.view.animation.Animation;

import com.ralravik.eclassteacher.login.LoginActivity;

/**
 * Restarts loopAnimation each time it ends. Clearing first removes the finished animation from
 * splashView.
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
        activity.splashView.clearAnimation();
        activity.splashView.startAnimation(activity.loopAnimation);
    }
}
