/*
 * Asks for an email address and posts a forgot-password request to the selected school's server.
 * onCreate finds the school from the schoolCode argument and prepares the cipher, request builder
 * and fragment manager. onCreateDialog builds the alert with an email field and submit and cancel
 * buttons, and onStart recolors that alert once it exists. On submit, the request's outcome goes
 * to ForgotPasswordResponseListener or ForgotPasswordErrorListener. Both dismiss this fragment and
 * show the next dialog through fragmentManager.
 */
package app.login2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.api.request.EClassRequestBuilder;
import app.crypto.AesJsonCipher;
import app.database.AccountDao;
import app.model.School;
import app.util.AppUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONObject;

public class ForgotPasswordDialog extends androidx.fragment.app.DialogFragment {
    /**
     * Created in onCreateDialog and read only when the submit button is pressed.
     */
    public EditText emailInput;

    public MyApplication app;
    public EClassRequestBuilder requestFactory;
    public AesJsonCipher apiClient;

    public AccountDao schoolDao;

    /**
     * The submit handler reads intranetUrl from this, so it must be non-null by the time submit is
     * pressed.
     */
    public School school;

    /**
     * Taken from the hosting activity so the result listeners can show the next dialog after this
     * one is dismissed.
     */
    public androidx.fragment.app.FragmentManager fragmentManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must hold a schoolCode entry; the same value is looked up first as a
        // Chinese name and then as an English name.
        String schoolCode = (String) getArguments().get("schoolCode");

        app = (MyApplication) this.getActivity().getApplicationContext();

        apiClient = new AesJsonCipher(app.getAesKey());

        schoolDao = new AccountDao(app);
        school = schoolDao.getSchoolByChineseName(schoolCode);
        if (school == null) {
            school = schoolDao.getSchoolByEnglishName(schoolCode);
        }

        // Neither lookup matched. The dialog is dismissed and a toast shown, but the method still
        // goes on to set up the request builder and fragment manager.
        if (school == null) {
            // Dismiss and report the unknown school
            dismiss();

            String schNotFound = getString(R.string.school_not_found);
            Toast.makeText(getActivity().getApplicationContext(), schNotFound, Toast.LENGTH_LONG).show();
        }

        requestFactory = new EClassRequestBuilder();
        fragmentManager = getActivity().getSupportFragmentManager();
    }

    @Override
    public void onStart() {
        // super.onStart() shows the dialog, so the AlertDialog's buttons and message view exist
        // only after this call.
        super.onStart();

        // Sets the color of Ok and Cancel buttons
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(getResources().getColor(R.color.dhl_red));

        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(getResources().getColor(R.color.dhl_dark_grey));

        // Sets the color of message texts
        ((TextView)((AlertDialog) getDialog()).findViewById(android.R.id.message))
                .setTextColor(getResources().getColor(R.color.dhl_dark_grey));

        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);

        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);

        ((AlertDialog) getDialog()).getWindow()
                .setBackgroundDrawableResource(R.color.light_grey);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getString(R.string.forgot_password_message);

        // Wraps the email field so that the 60-pixel horizontal padding insets it inside the
        // dialog.
        LinearLayout editLayout = new LinearLayout(this.getActivity());
        LinearLayout.LayoutParams inputLayoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                );
        inputLayoutParams.gravity = Gravity.CENTER;

        emailInput = new EditText(this.getActivity());
        emailInput.setBackgroundResource(R.color.white);
        emailInput.setLayoutParams(inputLayoutParams);

        // These params replace the centered ones set just above, so the field keeps full width
        // with a 60-pixel top margin and the earlier gravity no longer applies.
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );
        llp.setMargins(0, 60, 0, 0);
        emailInput.setLayoutParams(llp);

        editLayout.addView(emailInput);
        editLayout.setPadding(60, 0, 60, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        builder.setView(editLayout);
        builder.setMessage(message);

        builder.setPositiveButton(
            R.string.dhl_submit,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The text is sent as typed, empty or not; nothing checks its format first.
                    String email = emailInput.getText().toString();
                    JSONObject jsonParams = requestFactory.forgetPasswordForDhlRequest(email);

                    jsonParams.toString();
                    MyApplication.isDebugBuild();

                    // school.intranetUrl serves as the base URL, so it must end with "/" for the path to
                    // join correctly.
                    String school_domain = school.intranetUrl + "eclassappapi/index.php";
                    MyApplication.isDebugBuild();

                    apiClient.encryptRequest(jsonParams.toString());

                    // The JSON from requestFactory is the POST body, and Volley calls one of the
                    // two listeners on the main thread. The retry policy set next allows one
                    // retry, whose timeout grows to 20000 + 20000 × 1.0 = 40000 ms.
                    JsonObjectRequest request = new JsonObjectRequest(
                            Request.Method.POST,
                            (school.intranetUrl + "eclassappapi/index.php"),
                            jsonParams,
                            new ForgotPasswordResponseListener(ForgotPasswordDialog.this),
                            new ForgotPasswordErrorListener(ForgotPasswordDialog.this)
                    );

                    // 20 second timeout, one retry
                    request.setRetryPolicy(new DefaultRetryPolicy(
                            20000,
                            1,
                            1.0F
                    ));

                    // The result arrives later in the listeners, and each one shows a
                    // ForgotPasswordSuccessDialog through fragmentManager.
                    AppUtils.addToRequestQueue(
                            app,
                            request
                    );
                }
            }
        );

        // A null listener still closes the dialog, because AlertDialog buttons dismiss by default,
        // and no request is sent.
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }
}
