package app.ui.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public abstract class OrientationFragment extends Fragment {

    @Override
    public void c0 () {
        F = true;
        // Portrait is requested here; l0 and b both reset to unspecified, so the lock lasts only
        // until one of them runs.
        k().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void l0 () {
        F = true;
        k().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        k().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

}
