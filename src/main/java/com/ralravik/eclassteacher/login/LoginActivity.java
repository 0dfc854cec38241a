/*
 * Runs the teacher login screen: onCreate sizes and animates the logo and splash images for the
 * display, posts a school-list request, wires the inputs, and fills them from a saved account when
 * an AppAccountID extra is given. Tapping login resolves the typed school through AccountDao,
 * builds or reuses a LeaveRecord and hands it to a LoginController, whose onStatus and onFailure
 * callbacks either open MainActivity or restore the form. While a login is in flight the inputs
 * are disabled and grayed. The forgot-password link posts to the chosen school's server and picks
 * a dialog from the reply.
 */
package com.ralravik.eclassteacher.login;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import app.util.FileUtils;

import app.model.LeaveRecord;
import app.model.School;
import app.login.LoginController;
import app.login.LoginType;
import app.login2.DateLabelErrorListener;
import app.login2.ForgotPasswordDialog;
import app.login2.ForgotPasswordFragment;
import app.common.core.screen.LoadCallback;
import app.login2.LoginFinishReceiver;
import app.login2.LoopAnimationListener;
import app.login2.PrivacyPolicySpan;
import app.login2.SequenceAnimationListener;
import app.login2.TermsOfUseSpan;
import app.database.AccountDao;
import app.crypto.RsaCipher;
import app.data.queue.VolleyManager;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener, LoginController.LoginCallback {

	/**
	 * Views looked up once in onCreate; every other method assumes they are set.
	 */
	public RelativeLayout loginBox, container;
	public AutoCompleteTextView schoolInput;
	public EditText usernameInput, passwordInput;
	public ImageButton loginButton;
	public ImageView logo, splashBackground, bottomView, usernameIcon, passwordIcon, schoolIcon;
	public TextView loginText, remarksText, lastUpdateText, forgotPasswordText;
	/**
	 * Registered at the end of onCreate and unregistered in onDestroy, so the two must stay
	 * paired.
	 */
	public BroadcastReceiver finishReceiver;

	/**
	 * Saved account loaded from AccountDao when the launching intent carries an AppAccountID; null
	 * otherwise. onClick reuses it for the same school code and user name.
	 */
	public LeaveRecord lastRecord;

	/**
	 * Vertical offsets as a fraction of the parent's height, since the animations use
	 * RELATIVE_TO_PARENT: -0.075 moves a view up by 7.5% of the parent.
	 */
	public float logoStartOffset = -0.075f;
	public float bottomStartOffset = -0.075f;
	public float logoScale = 1;
	public float bottomScale = 1;
	/**
	 * Milliseconds for the two slide animations; onCreate sets it to 0 when the DoAnimation extra
	 * is false or absent, so the slides end at once.
	 */
	public int animationDuration = 1500;

	public TranslateAnimation logoBounce, loginBoxSlide, bottomBounce, bottomSlide;
	public AnimationSet loginBoxSet, bottomSet;

	public ProgressBar progressBar;

	public Button schoolClearButton, usernameClearButton, passwordClearButton;

	public RsaCipher rsaCipher;
	public AccountDao accountDao;
	public MyApplication app;
	// The application context; the terms and privacy links start their pages with it.
	public Context context;

	@Override
	public void onStatus(int appAccountID, int appTeacherID, int accountStatus) {
		// Only status 1 leaves the screen: the IDs and status are passed to MainActivity and this
		// activity finishes. Any other status just restores the form disabled by onClick.
		if (accountStatus == 1) {
			Intent intent = new Intent(this, MainActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("AppAccountID", appAccountID);
			bundle.putInt("AppTeacherID", appTeacherID);
			bundle.putInt("AccountStatus", accountStatus);
			intent.putExtras(bundle);
			startActivity(intent);
			overridePendingTransition(R.anim.right_to_left_in, R.anim.right_to_left_out);
			finish();
		} else {
			progressBar.setVisibility(View.GONE);
			setInputsEnabled(true);
		}
	}

	@TargetApi(21)
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		app = (MyApplication)getApplicationContext();

		if (Build.VERSION.SDK_INT >= 21) {
			setTaskDescription(FileUtils.getTaskDescription());
		}

		Bundle extras = getIntent().getExtras();
		// Stays false when there are no extras, which turns the entry animation off.
		Boolean doAnimation = false;
		// -1 marks "not given"; the account restore and the error toast below run only when these
		// differ from -1.
		int appAccountID = -1;
		int accountStatus = -1;

		if(extras != null) {
			doAnimation = extras.getBoolean("DoAnimation");
			appAccountID = extras.getInt("AppAccountID", -1);
			accountStatus = extras.getInt("AccountStatus", -1);
		}

		if(!doAnimation) {
			animationDuration = 0;
		}

		loginBox = (RelativeLayout) findViewById(R.id.rl_login_box);
		container = (RelativeLayout) findViewById(R.id.container);
		logo = (ImageView) findViewById(R.id.iv_eClassLogo);
		schoolInput = (AutoCompleteTextView) findViewById(R.id.actv_school);
		usernameInput = (EditText) findViewById(R.id.et_userName);
		passwordInput = (EditText) findViewById(R.id.et_password);
		loginButton = (ImageButton) findViewById(R.id.ib_login);
		splashBackground = (ImageView) findViewById(R.id.iv_splash_background);
		loginText = (TextView) findViewById(R.id.tv_login);
		schoolIcon = (ImageView) findViewById(R.id.iv_school);
		usernameIcon = (ImageView) findViewById(R.id.iv_username);
		passwordIcon = (ImageView) findViewById(R.id.iv_password);
		progressBar = (ProgressBar) findViewById(R.id.pb_login_progress_bar);
		forgotPasswordText = (TextView) findViewById(R.id.tv_forgot_password);
		TextView appVersion = (TextView) findViewById(R.id.tv_app_version);
		appVersion.setText("v1.2.3.a.pro.21.03.03");
		bottomView = (ImageView) findViewById(R.id.iv_bottom_view);
		remarksText = (TextView) findViewById(R.id.tv_remarks);
		lastUpdateText = (TextView) findViewById(R.id.tv_lastUpdate);
		schoolClearButton = (Button) findViewById(R.id.btn_school_clear);
		usernameClearButton = (Button) findViewById(R.id.btn_username_clear);
		passwordClearButton = (Button) findViewById(R.id.btn_password_clear);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		float density = getResources().getDisplayMetrics().density;

		float align = 0.1f;
		float scale;

		// Large screens at density up to 3 get a fixed-plus-proportional top padding and a smaller
		// scale. Example: 1600x2400 at density 2.75 gives padding 2400 * 0.1 + 200 = 440 px and
		// scale 1.2.
		if(displayMetrics.heightPixels > 2000 && displayMetrics.widthPixels > 1500 && density <= 3) {
			splashBackground.setPadding(0, (int) (displayMetrics.heightPixels * 0.1f + 200), 0, 0);
			logo.setPadding(0, (int) (displayMetrics.heightPixels * 0.1f + 200), 0, 0);
			scale = 1.2f;
		}
		else {
			// The remaining branches are tested in order, so the first match wins. Density 1.5 or
			// less gives align 0.05 and scale 1.5; density 2 at height 1280 swaps in other
			// drawables with scale 1.3 and padding 128 px; density 2 at height 1440 gives scale
			// 1.45 and padding 72 px; density above 3 gives scale 1.7.
			scale = 1.5f;
			if(density <= 1.5) {
				align = 0.05f;
			}
			else if(density <= 2 && displayMetrics.heightPixels <= 1280) {
				splashBackground.setImageDrawable(getResources().getDrawable(R.drawable.bg_t3));
				logo.setImageDrawable(getResources().getDrawable(R.drawable.bg_t4));
				scale = 1.3f;
			}
			else if(density <= 2 && displayMetrics.heightPixels <= 1440) {
				scale = 1.45f;
				align = 0.05f;
			}
			else if(density > 3) {
				scale = 1.7f;
			}
			splashBackground.setPadding(0, (int) (displayMetrics.heightPixels * align), 0, 0);
			logo.setPadding(0, (int) (displayMetrics.heightPixels * align), 0, 0);
		}

		logo.setScaleX(scale);
		logo.setScaleY(scale);
		splashBackground.setScaleX(scale);
		splashBackground.setScaleY(scale);

		// From and to are both logoStartOffset, so this holds the view at -7.5% and repeats
		// endlessly rather than moving.
		logoBounce = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, logoStartOffset, Animation.RELATIVE_TO_PARENT, logoStartOffset);
		logoBounce.setDuration(1000);
		logoBounce.setRepeatCount(Animation.INFINITE);

		// Slides from the view's place up to logoStartOffset over animationDuration.
		loginBoxSlide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, logoStartOffset);
		loginBoxSlide.setDuration(animationDuration);
		loginBoxSlide.setAnimationListener(new LoopAnimationListener(this));

		bottomBounce = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, bottomStartOffset, Animation.RELATIVE_TO_PARENT, bottomStartOffset);
		bottomBounce.setDuration(1000);
		bottomBounce.setRepeatCount(Animation.INFINITE);

		// Holds bottomBounce, not logoBounce; it is handed to the listener of bottomSlide.
		AnimationSet logoSet = new AnimationSet(false);
		logoSet.addAnimation(bottomBounce);

		bottomSlide = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, bottomStartOffset);
		bottomSlide.setDuration(animationDuration);
		bottomSlide.setAnimationListener(new SequenceAnimationListener(this, logoSet));

		loginBoxSet = new AnimationSet(false);
		loginBoxSet.addAnimation(loginBoxSlide);

		bottomSet = new AnimationSet(false);
		bottomSet.addAnimation(bottomSlide);

		//Request the school list, sending the locally stored list version
		MyApplication.isDebugBuild();
		// The stored school-list version, 0 when never saved, is sent so the server can compare it
		// with its own.
		int schoolVersion = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).getInt("SCHOOLVERSION", 0);
		JSONObject schoolData;

		try {
			schoolData = new JSONObject();
			schoolData.put("RequestMethod", "getSchoolListVersionWithNewSchoolData");
			schoolData.put("AppSchoolListVersion", schoolVersion);
			schoolData.put("AppName", "TeacherApp");
			schoolData.put("AppOS", "Android");
			schoolData.put("AppRegion", "TW");
		}
		catch (JSONException e) {
			e.printStackTrace();
			schoolData = null;
		}

		// If building the body failed, schoolData is null and the request is sent without one.
		Request request = new JsonObjectRequest(Request.Method.POST, "https://app-server.example/webserviceapi/", schoolData, new LoadCallback(this), new DateLabelErrorListener(this));
		// 20 second timeout with one retry; with multiplier 1.0 Volley doubles the timeout, so the
		// retry waits up to 40 seconds.
		request.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
		VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(request);

		String termsOfUse = getString(R.string.terms_of_use);
		String privacyPolicy = getString(R.string.privacy_policy);
		String term = String.format(getString(R.string.terms_of_use_and_privacy_policy_remarks), termsOfUse, privacyPolicy);
		SpannableString text = new SpannableString(term);
		TermsOfUseSpan termsOfUseSpan = new TermsOfUseSpan(this);
		// Each span covers the first occurrence of its label in the formatted sentence, found by
		// indexOf.
		text.setSpan(termsOfUseSpan, term.indexOf(termsOfUse), term.indexOf(termsOfUse) + termsOfUse.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		PrivacyPolicySpan privacyPolicySpan = new PrivacyPolicySpan(this);
		text.setSpan(privacyPolicySpan, term.indexOf(privacyPolicy), term.indexOf(privacyPolicy) + privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// LinkMovementMethod lets taps reach the spans in the text; the transparent highlight
		// hides the tap background.
		remarksText.setMovementMethod(LinkMovementMethod.getInstance());
		remarksText.setText(text, TextView.BufferType.SPANNABLE);
		remarksText.setLinkTextColor(Color.BLACK);
		remarksText.setHighlightColor(Color.TRANSPARENT);
		lastUpdateText.setLinkTextColor(Color.WHITE);
		lastUpdateText.setHighlightColor(Color.TRANSPARENT);

		rsaCipher = new RsaCipher();
		context = getApplicationContext();
		accountDao = new AccountDao(context);

		// Both the image button and the text label start a login; onClick checks either id.
		loginButton.setOnClickListener(this);
		loginText.setOnClickListener(this);
		forgotPasswordText.setOnClickListener(this);
		schoolClearButton.setOnClickListener(this);
		usernameClearButton.setOnClickListener(this);
		passwordClearButton.setOnClickListener(this);

		usernameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The clear button shows only while the field has focus and is not empty; this
				// listener and the text watcher below each cover one of the two triggers.
				usernameClearButton.setVisibility((hasFocus && usernameInput.length() > 0) ? View.VISIBLE : View.INVISIBLE);
			}
		});

		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				passwordClearButton.setVisibility((hasFocus && passwordInput.length() > 0) ? View.VISIBLE : View.INVISIBLE);
			}
		});

		// Opens the school picker with request code 1; onActivityResult reads the chosen name back
		// into this field.
		schoolInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SchoolListActivity.class);
				startActivityForResult(intent, 1);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		});

		usernameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				usernameClearButton.setVisibility((s.length() > 0 && usernameInput.isFocused()) ? View.VISIBLE : View.INVISIBLE);
			}
		});

		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				passwordClearButton.setVisibility((s.length() > 0 && passwordInput.isFocused()) ? View.VISIBLE : View.INVISIBLE);
			}
		});

		// Limits the user name to 20 characters and rejects input containing special characters
		usernameInput.setFilters(new InputFilter[] { new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// The room left is counted without the replaced selection, and the inserted chunk is
				// cut to fit it.
				int keep = 20 - (dest.length() - (dend - dstart));
				// No room left (for example 20 characters with nothing selected) rejects the whole
				// insert.
				if (keep <= 0) {
					return "";
				}
				// Any listed character, space and quotes included, rejects the whole inserted
				// chunk, not just that character.
				for (int i = 0; i < source.length(); i++) {
					if ("$&<>+\\\"' ".indexOf(source.charAt(i)) >= 0) return "";
				}
				// Example: 18 characters present, "abcd" typed with no selection, keep is 2 and
				// only "ab" is inserted.
				if (keep < end - start) {
					return source.subSequence(start, start + keep);
				}
				// Returning null accepts the insert unchanged, per the InputFilter contract.
				return null;
			}
		} });

		if (appAccountID != -1) {
			// getAccount may return null, leaving the fields empty.
			lastRecord = accountDao.getAccount(appAccountID);
		} else lastRecord = null;
		if (lastRecord != null) {
			// lastRecord.endDate is used as a school code here and in onClick; the school's
			// chineseName is shown in the school field.
			School teacher = accountDao.getSchoolByCode(lastRecord.endDate);
			FileUtils.getLanguage();
			String shortName = teacher.chineseName;
			schoolInput.setText(shortName);
			usernameInput.setText(lastRecord.reference);
			passwordInput.setText(lastRecord.title);
		}

		if (accountStatus != -1) {
			// A status passed in by the caller is shown through the same mapping used for
			// controller failures.
			showLoginError(accountStatus);
		}

		finishReceiver = new LoginFinishReceiver(this);
		IntentFilter finishFilter = new IntentFilter("com.ralravik.eclassteacher.CloseApplication");
		registerReceiver(finishReceiver, finishFilter);

		progressBar.setVisibility(View.GONE);
		// The logo runs bottomSet and the splash image runs loginBoxSet; each slide carries the
		// listener set on it above.
		logo.startAnimation(bottomSet);
		splashBackground.startAnimation(loginBoxSet);
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any button action so toasts and progress are not covered.
		View currentFocus = this.getCurrentFocus();
		if (currentFocus != null) {
			((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
		}
		if (v.getId() == R.id.ib_login || v.getId() == R.id.tv_login) {
			progressBar.setVisibility(View.VISIBLE);
			setInputsEnabled(false);

			String username = usernameInput.getText().toString();
			String password = passwordInput.getText().toString();

			// The school field is matched by Chinese name first, then by English name.
			School school = accountDao.getSchoolByChineseName(schoolInput.getText().toString());
			if (school == null) {
				school = accountDao.getSchoolByEnglishName(schoolInput.getText().toString());
			}

			String errorMessage = "";
			if (school == null) {
				errorMessage = getString(R.string.school_not_found);
			} else if (username.equals("") || password.equals("")) {
				errorMessage = getString(R.string.login_info_error);
			} else {
				LoginType type = LoginType.LOGINTYPE_NEWLOGIN;
				LeaveRecord record;
				// Same school code and user name as the saved account reuse that record with the
				// new password and mark the login as an old one; anything else builds a fresh
				// record.
				if (lastRecord != null && school.schoolCode.equals(lastRecord.endDate) && username.equals(lastRecord.reference)) {
					record = lastRecord;
					record.title = password;
					type = LoginType.LOGINTYPE_OLDLOGIN;
				} else {
					record = new LeaveRecord(username, password, "T", school.schoolCode);
				}
				LoginController controller = new LoginController(record, school, rsaCipher, (MyApplication) getApplicationContext(), type);
				// The listener must be set before checkApiVersion so the result reaches onStatus
				// or onFailure.
				controller.listener = this;
				controller.checkApiVersion();
				// Returning skips the toast below. onStatus or onFailure restores the
				// inputs.
				return;
			}
			Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
			progressBar.setVisibility(View.GONE);
			setInputsEnabled(true);
		}
		else if (v.getId() == R.id.tv_forgot_password) {
			// Only an empty school field is rejected here; sendForgotPasswordRequest resolves the
			// name and re-enables the link if no school matches.
			if (!schoolInput.getText().toString().equals("")) {
				forgotPasswordText.setEnabled(false);
				sendForgotPasswordRequest();
			} else {
				String errorMessage = getString(R.string.school_not_found);
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
			}
		}
		else if (v.getId() == R.id.btn_school_clear){
			schoolInput.setText("");
		}
		else if (v.getId() == R.id.btn_username_clear) {
			usernameInput.setText("");
		}
		else if (v.getId() == R.id.btn_password_clear) {
			passwordInput.setText("");
		}
	}

	@Override
	public void onFailure(int accountStatus, int returnCode) {
		// Only returnCode picks the message; accountStatus is not used.
		showLoginError(returnCode);

		progressBar.setVisibility(View.GONE);
		setInputsEnabled(true);
	}

	/**
	 * The forgot-password link is not part of this set; that flow toggles it on its own.
	 */
	public void setInputsEnabled(boolean enabled) {
		schoolInput.setEnabled(enabled);
		usernameInput.setEnabled(enabled);
		passwordInput.setEnabled(enabled);
		loginButton.setEnabled(enabled);

		if (enabled) {
			schoolInput.setTextColor(Color.BLACK);
			usernameInput.setTextColor(Color.BLACK);
			passwordInput.setTextColor(Color.BLACK);
		}
		else {
			schoolInput.setTextColor(getResources().getColor(R.color.gray));
			usernameInput.setTextColor(getResources().getColor(R.color.gray));
			passwordInput.setTextColor(getResources().getColor(R.color.gray));
		}
	}

	public final void showLoginError(int returnCode) {
		String errorMessage = "";

		// Codes 7, 4, 3 and 2 map to their messages; any other code leaves the text empty and an
		// empty toast is shown.
		switch (returnCode) {
			case 7:
				errorMessage = getString(R.string.not_teacher_account);
				break;
			case 4:
				errorMessage = getString(R.string.invalid_license);
				break;
			case 3:
				errorMessage = getString(R.string.internet_request_error);
				break;
			case 2:
				errorMessage = getString(R.string.login_info_error);
				break;
		}

		Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
	}

	public void sendForgotPasswordRequest() {
		// Body shape: {"eClassRequest":{"RequestMethod":"ForgetPasswordVersion"}}.
		JSONObject request = new JSONObject();

		try {
			JSONObject innerRequest = new JSONObject();
			innerRequest.put("RequestMethod", "ForgetPasswordVersion");
			request.put("eClassRequest", innerRequest);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		request.toString();

		MyApplication.debugLog();
		School school = accountDao.getSchoolByChineseName(schoolInput.getText().toString());

		// Same Chinese-then-English lookup as the login path.
		if (school == null) {
			school = accountDao.getSchoolByEnglishName(schoolInput.getText().toString());
		}
		if (school == null) {
			String str = getString(R.string.school_not_found);
			Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
			// The link was disabled by onClick, so each early exit must enable it again.
			forgotPasswordText.setEnabled(true);
			return;
		}

		// school.intranetUrl is used as the base address, so it must end with a slash for the path to
		// join correctly.
		String url = school.intranetUrl + "eclassappapi/index.php";
		MyApplication.debugLog();
		JsonObjectRequest forgotPasswordRequest = new JsonObjectRequest(Request.Method.POST, school.intranetUrl + "eclassappapi/index.php",
				request,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject responseJSON) {
						DialogFragment dialog;
						Bundle bundle = new Bundle();
						// The bundle carries the school field's text, the typed name, under the
						// key schoolCode.
						bundle.putString("schoolCode", schoolInput.getText().toString());

						responseJSON.toString();
						MyApplication.debugLog();

						try {
							String returnResult = responseJSON.getString("ReturnResult");
							// Only ReturnResult "Y" opens a dialog: a nested Result of 2 shows
							// ForgotPasswordFragment, no nested Result shows ForgotPasswordDialog,
							// and other values show nothing.
							if (returnResult.equals("Y")) {
								JSONObject result = responseJSON.getJSONObject("Result");
								if (result.has("Result")) {
									int type = Integer.parseInt(result.getString("Result"));

									if (type == 2) {
										dialog = new ForgotPasswordFragment();
										dialog.setArguments(bundle);
										dialog.show(getSupportFragmentManager(), null);
									}
								}
								else {
									dialog = new ForgotPasswordDialog();
									dialog.setArguments(bundle);
									dialog.show(getSupportFragmentManager(), null);
								}
							}

							// Reached for any ReturnResult, so the link is usable again after a
							// reply.
							forgotPasswordText.setEnabled(true);
						}
						catch (JSONException e) {
							// A missing key or wrong type in the reply lands here and still
							// re-enables the link.
							forgotPasswordText.setEnabled(true);
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.toString();
						MyApplication.debugLog();

						// Network errors and timeouts also re-enable the link.
						forgotPasswordText.setEnabled(true);
					}
				});
		// Same 20 second timeout and single retry as the school-list request.
		forgotPasswordRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));

		VolleyManager.getInstance(app).getRequestQueue().add(forgotPasswordRequest);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode is checked, not requestCode; the picker must return 1 with a school_name
		// extra.
		if(resultCode == 1){
			String schoolName = data.getStringExtra("school_name");
			schoolInput.setText(schoolName);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Matches the registerReceiver call in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(finishReceiver);
	}

	/**
	 * Shows the login form and fades its parts in over 200 ms.
	 */
	public void showLoginViews() {
		lastUpdateText.setVisibility(View.VISIBLE);
		remarksText.setVisibility(View.VISIBLE);
		remarksText.animate().alpha(1.0f).setDuration(200);

		loginBox.setVisibility(View.VISIBLE);
		loginBox.animate().alpha(1.0f).setDuration(200);

		schoolInput.setVisibility(View.VISIBLE);
		schoolIcon.setVisibility(View.VISIBLE);

		bottomView.setVisibility(View.VISIBLE);
		bottomView.animate().alpha(1.0f).setDuration(200);
		// 242 of 255 leaves the box background about 95% opaque.
		loginBox.getBackground().setAlpha(242);

		usernameInput.setVisibility(View.VISIBLE);
		passwordInput.setVisibility(View.VISIBLE);
		loginButton.setVisibility(View.VISIBLE);
		loginText.setVisibility(View.VISIBLE);
		usernameIcon.setVisibility(View.VISIBLE);
		passwordIcon.setVisibility(View.VISIBLE);
		forgotPasswordText.setVisibility(View.VISIBLE);
	}
}
