/*
 * Keeps a MainActivity so that closing the drawer can finish a deferred fragment switch; slide,
 * open and state-change events are left empty.
 */
package app.main.handlers;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ralravik.eclassteacher.main.MainActivity;

/**
 * Of these drawer callbacks only onDrawerClosed(View) does anything: it commits MainActivity's pending fragment
 * through commitPendingFragmentStatic.
 */
public class MainDrawerListener implements DrawerLayout.DrawerListener {

    public final MainActivity activity;

    public MainDrawerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerSlide(View view, float value) {
    }

    @Override
    public void onDrawerOpened(View view) {
    }

    @Override
    public void onDrawerClosed(View view) {
        // Because this runs on close, a fragment chosen while the drawer was open is committed
        // only once the drawer has shut.
        MainActivity.commitPendingFragmentStatic(activity);
    }

    @Override
    public void onDrawerStateChanged(int state) {
    }
}
