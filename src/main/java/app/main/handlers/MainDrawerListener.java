package app.main.handlers;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ralravik.eclassteacher.main.MainActivity;

/**
 * Of these drawer callbacks only b(View) does anything: it commits MainActivity's pending fragment
 * through commitPendingFragmentStatic.
 */
public class MainDrawerListener implements DrawerLayout.d_2 {

    public final MainActivity activity;

    public MainDrawerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(View view, float value) {
    }

    @Override
    public void a(View view) {
    }

    @Override
    public void b(View view) {
        MainActivity.commitPendingFragmentStatic(activity);
    }

    @Override
    public void a(int state) {
    }
}
