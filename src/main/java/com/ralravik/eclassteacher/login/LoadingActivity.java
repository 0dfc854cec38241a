/*
 * Runs the app's start-up. onCreate sizes the splash views for the screen, then asks for the
 * storage and camera permissions, showing an explanation dialog before each request. Two counters
 * track grants and answers. Once every answer is in and all were granted, runSetupTask starts
 * LoadingTask, which calls requestSchoolList. The server reply may first raise an app-update
 * prompt; otherwise handleSchoolList replaces the local school_info table when the server's list
 * version is newer than the stored SCHOOLVERSION. proceedToLogin then opens LoginActivity, or runs
 * a LoginController check whose onStatus or onFailure callback opens MainActivity or
 * LoginActivity.
 */
package com.ralravik.eclassteacher.login;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import app.util.FileUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import app.login2.FinishActivityOnClickListener;
import app.login2.LoadingFinishReceiver;
import app.login2.LoadingUpdateListener;
import app.model.LeaveRecord;
import app.model.School;
import app.api.request.EClassRequestBuilder;
import app.api.request.ResponseParser;
import app.crypto.RsaCipher;
import app.database.AccountDao;
import app.login.LoginController;
import app.login.LoginType;
import app.data.queue.VolleyManager;
import app.update.UpdateChecker;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Start-up page of the app: asks for the needed permissions, refreshes the local school list
 * and then opens either the login page or the main page.
 */
public class LoadingActivity extends AppCompatActivity implements LoginController.LoginCallback {

    //Controls
    public TextView loginButton;
    public TextView loginTitleView;
    public TextView forgotPasswordView;
    public EditText passwordInput;
    public EditText userNameInput;
    public ImageView logoView;
    public ImageView backgroundView;
    public RelativeLayout container;

    //Local Databases and controllers
    public AccountDao schoolDatabase;
    public SharedPreferences prefs;
    /**
     * Created by LoadingTask before requestSchoolList runs, and handed to LoginController in
     * proceedToLogin. It is null until the task has started.
     */
    public RsaCipher schoolData;
    public EClassRequestBuilder schoolRequests;
    public ResponseParser schoolParser;

    /**
     * Number of stored accounts found by the last proceedToLogin call; zero sends the user
     * straight to the login page.
     */
    public int accountCount;
    public MyApplication app;

    /**
     * Registered in onCreate and unregistered in onDestroy, so the two calls must stay paired.
     * Unregistering a receiver that was never registered throws IllegalArgumentException.
     */
    public BroadcastReceiver closeReceiver;

    /**
     * Permissions asked for but not yet granted. It is decremented only on a grant, so loading may
     * start only when it is zero.
     */
    public int pendingPermissionCount = 0;
    /**
     * Permission requests not yet answered, granted or not. It is decremented on every answer, so
     * it reaching zero means every dialog has been resolved.
     */
    public int unansweredPermissionCount = 0;

