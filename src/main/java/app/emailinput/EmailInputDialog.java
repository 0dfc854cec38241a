/*
 * Asks the teacher for an email address in an alert dialog and sends it to the school server as an
 * encrypted update request. onCreate must run first: it reads the account and teacher ids from the
 * arguments, loads both records and the school settings, and fetches the session token that the
 * submit handler uses. The submit button stays disabled until isValidEmail accepts the text, which
 * is checked in onStart and on every edit. Submitting posts the request through the app's request
 * queue, and EmailSubmitListener decrypts the reply with this dialog's cipher and saves the
 * address into the teacher record.
 */
package app.emailinput;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.crypto.AesJsonCipher;
import app.database.AccountDao;
import app.database.TeacherDao;
import app.api.request.EClassRequestBuilder;
import app.model.LeaveRecord;
import app.model.StudentProfile;
import app.model.School;

import androidx.fragment.app.DialogFragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import app.util.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EmailInputDialog extends DialogFragment {
    /**
     * Shared with EmailSubmitListener, which decrypts the server reply with the same cipher that
     * encrypted the request.
     */
    public AesJsonCipher apiClient;
    public EditText emailField;
    public MyApplication app;
    public EClassRequestBuilder requestBuilder;
    /**
     * A forceInput other than 0 removes the cancel button and makes the dialog non-cancelable.
     */
    public int accountId, teacherId, forceInput;
    public String token;
    public LeaveRecord account;
    /**
     * EmailSubmitListener changes and saves this record after the server accepts a new address.
     */
    public StudentProfile teacher;
    public School settings;
    public AccountDao accountDao;
    public TeacherDao teacherDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (MyApplication) getActivity().getApplicationContext();
        requestBuilder = new EClassRequestBuilder();
        // With no arguments, all three values stay 0 and the lookups below run with id 0.
        if (getArguments() != null) {
            accountId = getArguments().getInt("appAccountID");
            teacherId = getArguments().getInt("appTeacherID");
            // forceToInput defaults to 0, so the dialog stays optional unless the caller sets it.
            forceInput = getArguments().getInt("forceToInput", 0);
        }
        // The cipher is keyed from the application's AES key, and replies must be decrypted with
        // that same key.
        apiClient = new AesJsonCipher(app.getAesKey());
        accountDao = new AccountDao(app);
        teacherDao = new TeacherDao(app);
        account = accountDao.getAccount(accountId);
        teacher = teacherDao.getTeacherById(teacherId);
        // The account must exist for accountId, since its endDate is read here; the result's intranetUrl
        // is the server base URL.
        settings = accountDao.getSchoolByCode(account.endDate);
        // The session token is read once here and sent with every submission made from this
        // dialog.
        token = MyApplication.getSessionId(accountId, app);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String message = getString(R.string.update_email_message);
        LinearLayout container = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        lp.gravity = Gravity.CENTER;
        emailField = new EditText(getActivity());
        emailField.setBackgroundResource(R.color.white);
        emailField.setLayoutParams(lp);
        // The hint shows teacher.date, the field that EmailSubmitListener overwrites with the
        // accepted address.
        emailField.setHint(teacher.date);
        emailField.setRawInputType(InputType.TYPE_CLASS_TEXT);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Margins are in pixels, giving a 60 px gap above the field; the container adds 60 px of
        // padding on each side below.
        lp.setMargins(0, 60, 0, 0);
        emailField.setLayoutParams(lp);
        container.addView(emailField);
        container.setPadding(60, 0, 60, 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(container);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dhl_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(MyApplication.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard before the dialog closes so it does not stay over the
                // host screen.
                inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                String editTxt = emailField.getText().toString();
                // The request carries teacher.grade, the session token and the raw text, which the
                // text watcher has already validated by enabling this button.
                JSONObject json = requestBuilder.updateEmailRequest(teacher.grade, token, editTxt);
                json.toString();
                MyApplication.isDebugBuild();
                // The request JSON is serialized and encrypted into the JSON body that is posted.
                JSONObject encryptedJson = apiClient.encryptRequest(json.toString());
                // The listener keeps the submitted text so it can store exactly this value once
                // the server confirms.
                Response.Listener<JSONObject> listener = new EmailSubmitListener(EmailInputDialog.this, editTxt);
                Response.ErrorListener errorListener = new EmailSubmitErrorListener(EmailInputDialog.this);
                // The endpoint path is appended straight to intranetUrl, so it is expected to end with
                // a path separator.
                JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, settings.intranetUrl + "eclassappapi/index.php", encryptedJson, listener, errorListener);
                // Each attempt waits 20000 ms instead of Volley's default timeout, with the
                // default retry count and backoff multiplier.
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                AppUtils.addToRequestQueue(app, jsonRequest);
            }
        });
        // Only an optional dialog gets a cancel button, so a forced one can be closed only by
        // submitting.
        if (forceInput == 0) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(MyApplication.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
                }
            });
        } else {
            // A non-cancelable fragment stops the back key and outside touches from dismissing the
            // dialog.
            setCancelable(false);
            if (getDialog() != null) {
                getDialog().setCancelable(false);
            }
        }
        emailField.addTextChangedListener(new TextWatcher() {
            // Submit is only enabled for a valid email address
            @Override
            public void afterTextChanged(Editable s) {
                // Empty text disables submit without running the regex.
                if (TextUtils.isEmpty(s) || !isValidEmail(s.toString())) {
                    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        return builder.create();
    }

    @Override
    public void onStart() {
        // Submit is enabled only while the field holds a valid address; the text watcher updates it
        // as the text changes.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(isValidEmail(emailField.getText().toString()));
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.dhl_red));
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.dhl_dark_grey));
        ((TextView) ((AlertDialog) getDialog()).findViewById(android.R.id.message)).setTextColor(getResources().getColor(R.color.dhl_dark_grey));
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
        ((AlertDialog) getDialog()).getWindow().setBackgroundDrawableResource(R.color.light_grey);
    }

    public boolean isValidEmail(String email) {
        String regex = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Matcher matcher = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(email);
        return matcher.matches();
    }
}
