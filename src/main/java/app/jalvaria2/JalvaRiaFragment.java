package app.jalvaria2;

import app.webview.FlagWebFragment;

import com.ralravik.eClassTeacherTW.R;

/**
 * The eHW (jalvaria) drawer screen: the "eHWUrl" flag URL.
 */
public class JalvaRiaFragment extends FlagWebFragment {
    public JalvaRiaFragment() {
        // The first commit names no flag for this screen: the name is chosen here (README, stand-in)
        super("eHWUrl", R.string.jalvaria, 8);
    }
}
