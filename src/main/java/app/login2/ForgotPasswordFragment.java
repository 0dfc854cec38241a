/*
 * A dialog fragment that lets a user request a password reset for one school account. onCreate
 * finds the school from the "schoolCode" argument, first by Chinese name and then by English name,
 * and prepares the cipher, database access and request builder. onViewCreated binds the views,
 * wires the three buttons and adds the login ID input filter. Confirm posts a forgot-password JSON
 * request to the school's intranet API. ForgotPasswordResponseListener2 and
 * ForgotPasswordErrorListener2 handle the result by switching this fragment's panels or dismissing
 * it, and they read its public view fields directly.
 */
package app.login2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.FileUtils;

import app.model.School;
import app.database.AccountDao;
import app.api.request.EClassRequestBuilder;
import app.crypto.AesJsonCipher;

import app.util.AppUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import org.json.JSONObject;

public class ForgotPasswordFragment extends androidx.fragment.app.DialogFragment {

    /**
     * The form panel and the result panel. On a "Y" reply the response listener hides the first
     * and shows the second.
     */
    public RelativeLayout dialogLayout;
    public RelativeLayout alertDialogLayout;
    public TextView dialogContent;
    public EditText loginIdInput;
    public EditText emailInput;
    public Button cancelButton;
    public Button confirmButton;
    public Button alertConfirmButton;
    public ImageView alertTitleIcon;
    public TextView alertContent;
    public TextView alertTitle;

    public MyApplication app;
    public AccountDao schoolDatabase;
    /**
     * Set in onCreate. It stays null when neither the Chinese nor the English name lookup matches.
     */
    public School school;
    public AesJsonCipher sessionManager;
    public EClassRequestBuilder requestBuilder;

    /**
     * Hides the soft keyboard using this fragment's window token. When the fragment has no view,
     * it does nothing.
     */
    public void hideKeyboard() {
        View view = getView();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        dialogLayout = (RelativeLayout) view.findViewById(R.id.rl_login_fp_dialog);
        alertDialogLayout = (RelativeLayout) view.findViewById(R.id.rl_login_fp_alert_dialog);
        dialogContent = view.findViewById(R.id.txt_login_fp_dialog_content);
        loginIdInput = (EditText) view.findViewById(R.id.et_login_fp_login_id);
        emailInput = (EditText) view.findViewById(R.id.et_login_fp_email);
        cancelButton = view.findViewById(R.id.btn_login_fp_dialog_cancel);
        confirmButton = view.findViewById(R.id.btn_login_fp_dialog_confirm);
        alertConfirmButton = view.findViewById(R.id.btn_login_fp_alert_dialog_confirm);
        alertTitleIcon = view.findViewById(R.id.iv_login_fp_alert_dialog_title_icon);
        alertContent = view.findViewById(R.id.txt_login_fp_alert_dialog_content);
        alertTitle = view.findViewById(R.id.txt_login_fp_alert_dialog_title);
        // The alert's confirm button and the cancel button act the same way: hide the keyboard,
        // then close the dialog.
        alertConfirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                dismiss();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check does not trim, so a field holding only spaces passes it.
                if (loginIdInput.getText().toString().isEmpty() || emailInput.getText().toString().isEmpty()) {
                    Toast.makeText(getActivity().getApplicationContext(), getString(R.string.loginForgotPaswordFillAll), Toast.LENGTH_LONG).show();
                    return;
                }
                // Confirm is disabled before sending so that a second tap cannot queue another
                // request. Nothing in this class or its listeners enables it again.
                confirmButton.setEnabled(false);
                hideKeyboard();
                String loginId = loginIdInput.getText().toString();
                String loginEmail = emailInput.getText().toString();
                JSONObject jsonRequest = requestBuilder.forgetPasswordV2Request(loginId, loginEmail);
                jsonRequest.toString();
                MyApplication.isDebugBuild();
                String requestUrl = school.intranetUrl + "eclassappapi/index.php";
                MyApplication.isDebugBuild();
                sessionManager.encryptRequest(jsonRequest.toString());
                // The body is jsonRequest exactly as built. Replies go to the two listeners, which
                // hold this fragment.
                JsonObjectRequest requestJsonObject = new JsonObjectRequest(
                        Request.Method.POST,
                        new StringBuilder().append(school.intranetUrl).append("eclassappapi/index.php").toString(),
                        jsonRequest,
                        new ForgotPasswordResponseListener2(ForgotPasswordFragment.this),
                        new ForgotPasswordErrorListener2(ForgotPasswordFragment.this)
                );
                // Timeout of 20000 ms, one retry, backoff multiplier 1.0. The retry therefore also
                // waits 20 s, up to about 40 s in all.
                requestJsonObject.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0F));
                AppUtils.addToRequestQueue(app, requestJsonObject);
            }
        });
        // The login ID filter drops every insertion once the field would already hold 20 characters.
        // Otherwise it drops any insertion containing one of $ & < > + \ " ' or a space, and keeps
        // everything else, cut to the room left.
        loginIdInput.setFilters(new InputFilter[]{new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // The room left is counted without the replaced selection, and the incoming source
                // is cut to fit it.
                int keep = 20 - (dest.length() - (dend - dstart));
                // Example: with 20 characters already present and no selection, keep is 0, so
                // every insertion is dropped.
                if (keep <= 0) {
                    return "";
                }
                // Check if all chars are allowed
                for (int i = 0; i < source.length(); i++) {
                    String sChar = String.valueOf(source.charAt(i));
                    if ("$&<>+\\\"\' ".indexOf(sChar) < 0) {
                        continue;
                    } else {
                        return "";
                    }
                }
                // Example: with 18 characters present and "abc" being inserted, keep is 2. "abc"
                // has no banned characters, so "ab" is returned.
                if (keep < end - start) {
                    return source.subSequence(start, start + keep);
                }
                return null; // accept original
            }
        }});
        // Shows the school's Chinese name. When no school was found, the layout's default text
        // stays.
        if (school != null) {
            FileUtils.getLanguage();
            dialogContent.setText(school.chineseName);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must contain "schoolCode". Its value is matched as a school name, not as a
        // code.
        String schoolCode = (String) getArguments().get("schoolCode");
        app = (MyApplication)(getActivity().getApplicationContext());
        // The cipher is keyed with the application's AES key.
        sessionManager = new AesJsonCipher(app.getAesKey());
        schoolDatabase = new AccountDao(app);
        school = schoolDatabase.getSchoolByChineseName(schoolCode);
        if (school == null) {
            school = schoolDatabase.getSchoolByEnglishName(schoolCode);
        }
        // On no match, dismiss() runs and a toast is shown. The rest of this method still
        // runs afterwards.
        if (school == null) {
            // dismiss() is called during creation, and the fields below are still set.
            dismiss();
            String errorMsg = getString(R.string.school_not_found);
            Toast.makeText(getActivity().getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
        }
        requestBuilder = new EClassRequestBuilder();
        getActivity().getSupportFragmentManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_forgotpassword_new, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removes the title bar and makes the window transparent, so the layout's own panels give
        // the dialog its look.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
