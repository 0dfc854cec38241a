/*
 * Dialog button handler that, when clicked, pops the back stack of the fragment manager owned by
 * the web fragment held by the given response listener.
 */
package app.lantero;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnClickListener {
	public final SignUrlResponseListener signUrlResponseListener;

	public DismissListener(SignUrlResponseListener signUrlResponseListener) {
		this.signUrlResponseListener = signUrlResponseListener;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i) {
		signUrlResponseListener.owner.getFragmentManager().popBackStack();
	}
}
