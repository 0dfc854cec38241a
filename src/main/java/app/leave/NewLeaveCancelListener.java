/*
 * Negative-button handler for ApplyLeaveFragment's pickers; it only closes the dialog, so no
 * selection is applied.
 */
package app.leave;

import android.content.DialogInterface;

public class NewLeaveCancelListener implements DialogInterface.OnClickListener {
    public NewLeaveCancelListener(ApplyLeaveFragment fragment){}

    @Override
    public void onClick(final DialogInterface dialog, final int i) {
        dialog.dismiss();
    }
}
