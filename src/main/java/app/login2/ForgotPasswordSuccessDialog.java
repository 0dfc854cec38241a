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

/**
 * Alert reporting the forgot-password email outcome, chosen from the SendEmailSuccess argument.
 */
public class ForgotPasswordSuccessDialog extends b.j.a.c_2 {
    public String emailDomain = "";
    public MyApplication app;
    public int sendResult = 0;

    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        app = (MyApplication)(k().getApplicationContext());
        Bundle bundle = g;
        // Without arguments the defaults stand: sendResult 0 and an empty emailDomain.
        if(bundle != null){
            bundle.getString("ReturnResult");
            emailDomain = bundle.getString("EmailDomain");
            sendResult = bundle.getInt("SendEmailSuccess");
        }
    }

    @Override
    public void m0() {
        super.m0();
        final Button positiveButton = ((AlertDialog) f0).getButton(AlertDialog.BUTTON_POSITIVE);

        positiveButton.setTextColor(E().getColor(R.color.dhl_red));
        TextView contentTxt = (TextView) ((AlertDialog) f0).findViewById(android.R.id.message);
        contentTxt.setTextColor(E().getColor(R.color.dhl_dark_grey));
        ((AlertDialog) f0).getButton(AlertDialog.BUTTON_POSITIVE);
        ((AlertDialog) f0).getWindow().setBackgroundDrawableResource(R.color.light_grey);
    }

    @Override
    public Dialog l(Bundle savedInstanceState) {
        String returnMessage;
        // Codes 0 and 1 have their own text, and every other value, including 3, uses the _2 text.
        if(sendResult == 0)
        {
            returnMessage = c(R.string.send_email_success_0);
        }
        else if(sendResult == 1)
        {
            // emailDomain is placed into HTML and shown bold by Html.fromHtml. For example,
            // "example.com" becomes "<b>example.com</b>".
            returnMessage = c(R.string.send_email_success_1_1)
                            + " <b>" + emailDomain + "</b> "
                            + c(R.string.send_email_success_1_2);
        }
        else
        {
            returnMessage = c(R.string.send_email_success_2);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(k());
        builder.setMessage(Html.fromHtml(returnMessage));
        // The button needs no action of its own because an AlertDialog closes itself when a button
        // is pressed.
        builder.setPositiveButton(R.string.mc_confrim, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Do nothing
            }
        });

        return builder.create();
    }
}
