/*
 * Handles the confirm button of the alert that SignUrlResponseListener shows, reaching the
 * fragment through that listener's owner field and popping the fragment back stack.
 */
package app.calnolix;

import android.content.DialogInterface;

public class AlertConfirmListener implements DialogInterface.OnClickListener {
    public final SignUrlResponseListener owner;

    public AlertConfirmListener(SignUrlResponseListener signUrlResponseListener) {
        owner = signUrlResponseListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // close the notice page
        owner.owner.getFragmentManager().popBackStack();
    }
}
