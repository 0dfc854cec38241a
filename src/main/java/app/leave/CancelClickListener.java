/*
 * Negative-button handler for the leave detail pickers: it only dismisses the dialog and leaves
 * the fragment's selection unchanged.
 */
package app.leave;

import android.content.DialogInterface;

public class CancelClickListener implements DialogInterface.OnClickListener {
    public CancelClickListener(final LeaveDetailFragment fragment){}

    @Override
    public void onClick(final DialogInterface dialog, final int i) {
        dialog.dismiss();
    }
}
