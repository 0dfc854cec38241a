/*
 * Lets a teacher change the account password: onCreate loads the account, teacher profile, school
 * and a minimum-length flag from local storage, and the confirm menu item checks the three fields
 * before posting an encrypted change request. While that request is out, requestInProgress blocks
 * back and home navigation, and the inputs and confirm button stay disabled. The response and
 * error listener objects are built with the activity, and the static helpers expose its progress
 * bar, the in-progress flag, field reset and a message dialog to code outside the class.
 * clearPasswordFields relies on the menu that onCreateOptionsMenu stores, so it must not run
 * before the menu exists.
 */
package com.ralravik.eclassteacher.account;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import app.util.FileUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import app.util.AppUtils;
import account.ChangePasswordErrorListener;
import account.ChangePasswordResponseListener;
import account.FinishActivityClickListener;
import app.model.LeaveRecord;
import app.model.StudentProfile;
import app.model.School;
import app.database.AccountDao;
import app.database.SchoolFlagDao;
import app.database.TeacherDao;
import app.api.request.EClassRequestBuilder;
import app.crypto.AesJsonCipher;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;

public class AccountChangePasswordActivity extends AppCompatActivity {

    public EClassRequestBuilder requestBuilder;
    public int appAccountId;
    public int appTeacherId;
    public Menu menu;
    public EditText currentPasswordEditText;
    public EditText newPasswordEditText;
    public EditText retypePasswordEditText;
    public TextInputLayout currentPasswordLayout;
    public TextInputLayout newPasswordLayout;
    public TextInputLayout retypePasswordLayout;
    public TextView passwordLengthNote;
    public MyApplication myApplication;
    public StudentProfile teacherProfile;
    public LeaveRecord account;
    public School school;
    public AccountDao accountDao;
    public TeacherDao teacherDao;
    public AesJsonCipher cipher;
    /**
     * Minimum new-password length, read from the school's RequireComplexPassword flag; -1 turns
     * off both the length check and the letters-and-digits rule in containsInvalidCharacters.
     */
    public int minPasswordLength;
    public ProgressBar progrss_Bar;
    public boolean requestInProgress = false; // True if HTTP request is in progress

    /**
     * Disable back button when HTTP request is processing
     */
    @Override
    public void onBackPressed() {
        // While a request is pending the press is swallowed, so the user stays on this screen
        // until the request ends.
        if (!requestInProgress) {
            super.onBackPressed();
            return;
        }
    }

