/*
 * Click listener that cancels whichever dialog it is attached to; the activity passed in is not
 * kept.
 */
package app.main.handlers;

import android.content.DialogInterface;

import com.ralravik.eclassteacher.main.MainActivity;

public class DialogCancelListener implements DialogInterface.OnClickListener {

    public DialogCancelListener(MainActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