    /**
     * onCreate sets up the layout, asks for the missing permissions and starts the LoadingTask
     * once every permission is granted.
     *
     * @param savedInstanceState saved data from previous session.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login); //Set the layout resource

        // The cast requires the application class to be MyApplication; any other application class
        // throws ClassCastException here.
        app = (MyApplication) getApplicationContext(); //Get the MyApplication class (which extends from android.app.Application class).

        MyApplication.isDebugBuild();

        //Task description for the recent-apps overview
        setTaskDescription(FileUtils.getTaskDescription());

        // On API 24 and up the locale is also applied to the activity context; the application
        // context gets it on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileUtils.applyLocale(this);
        }

        FileUtils.applyLocale(getApplicationContext());

        FileUtils.getLanguage();

        MyApplication.isDebugBuild();

        this.schoolRequests = new EClassRequestBuilder();
        this.schoolParser = new ResponseParser();

        this.schoolDatabase = new AccountDao(getApplicationContext());
        ArrayList<LeaveRecord> schoolAccouints = schoolDatabase.getAccounts(true);
        for (LeaveRecord f: schoolAccouints) {
            String accountInfo = "Account: " + f.reference;
            MyApplication.isDebugBuild();
            String accountStatus = "Account Status: " + f.days;
            MyApplication.isDebugBuild();
        }

        // Private preferences; the key SCHOOLVERSION stores the version of the school list saved
        // in the local database.
        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        container = findViewById(R.id.container);
        backgroundView = findViewById(R.id.iv_splash_background);
        logoView = findViewById(R.id.iv_eClassLogo);
        forgotPasswordView = findViewById(R.id.tv_forgot_password);
        loginTitleView = findViewById(R.id.tv_login_title);
        userNameInput = findViewById(R.id.et_userName);
        passwordInput = findViewById(R.id.et_password);
        loginButton = findViewById(R.id.tv_login);

        // Screen size comes from the default display in pixels, while dpi is the density scale
        // factor (1.0 for mdpi, 2.0 for xhdpi). The branches below test both, and the first match
        // wins.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        float dpi = getResources().getDisplayMetrics().density;
        float multiplier = 1.5f;

        //Set margins for background and logo for determining different screen sizes
        if (metrics.heightPixels > 2000 && metrics.widthPixels > 1500 && dpi <= 3.0) {
            // Large screens get a fixed 200px plus 10% of the height. For example, at 1600x2560
            // and density 2.0 the top padding is 200 + 256 = 456px, and the scale drops to 1.2.
            backgroundView.setPadding(0, (int)(200 + (0.1f * metrics.heightPixels)), 0, 0);
            logoView.setPadding(0, (int)(200 + (0.1f * metrics.heightPixels)), 0, 0);
            multiplier = 1.2f;
        } else if (dpi <= 1.5) {
            backgroundView.setPadding(0, (int)(0.05f * metrics.heightPixels), 0, 0);
            logoView.setPadding(0, (int)(0.05f * metrics.heightPixels), 0, 0);
            multiplier = 1.5f;
        } else if (dpi <= 2 && metrics.heightPixels <= 1280) {
            // Screens at density 2.0 or lower that are at most 1280px tall use their own
            // background and logo images, as well as 10% padding.
            backgroundView.setImageDrawable(getResources().getDrawable(R.drawable.bg_t3));
            logoView.setImageDrawable(getResources().getDrawable(R.drawable.bg_t4));
            backgroundView.setPadding(0, (int)(0.1f * metrics.heightPixels), 0, 0);
            logoView.setPadding(0, (int)(0.1f * metrics.heightPixels), 0, 0);
            multiplier = 1.3f;
        } else if (dpi <= 2 && metrics.heightPixels <= 1440) {
            backgroundView.setPadding(0, (int)(0.05f * metrics.heightPixels), 0, 0);
            logoView.setPadding(0, (int)(0.05f * metrics.heightPixels), 0, 0);
            multiplier = 1.45f;
        } else if (dpi <= 3){
            backgroundView.setPadding(0, (int)(0.1f * metrics.heightPixels), 0, 0);
            logoView.setPadding(0, (int)(0.1f * metrics.heightPixels), 0, 0);
            multiplier = 1.5f;
        } else {
            backgroundView.setPadding(0, (int)(0.1f * metrics.heightPixels), 0, 0);
            logoView.setPadding(0, (int)(0.1f * metrics.heightPixels), 0, 0);
            multiplier = 1.7f;
        }

        //Enlarge logo
        logoView.setScaleX(multiplier);
        logoView.setScaleY(multiplier);
        backgroundView.setScaleX(multiplier);
        backgroundView.setScaleY(multiplier);

        //Set the loading page background
        container.setBackgroundResource(R.drawable.bg_t1);

        //Display App Version
        ((TextView) findViewById(R.id.tv_app_version)).setText("v1.2.3.a.pro.21.03.03");

        // Listens for the close broadcast with this action; the action string must match whatever
        // sender broadcasts it.
        closeReceiver = new LoadingFinishReceiver(this);
        IntentFilter filter = new IntentFilter("com.ralravik.eclassteacher.CloseApplication");
        registerReceiver(closeReceiver, filter);

        //Ask for the storage and camera permissions
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both counters rise together for each missing permission. The storage check always
            // tests write access, but below API 26 the dialog uses code 2, which requests read
            // access instead.
            pendingPermissionCount++;
            unansweredPermissionCount++;
            if (Build.VERSION.SDK_INT >= 26) {
                showPermissionRationale(1);
            } else {
                showPermissionRationale(2);
            }
        }

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            pendingPermissionCount++;
            unansweredPermissionCount++;
            showPermissionRationale(4);
        }

        // With nothing missing, loading starts at once. Otherwise it starts only from
        // onRequestPermissionsResult once all answers are in.
        if (pendingPermissionCount == 0) {
            runSetupTask();
        }
    }

    /**
     * If the Destroy is triggered, unregister close receiver from listening
     */
    @Override
    public void onDestroy() {
        MyApplication.isDebugBuild();
        super.onDestroy();
        // Unregistered after super.onDestroy, so the receiver can still fire until the activity is
        // fully torn down.
        unregisterReceiver(closeReceiver);
    }

