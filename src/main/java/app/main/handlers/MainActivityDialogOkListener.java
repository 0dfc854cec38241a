/*
 * Behaves like MainActivityDialogListener: any button press, whatever its index, passes the stored
 * activity to MainActivity.logoutAndOpenLogin without touching the dialog.
 */
package app.main.handlers;

import android.content.DialogInterface;

import com.ralravik.eclassteacher.main.MainActivity;

public class MainActivityDialogOkListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public MainActivityDialogOkListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MainActivity.logoutAndOpenLogin(activity);
    }
}
