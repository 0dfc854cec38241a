/*
 * Relays a tap in the leave detail option picker to the fragment, tagged with the picker that was
 * open (1 type, 2 reason), then closes the dialog.
 */
package app.leave;

import android.content.DialogInterface;

public class ApplyLeaveOptionListener implements DialogInterface.OnClickListener {
    public final LeaveDetailFragment fragment;
    public final int pickerType;

    public ApplyLeaveOptionListener(LeaveDetailFragment fragment, int pickerType){
        this.fragment = fragment;
        this.pickerType = pickerType;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int i) {
        LeaveDetailFragment.dispatchOptionSelection(fragment, pickerType, i);
        dialog.dismiss();
    }
}
