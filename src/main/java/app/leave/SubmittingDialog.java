/*
 * Builds a wait alert whose title and message come from resources and which the user cannot close.
 * setCancelable(false) blocks back presses and outside taps, and STYLE_NO_INPUT stops its window
 * taking touch or focus, so only code can dismiss it.
 */
package app.leave;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import com.ralravik.eClassTeacherTW.R;

public class SubmittingDialog extends androidx.fragment.app.DialogFragment {

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        setStyle(STYLE_NO_INPUT, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.please_wait);
        builder.setMessage(R.string.submitting_leave);
        setCancelable(false);
        Dialog d = this.getDialog();
        if(d != null){
            d.setCancelable(false);
        }
        return builder.create();
    }

}
