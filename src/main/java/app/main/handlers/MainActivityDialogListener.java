/*
 * Dialog button handler that ignores which button was pressed and passes its stored activity to
 * MainActivity.logoutAndOpenLogin, leaving the dialog itself untouched.
 */
package app.main.handlers;

import android.content.DialogInterface;

import com.ralravik.eclassteacher.main.MainActivity;

public class MainActivityDialogListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public MainActivityDialogListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.logoutAndOpenLogin(this.activity);
    }
}
