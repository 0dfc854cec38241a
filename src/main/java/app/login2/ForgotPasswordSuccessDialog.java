/*
 * A plain alert dialog fragment that reports the email-send outcome, using the arguments
 * "EmailDomain" and "SendEmailSuccess". onCreate reads the arguments into fields. onCreateDialog,
 * which the DialogFragment lifecycle calls after onCreate, builds the message from those fields.
 * onStart recolours the shown dialog.
 */
package app.login2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

public class ForgotPasswordSuccessDialog extends androidx.fragment.app.DialogFragment {
    /**
     * These defaults (empty domain, code 0) stay in place when no arguments bundle was given.
     */
    public String emailDomain = "";
    public MyApplication app;
    public int sendResult = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication)(getActivity().getApplicationContext());
        Bundle bundle = getArguments();
        if(bundle != null){
            bundle.getString("ReturnResult");
            emailDomain = bundle.getString("EmailDomain");
            sendResult = bundle.getInt("SendEmailSuccess");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart() has shown the dialog, so its button and message view now exist. The
        // casts rely on onCreateDialog returning an AlertDialog.
        final Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);

        positiveButton.setTextColor(getResources().getColor(R.color.dhl_red));
        TextView contentTxt = (TextView) ((AlertDialog) getDialog()).findViewById(android.R.id.message);
        contentTxt.setTextColor(getResources().getColor(R.color.dhl_dark_grey));
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        ((AlertDialog) getDialog()).getWindow().setBackgroundDrawableResource(R.color.light_grey);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String returnMessage;
        // Code 0 uses the success_0 text. Code 1 puts the bold domain between two strings. Any
        // other code uses the success_2 text.
        if(sendResult == 0)
        {
            returnMessage = getString(R.string.send_email_success_0);
        }
        else if(sendResult == 1)
        {
            // Example: with emailDomain "example.com", the message is part one, then
            // <b>example.com</b>, then part two. Html.fromHtml renders the domain in bold.
            returnMessage = getString(R.string.send_email_success_1_1)
                            + " <b>" + emailDomain + "</b> "
                            + getString(R.string.send_email_success_1_2);
        }
        else
        {
            returnMessage = getString(R.string.send_email_success_2);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(Html.fromHtml(returnMessage));
        // The handler is empty. The AlertDialog closes itself when the positive button is tapped.
        builder.setPositiveButton(R.string.mc_confrim, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });

        return builder.create();
    }
}
