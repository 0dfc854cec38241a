/*
 * Shows the account screen and gives it one way out, to the login screen. On creation it sets the
 * layout and task description, then reads the stored accounts from AccountDao and, for each one,
 * the session string kept in shared preferences under a key built from that record's status.
 * Button1's click goes through the static returnToLogin, which calls openLoginActivity. That
 * method starts LoginActivity and finishes this activity.
 */
package account;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import app.util.FileUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.login.LoginActivity;

import app.database.AccountDao;
import app.model.LeaveRecord;

import java.util.ArrayList;
import java.util.Iterator;

public class AccountActivity extends AppCompatActivity {

    public AccountDao am;

    public static void returnToLogin(AccountActivity v) {
        v.openLoginActivity();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        int sdkVersion = Build.VERSION.SDK_INT;
        setTaskDescription(FileUtils.getTaskDescription());

        // The DAO gets the application context rather than the activity.
        am = new AccountDao(getApplicationContext());

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
        ArrayList accounts = am.getAccounts(false);
        Iterator i = accounts.iterator();
        while(i.hasNext()) {
            LeaveRecord record = (LeaveRecord)i.next();
            // The record's status is the number that keys its session entry, so a record with
            // status 3 reads "SessionID3", or an empty string if that key was never stored.
            int user=record.status;

            String psw = record.reference+"";
            if(MyApplication.isDebugBuild()) psw += ("("+user+")");

            String sessionID = settings.getString("SessionID"+user, "");
            if(MyApplication.isDebugBuild()) {
                sessionID += ("("+user+")");
            }

        }

        // Holds the account count as text, for example "2" for two accounts, or "2(0)" in a debug
        // build.
        String printStr = "";
        printStr += (accounts.size())+"";

        if(MyApplication.isDebugBuild()) {
            printStr += ("("+0+")");
        }

        Button button1 = (Button)findViewById(R.id.button1);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { returnToLogin(AccountActivity.this); }
        });
    }

    /**
     * Finishing after the start takes this screen off the back stack, so Back from the login
     * screen does not return here.
     */
    public final void openLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

}
