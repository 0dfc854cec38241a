/*
 * Robolectric tests for LoginActivity on a newly installed app. freshApp starts and resets the
 * school server, clears the app's data and pauses the choreographer. open builds the page as at a
 * first start and waits for lastUpdateText to fill. So every test begins after
 * getSchoolListVersionWithNewSchoolData has been logged. Each test then checks the toast or page
 * it reaches and the exact calls in the server log.
 */
package com.ralravik.eclassteacher.login;

import static fixture.SignedInTeacher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.database.AccountDao;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.settings.PrivacyPolicyActivity;
import com.ralravik.eclassteacher.settings.TermsOfUseActivity;

import fixture.SignedInTeacher;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The date is taken once, when the class loads, in the parenthesised yyyy-MM-dd form that
     * lastUpdateText shows.
     */
    private static final String TODAY = "( " + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " )";
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = freshApp();
    }

    /** A newly installed app, and the stand-in on the addresses the app names, as its data files say. */
    static SchoolServer freshApp() throws Exception {
        SchoolServer server = SchoolServer.start();
        server.reset();
        SignedInTeacher.freshApp();
        ShadowChoreographer.setPaused(true); // the login page's animations never end
        return server;
    }

    /** As LoadingActivity opens it for a first start, once the school list has come. */
    static LoginActivity open() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("DoAnimation", true)).setup().get();
        // lastUpdateText is filled once the school list has been handled, so a non-empty text
        // marks the page as ready.
        idleUntil(() -> login.lastUpdateText.length() > 0);
        return login;
    }

    @Test
    public void pickedSchoolAndAccountEndInTheLicenceMessage() throws Exception {
        LoginActivity login = open();
        assertEquals(TODAY, login.lastUpdateText.getText().toString());

        login.schoolInput.performClick();
        // The picker is started for a result, run as its own activity, and its result is handed
        // back to the login page by hand.
        ShadowActivity.IntentForResult pick = shadowOf(login).getNextStartedActivityForResult();
        SchoolListActivity list = Robolectric.buildActivity(SchoolListActivity.class, pick.intent).setup().get();
        ((EditText) list.findViewById(R.id.et_school_search)).setText("sunrise");
        RecyclerView schools = list.findViewById(R.id.rv_school_list);
        idleUntil(() -> schools.getAdapter().getItemCount() == 1);
        // Measuring and laying out the list makes the RecyclerView create the holder at position 0
        // so it can be clicked.
        schools.measure(0, 0);
        schools.layout(0, 0, 1000, 1000);
        schools.findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(login).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("晨曦小學", login.schoolInput.getText().toString());

        login.usernameInput.setText("tchan");
        login.passwordInput.setText("chalk2021");
        login.loginButton.performClick();
        idleUntil(() -> login.loginButton.isEnabled());
        // The account's login stops after PublicKey with the licence message, and the button is
        // enabled again.
        assertEquals(login.getString(R.string.invalid_license), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("getSchoolListVersionWithNewSchoolData", "ApiKeyVersion", "PublicKey"), server.log);
    }

    @Test
    public void unknownSchoolAndEmptyFieldsAreRefusedWithoutACall() throws Exception {
        LoginActivity login = open();
        login.usernameInput.setText("tchan");
        login.passwordInput.setText("chalk2021");
        login.schoolInput.setText("Moonset School");
        login.loginButton.performClick();
        // An unknown school is refused before any request.
        assertEquals(login.getString(R.string.school_not_found), ShadowToast.getTextOfLatestToast());

        login.schoolInput.setText("Sunrise Primary School");
        login.passwordInput.setText("");
        // The login text runs the same checks as the button, so an empty password is refused.
        login.loginText.performClick();
        assertEquals(login.getString(R.string.login_info_error), ShadowToast.getTextOfLatestToast());

        login.schoolInput.setText("");
        login.forgotPasswordText.performClick();
        assertEquals(login.getString(R.string.school_not_found), ShadowToast.getTextOfLatestToast());
        // Only the school-list call from opening the page reached the server.
        assertEquals(Arrays.asList("getSchoolListVersionWithNewSchoolData"), server.log);
    }

    @Test
    public void unreachableServerLeavesTodayAndANetworkError() throws Exception {
        // The server is restarted in finally, so later tests find it running.
        SchoolServer.stop();
        try {
            AccountDao schools = new AccountDao(RuntimeEnvironment.getApplication());
            // A school row is written straight into the account database, so the page can resolve
            // the school without the server.
            schools.openDatabase(AccountDao.dbKey); // stored by an earlier start
            schools.db.execSQL("INSERT INTO school_info (SchoolCode, SchoolChineseName, SchoolEnglishName, SchoolType, Region, IntranetURL) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[] {"SRPS", "晨曦小學", "Sunrise Primary School", "P", "TW", "http://school.example/"});
            schools.closeDatabase();
            LoginActivity login = open();
            // Even with the list request failing, the last-update text shows today.
            assertEquals(TODAY, login.lastUpdateText.getText().toString());

            login.schoolInput.setText("晨曦小學");
            login.usernameInput.setText("tchan");
            login.passwordInput.setText("chalk2021");
            login.loginButton.performClick();
            idleUntil(() -> login.loginButton.isEnabled());
            assertEquals(login.getString(R.string.internet_request_error), ShadowToast.getTextOfLatestToast());
        } finally {
            SchoolServer.start();
        }
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() throws Exception {
        LoginActivity login = open();
        Spannable remarks = (Spannable) login.remarksText.getText();
        // The remarks text holds the terms link first and the privacy link second.
        ClickableSpan[] links = remarks.getSpans(0, remarks.length(), ClickableSpan.class);
        links[0].onClick(login.remarksText);
        assertEquals(TermsOfUseActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        links[1].onClick(login.remarksText);
        Intent privacy = shadowOf(login).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), privacy.getComponent().getClassName());
        PrivacyPolicyActivity page = Robolectric.buildActivity(PrivacyPolicyActivity.class, privacy).setup().get();
        // The privacy page loads the portal's privacy address with the zh_TW language parameter.
        assertEquals("http://apps.portal.example/privacy_policy/index.php?parLang=zh_TW", shadowOf(page.webView).getLastLoadedUrl());
        assertEquals(login.getString(R.string.privacy_policy), ((androidx.appcompat.widget.Toolbar) page.findViewById(R.id.toolbar)).getTitle());
    }
}
