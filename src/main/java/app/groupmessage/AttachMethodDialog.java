/*
 * Shows a list dialog of attach methods taken from a string array resource and reports the index
 * of the tapped entry to the listener.
 */
package app.groupmessage;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.ralravik.eClassTeacherTW.R;

public class AttachMethodDialog extends DialogFragment implements DialogInterface.OnClickListener {

    public AttachMethodListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.group_message_attach_method_array, this);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int selectedIndex) {
        // The listener's type has no methods, so it is cast to
        // MessagingFragment.AttachMethodCallback. Whatever is assigned must implement that type.
        // With no listener, a tap only dismisses the dialog.
        if (listener != null) {
            ((MessagingFragment.AttachMethodCallback) listener).onMethodSelected(selectedIndex);
        }
    }

    public interface AttachMethodListener {
    }
}