    /**
     * Once every permission request is answered, start loading if all were granted, otherwise show a warning.
     *
     * @param requestCode requestCode The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions permissions The requested permissions.
     * @param grantResults grantResults The grant results for the corresponding permissions which is either PERMISSION_GRANTED or
     *        PERMISSION_DENIED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Every code from 1 to 4 is handled the same way: a grant lowers the pending count, and
        // any answer lowers the unanswered count. Codes outside 1 to 4 change neither count.
        switch (requestCode) {
            case 1:
                // An empty grantResults (the request was interrupted) counts as answered but not
                // granted.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pendingPermissionCount--;
                }
                unansweredPermissionCount--;
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pendingPermissionCount--;
                }
                unansweredPermissionCount--;
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pendingPermissionCount--;
                }
                unansweredPermissionCount--;
                break;
            case 4:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pendingPermissionCount--;
                }
                unansweredPermissionCount--;
                break;
        }

        // For example, if both permissions are missing, the counts start at 2 and 2. Granting
        // storage leaves 1 and 1. Denying camera leaves 1 and 0, so the warning dialog opens
        // instead of loading.
        if (unansweredPermissionCount == 0) {
            if (pendingPermissionCount == 0) {
                runSetupTask();
            } else {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setPositiveButton(getString(R.string.confirm), new FinishActivityOnClickListener(this, this));
                dialog.setMessage(getString(R.string.no_permission_close_app));
                // The dialog cannot be dismissed without its button, so the only way forward is
                // the confirm listener.
                dialog.setCancelable(false);
                dialog.create().show();
            }
        }
    }

    /**
     * If there is no account, direct user to Login Page, if there is user(s), try to get user's API version
     */
    public final void proceedToLogin() {
        MyApplication.isDebugBuild();
        // The first account in the list is treated as the latest one.
        ArrayList<LeaveRecord> accounts = schoolDatabase.getAccounts(false);
        accountCount = accounts.size();
        if (accountCount == 0) { //The app is not logged in yet, show login page
            // Passing -1 for both values makes startLoginActivity leave those extras out of the
            // bundle.
            startLoginActivity(-1, -1);
        } else if (accountCount > 0) {
            LeaveRecord latestAccount = accounts.get(0);
            String accountLog = "" + latestAccount.status;
            MyApplication.isDebugBuild();

            //Only an account in one of these states goes through the API version check
            if (!latestAccount.title.equals("") && (latestAccount.days == 1 || latestAccount.days == 3 || latestAccount.days == 4 || latestAccount.days == 2)) {
                String schoolCode = latestAccount.endDate;
                School school = schoolDatabase.getSchoolByCode(schoolCode);
                // schoolData must already be set here, which holds because LoadingTask assigns it
                // before sending the request that leads to this call.
                LoginController loginController = new LoginController(latestAccount, school, schoolData, (MyApplication)getApplicationContext(), LoginType.LOGINTYPE_OLDLOGIN);
                loginController.listener = this;
                loginController.checkApiVersion();
            } else {
                // The account's status value is passed as the account ID argument; if status is
                // -1, no AppAccountID extra is added.
                startLoginActivity(latestAccount.status, -1);
            }
        }
    }