    /**
     * Initialize variables and set Layout
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_change_password);
        this.myApplication = (MyApplication) getApplicationContext();
        this.requestBuilder = new EClassRequestBuilder();
        // The cipher is built from the application's AES key and is used on confirm to wrap the
        // request body.
        this.cipher = new AesJsonCipher(this.myApplication.getAesKey());
        // Change Activity Title in Recent Apps List
        setTaskDescription(FileUtils.getTaskDescription());
        Bundle bundle2 = getIntent().getExtras();
        // getInt yields 0 when a key is missing, so the caller is expected to supply both
        // appAccountID and appTeacherID.
        this.appAccountId = bundle2.getInt("appAccountID");
        this.appTeacherId = bundle2.getInt("appTeacherID");
        this.accountDao = new AccountDao(this.myApplication);
        this.teacherDao = new TeacherDao(this.myApplication);
        this.account = this.accountDao.getAccount(this.appAccountId);
        this.teacherProfile = this.teacherDao.getTeacherById(this.appTeacherId);
        // The school record is looked up by the account's endDate field, and the same value keys
        // the flag lookup below; the school's intranetUrl is the base for the request.
        this.school = this.accountDao.getSchoolByCode(this.account.endDate);
        // Integer.parseInt throws NumberFormatException if the flag value is not a whole number,
        // so the stored flag has to hold a number such as 8 or -1.
        this.minPasswordLength = Integer.parseInt(new SchoolFlagDao(this.myApplication).getFlag(this.account.endDate, "RequireComplexPassword"));
        setupToolbar((Toolbar) findViewById(R.id.toolbar));
        this.currentPasswordLayout = (TextInputLayout) findViewById(R.id.til_changepsw_currentpsw);
        this.currentPasswordEditText = (EditText) findViewById(R.id.et_changepsw_currentpsw);
        this.newPasswordLayout = (TextInputLayout) findViewById(R.id.til_changepsw_newpsw);
        this.newPasswordEditText = (EditText) findViewById(R.id.et_changepsw_newpsw);
        this.retypePasswordLayout = (TextInputLayout) findViewById(R.id.til_changepsw_retypepsw);
        this.retypePasswordEditText = (EditText) findViewById(R.id.et_changepsw_retypepsw);
        this.passwordLengthNote = (TextView) findViewById(R.id.tv_password_limit_lenght_notification);
        this.progrss_Bar = (ProgressBar) findViewById(R.id.pb_change_password);
        // The progress bar starts hidden and is raised above the form so that it shows over the
        // inputs when confirm makes it visible.
        this.progrss_Bar.setVisibility(View.GONE);
        this.progrss_Bar.bringToFront();
        // With -1 the note is made invisible but keeps its space; otherwise its text is the two
        // string resources around the number, for example a minimum of 8 gives prefix + "8" +
        // suffix.
        if (this.minPasswordLength == -1) {
            this.passwordLengthNote.setVisibility(View.INVISIBLE);
        } else {
            this.passwordLengthNote.setVisibility(View.VISIBLE);
            this.passwordLengthNote.setText(getString(R.string.atLeast_for_character_lenght_note) + String.valueOf(this.minPasswordLength) + getString(R.string.character_lenght_note));
        }
    }

    /**
     * Set Toolbar title and navigation icon
     * @param toolbar Toolbar of this activity
     */
    public final void setupToolbar(Toolbar toolbar) {
        toolbar.setTitle(getString(R.string.change_password));
        FileUtils.styleToolbar((MyApplication) getApplicationContext(), toolbar);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        supportActionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Inflate the toolbar menu
     * @param menu Menu
     * @return Result of the superclass
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.change_password_menu_item, menu);
        this.menu = menu;
        // The confirm group is made visible explicitly, so the check button shows whatever the
        // menu resource declares.
        this.menu.setGroupVisible(R.id.group_confirm, true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Set tool bar buttons
     * @param item Toolbar Button
     * @return True if the item was handled here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MenuItem confirmButton;
        new StringBuilder("id is:").append(item.getItemId()).toString();
        MyApplication.isDebugBuild();
        switch (item.getItemId()) {
            case android.R.id.home :
                MyApplication.isDebugBuild();
                // Home closes the screen only when no request is pending; the keyboard is hidden
                // either way, and true is returned so the event counts as handled.
                if (!this.requestInProgress) {
                    finish();
                }
                hideKeyboard();
                break;
            case R.id.item_confirm :
                // Only a filled current-password field sets isInputOK to true, and every later
                // check can only set it back to false, so all three fields must pass. Each field's
                // error is set or cleared on every press, so old messages disappear.
                boolean isInputOK = false;
                // The progress bar is shown before validation and hidden again in the else branch
                // below if any check fails.
                this.progrss_Bar.setVisibility(View.VISIBLE);
                if (this.currentPasswordEditText.getText().toString().isEmpty()) {
                    this.currentPasswordLayout.setError(getString(R.string.old_psw_empty));
                    isInputOK = false;
                } else {
                    this.currentPasswordLayout.setError(null);
                    isInputOK = true;
                }
                String viewText = this.newPasswordEditText.getText().toString();
                if (viewText.isEmpty()) {
                    this.newPasswordLayout.setError(getString(R.string.psw_empty));
                    isInputOK = false;
                } else if (!(this.minPasswordLength == -1 || this.minPasswordLength <= viewText.length())) {
                    this.newPasswordLayout.setError(getString(R.string.psw_too_short_note));
                    isInputOK = false;
                } else if (containsInvalidCharacters(viewText)) {
                    isInputOK = false;
                } else {
                    this.newPasswordLayout.setError(null);
                }
                // The raw texts are compared, so two empty fields clear the retype error while the
                // empty-field error above still blocks the request.
                if (!this.newPasswordEditText.getText().toString().equals(this.retypePasswordEditText.getText().toString())) {
                    this.retypePasswordLayout.setError(getString(R.string.reType_PSW_diff));
                    isInputOK = false;
                } else {
                    this.retypePasswordLayout.setError(null);
                }
                if (isInputOK) {
                    // The flag and the disabled inputs lock the form until clearPasswordFields
                    // re-enables the inputs and setRequestInProgress clears the flag.
                    this.requestInProgress = true;
                    confirmButton = this.menu.findItem(R.id.item_confirm);
                    confirmButton.setEnabled(false);
                    // Alpha 130 out of 255 dims the icon to show it is disabled;
                    // clearPasswordFields restores 255.
                    confirmButton.getIcon().setAlpha(130);
                    this.currentPasswordEditText.setEnabled(false);
                    this.newPasswordEditText.setEnabled(false);
                    this.retypePasswordEditText.setEnabled(false);
                    JSONObject eClassRequest = new JSONObject();
                    // The body carries the teacher profile's grade field, both passwords, the
                    // session ID for this account and the account's reference field, and is then
                    // encrypted before sending.
                    eClassRequest = this.requestBuilder.changePasswordRequest(this.teacherProfile.grade, this.currentPasswordEditText.getText().toString(), this.newPasswordEditText.getText().toString(), MyApplication.getSessionId(this.appAccountId, getApplicationContext()), this.account.reference);
                    eClassRequest.toString();
                    MyApplication.isDebugBuild();
                    JSONObject uploadData = this.cipher.encryptRequest(eClassRequest.toString());
                    // school.intranetUrl is the server base and must end in "/" for the path to join.
                    JsonObjectRequest eClassRequest2 = new JsonObjectRequest(Request.Method.POST, this.school.intranetUrl + "eclassappapi/index.php", uploadData, new ChangePasswordResponseListener(this), new ChangePasswordErrorListener(this));
                    // 20000 ms timeout, one retry and a backoff multiplier of 1.0, so the retry
                    // waits the same 20000 ms.
                    eClassRequest2.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
                    // The request is queued and runs asynchronously; its result reaches
                    // ChangePasswordResponseListener or ChangePasswordErrorListener, both
                    // constructed with this activity.
                    AppUtils.addToRequestQueue(this.myApplication, eClassRequest2);
                } else {
                    this.progrss_Bar.setVisibility(View.GONE);
                }
                hideKeyboard();
                break;
            default :
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Restore the confirm button and input fields to the default state and clear the password fields
     */
    public final void clearPasswordFields() {
        MyApplication.isDebugBuild();
        // Reverses the lock applied on confirm, empties all three fields and returns focus to the
        // current-password field; it reads the menu stored by onCreateOptionsMenu.
        MenuItem confirmButton = this.menu.findItem(R.id.item_confirm);
        confirmButton.setEnabled(true);
        confirmButton.getIcon().setAlpha(255);
        this.currentPasswordEditText.setEnabled(true);
        this.newPasswordEditText.setEnabled(true);
        this.retypePasswordEditText.setEnabled(true);
        this.currentPasswordEditText.setText("");
        this.newPasswordEditText.setText("");
        this.retypePasswordEditText.setText("");
        this.currentPasswordEditText.requestFocus();
    }

    /**
     * Show an alert with the given message
     * @param message The Alert message
     * @param errorOccur Flag passed to the confirm button listener
     */
    public static void showMessageDialog(AccountChangePasswordActivity activity, String message, boolean errorOccur) {
        // No dialog is built for an activity that is already finishing; the button's listener
        // receives the activity and errorOccur.
        if (!activity.isFinishing()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setMessage(message);
            alertDialog.setPositiveButton(R.string.confirm, new FinishActivityClickListener(activity, errorOccur));
            alertDialog.create().show();
        }
    }

    /**
     * Get the progress bar of the given activity
     * @param activity The current activity
     * @return Progress bar for this activity
     */
    public static ProgressBar getProgressBar(AccountChangePasswordActivity activity) {
        return activity.progrss_Bar;
    }

    /**
     * Stores the flag on the activity and returns the same value that was passed in.
     */
    public static boolean setRequestInProgress(AccountChangePasswordActivity activity, boolean requestInProgress) {
        activity.requestInProgress = requestInProgress;
        return requestInProgress;
    }

    /**
     * Reset the password fields of the given activity
     */
    public static void resetPasswordFields(AccountChangePasswordActivity activity) {
        activity.clearPasswordFields();
    }

    /**
     * Checks the new password for invalid characters and, when a minimum length is set,
     * rejects passwords made only of letters or only of digits; sets the error on the layout
     * @param newPassword The input new password string
     * @return True if the password is rejected
     */
    private boolean containsInvalidCharacters(String newPassword) {
        // Rejected characters are double quote, single quote, space, $, &, <, >, + and backslash;
        // the first one found sets an error listing them and ends the check.
        String invalid_Character = "\"' $&<>+\\";
        String logMessage = new StringBuilder(String.valueOf(getString(R.string.invalid_character))).append("\" ' ").append(getString(R.string.invalid_character_space)).append(" $ & < > + \\").toString();
        // digit_no counts ASCII letters and delimiterNo counts ASCII digits; other characters such
        // as '_' count toward neither.
        int digit_no = 0;
        int delimiterNo = 0;
        for (char c : newPassword.toCharArray()) {
            if (invalid_Character.contains(Character.toString(c))) {
                this.newPasswordLayout.setError(logMessage);
                return true;
            }
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                digit_no++;
            } else if (c >= '0' && c <= '9') {
                delimiterNo++;
            }
        }
        // The composition rule applies only when a minimum is set: a password made wholly of
        // letters or wholly of digits is rejected. "abc123" gives length 6, letters 3 and digits
        // 3, so it passes; "abcdef" has 6 letters equal to its length, so it is rejected; "abc_"
        // passes because the underscore counts as neither.
        if (this.minPasswordLength == -1 || (newPassword.length() != digit_no && newPassword.length() != delimiterNo)) {
            return false;
        }
        this.newPasswordLayout.setError(getString(R.string.psw_need_letter_number));
        return true;
    }

    /**
     * Hide soft keyboard in Android
     */
    public void hideKeyboard() {
        // Only a focused view gives a window token to close the keyboard from; "input_method" is
        // the name of the InputMethodManager service.
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
