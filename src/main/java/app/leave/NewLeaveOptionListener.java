/*
 * Passes a picker choice to ApplyLeaveFragment.applySelection along with the picker type given at
 * construction, and dismisses the dialog once the choice has been applied.
 */
package app.leave;

import android.content.DialogInterface;

public class NewLeaveOptionListener implements DialogInterface.OnClickListener {
    public final ApplyLeaveFragment fragment;
    public final int pickerType;

    public NewLeaveOptionListener(ApplyLeaveFragment fragment, int pickerType){
        this.fragment = fragment;
        this.pickerType = pickerType;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int i) {
        fragment.applySelection(pickerType, i);
        dialog.dismiss();
    }
}