    /**
     * Req the latest school list from server
     */
    public final void requestSchoolList() {
        MyApplication.isDebugBuild();
        // The default of 0 means a first launch treats any server list version above 0 as newer.
        int clientVersion = prefs.getInt("SCHOOLVERSION", 0);
        JSONObject jsonObjectRequest = null;
        try {
            jsonObjectRequest = schoolRequests.schoolListVersionRequest(clientVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Activity thisActivity = this;

        // The listener is built with this activity and the version that was sent. Inside
        // onResponse, this refers to that listener, which is what LoadingUpdateListener receives.
        Request req = new JsonObjectRequest(Request.Method.POST, "http://schoolapi.example/webserviceapi/", jsonObjectRequest, new SchoolListListener(this, clientVersion) {
            @Override
            public void onResponse(Object result) {
                JSONObject response = (JSONObject) result;

                MyApplication.isDebugBuild();

                try {
                    JSONObject methodResult;

                    methodResult = response.getJSONObject("MethodResult");
                    // If SchoolListVersion is missing it stays 0, so handleSchoolList never
                    // replaces the table for that reply.
                    int schoolDataVersion = 0;
                    try {
                        schoolDataVersion = methodResult.getInt("SchoolListVersion");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // If LatestAppVersion or one of its fields is missing, the values already read
                    // are kept and the rest stay 0.
                    int latestAppVersion = 0;
                    int latestForceUpdate = 0;
                    try {
                        JSONObject appVersion = methodResult.getJSONObject("LatestAppVersion");
                        latestAppVersion = appVersion.getInt("VersionCode");
                        latestForceUpdate = appVersion.getInt("ForceUpdate");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //Offer the app update first if a newer version exists, otherwise handle the school list now
                    UpdateChecker updateChecker = new UpdateChecker(thisActivity, latestAppVersion);
                    updateChecker.listener = new LoadingUpdateListener(this, schoolDataVersion, methodResult);
                    // When an update is offered, the school-list handling is not run here.
                    // LoadingUpdateListener holds schoolDataVersion and methodResult to continue
                    // it after the dialog, and ForceUpdate equal to 1 shows the forced variant.
                    if (updateChecker.updateLevel > updateChecker.versionCode) {
                        updateChecker.showUpdateDialog(latestForceUpdate == 1);
                        return;
                    }
                    handleSchoolList(clientVersion, schoolDataVersion, methodResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                    proceedToLogin();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                MyApplication.isDebugBuild();
                // On a network or server error the app keeps its current school list and still
                // continues to the account check.
                proceedToLogin();
            }
        });
        // Timeout of 20000 ms with one retry, and a backoff multiplier of 1.0, so the retry uses
        // the same timeout.
        req.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        VolleyManager.getInstance(getApplicationContext()).getRequestQueue().add(req);
    }

    /**
     * Replaces the local school list when the server has a newer version, then continues to login
     */
    public final void handleSchoolList(int clientVersion, int schoolDataVersion, JSONObject methodResult) {
        ArrayList<School> schools = new ArrayList<>();
        // Nothing is replaced unless the server's version is newer. If parsing fails or yields no
        // schools, the table and the stored version stay as they were, so the next launch tries
        // again.
        if (clientVersion < schoolDataVersion) {
            //Return and update local database
            try {
                JSONArray newSchoolData = methodResult.getJSONArray("NewSchoolData");
                schools = schoolParser.parseSchools(newSchoolData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (schools.size() != 0) {
                schoolDatabase.openDatabase(AccountDao.dbKey);
                // All rows are deleted before the new rows are inserted, and the stored version is
                // only advanced after the inserts.
                schoolDatabase.db.execSQL("DELETE FROM school_info");
                schoolDatabase.closeDatabase();
                schoolDatabase.openDatabase(AccountDao.dbKey);
                int rowCount = 0;
                String value = "";
                ArrayList<Object> bindArgs = new ArrayList<>();
                for (int i = 0; i < schools.size(); i++) {
                    School school = schools.get(i);
                    // Commas go only between row groups, so the first group in each batch has
                    // none.
                    if (rowCount != 0) {
                        value = value + ", ";
                    }
                    //(SchoolCode, SchoolChineseName, SchoolEnglishName, SchoolType, Region, IntranetURL)
                    value = value + "(?, ?, ?, ?, ?, ?)";
                    bindArgs.add(String.valueOf(school.schoolCode)); //SchoolCode
                    bindArgs.add(String.valueOf(school.chineseName)); //SchoolChineseName
                    bindArgs.add(String.valueOf(school.englishName)); //SchoolEnglishName
                    bindArgs.add(String.valueOf(school.schoolType)); //SchoolType
                    bindArgs.add(String.valueOf(school.region)); //Region
                    bindArgs.add(String.valueOf(FileUtils.toDbValue(school.intranetUrl))); // IntranetURL

                    rowCount++;
                    //Insert in batches of 100 rows
                    if (i == schools.size() - 1 || rowCount > 0 && rowCount % 100 == 0) {
                        String insertSQL = "INSERT INTO school_info (SchoolCode, SchoolChineseName, SchoolEnglishName, SchoolType, Region, IntranetURL) VALUES " + " " + value;

                        //Execute sql statement
                        schoolDatabase.db.execSQL(insertSQL, bindArgs.toArray());
                        // Resetting all three batch values keeps each INSERT matched to its own
                        // bound arguments.
                        value = "";
                        rowCount = 0;
                        bindArgs.clear();
                    }
                }
                schoolDatabase.closeDatabase();
                // commit writes synchronously, so the new version is stored before proceedToLogin
                // runs.
                prefs.edit().putInt("SCHOOLVERSION", schoolDataVersion).commit();
            }
        }
        // Runs whether or not the list was replaced, so every path through the reply reaches the
        // account check.
        proceedToLogin();
    }

    /**
     * Reply handler of the school-list request. LoadingUpdateListener resumes the school-list
     * handling after the update prompt with the activity and the sent list version (count).
     */
    public abstract static class SchoolListListener implements Response.Listener {
        /**
         * Kept final so LoadingUpdateListener can read the activity and the sent version (count)
         * after an update prompt.
         */
        public final LoadingActivity activity;
        public final int count;

        public SchoolListListener(LoadingActivity activity, int count) {
            this.activity = activity;
            this.count = count;
        }
    }

    /**
     * The login check succeeded: open the main page with the account data
     */
    @Override
    public void onStatus(int newSID, int newPINCodeNeeded, int apiVersion) {
        MyApplication.isDebugBuild();
        MyApplication.isDebugBuild();
        Intent intent = new Intent(this, MainActivity.class);
        Bundle bundle = new Bundle();
        // The keys map as follows: newSID goes under AppAccountID, newPINCodeNeeded under
        // AppTeacherID, and apiVersion under AccountStatus.
        bundle.putInt("AppAccountID", newSID);
        bundle.putInt("AppTeacherID", newPINCodeNeeded);
        bundle.putInt("AccountStatus", apiVersion);
        intent.putExtras(bundle);
        startActivity(intent);
        MyApplication.isDebugBuild();
        // finish removes the loading page, so Back from the main page does not return here.
        finish();
    }

    /**
     * The login check failed: open the login page with the account data
     */
    @Override
    public void onFailure(int newSID, int newPINCodeNeeded) {
        MyApplication.isDebugBuild();
        startLoginActivity(newSID, newPINCodeNeeded);
    }

    /**
     * Start the login activity and pass the data to the LoginActivity
     */
    public final void startLoginActivity(int newSID, int newPINCodeNeeded) {
        MyApplication.isDebugBuild();
        Intent intent = new Intent(this, LoginActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("DoAnimation", true);
        // -1 marks a value that is not passed on; any other value, including 0, is put into the
        // bundle.
        if (newSID != -1) { bundle.putInt("AppAccountID", newSID); }
        if (newPINCodeNeeded != -1) { bundle.putInt("AccountStatus", newPINCodeNeeded); }
        intent.putExtras(bundle);
        startActivity(intent);
        MyApplication.isDebugBuild();
        // Zero animations make the switch to the login page instant, leaving the animation to the
        // DoAnimation flag.
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Starts the background loading of the school list
     */
    public final void runSetupTask() {
        LoadingTask setupTask = new LoadingTask(this);
        // The setup work runs in the task's doInBackground, off the UI thread.
        setupTask.execute();
    }

    /**
     * Request permission for the feature that needs the permission, with custom alert
     *
     * @param permissionRequestCode id for requesting permission in onResult
     */
    public final void showPermissionRationale(final int permissionRequestCode) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so the permission request is always sent, and its answer
        // always reaches onRequestPermissionsResult to lower the counters.
        dialog.setPositiveButton(R.string.understand, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                switch (permissionRequestCode) {
                    case 1:
                        //Use storage
                        androidx.core.app.ActivityCompat.requestPermissions(LoadingActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        break;
                    case 2:
                        //Use storage
                        androidx.core.app.ActivityCompat.requestPermissions(LoadingActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                        break;
                    case 3:
                        //Use microphone
                        androidx.core.app.ActivityCompat.requestPermissions(LoadingActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, permissionRequestCode);
                        break;
                    case 4:
                        //Use camera
                        androidx.core.app.ActivityCompat.requestPermissions(LoadingActivity.this, new String[]{Manifest.permission.CAMERA}, permissionRequestCode);
                        break;
                }
            }
        });
        String message = "";
        // Codes 1 and 2 share the storage text; any code outside 1 to 4 shows an empty message.
        switch (permissionRequestCode) {
            case 1:
            case 2:
                message = getString(R.string.permission_storage_explantion);
                break;
            case 3:
                message = getString(R.string.permission_record_audio_explantion);
                break;
            case 4:
                message = getString(R.string.permission_camera_explantion);
                break;
        }
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.create().show();
    }
}
