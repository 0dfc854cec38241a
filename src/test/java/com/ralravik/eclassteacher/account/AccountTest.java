/*
 * Robolectric tests for the account actions reached from the main drawer: change password, change
 * email, logout, and the terms, about and settings pages. Static helpers open
 * AccountChangePasswordActivity from an intent carrying the teacher and account ids. They fill its
 * three fields and press the confirm menu item, then wait for the dialog that answers. Each
 * password test follows the order open, confirm, answer. Outcomes are checked in the local
 * AccountDao and TeacherDao records and in the school server's teacher record. Where no request
 * should be made, the server's method log is checked instead.
 */
package com.ralravik.eclassteacher.account;

import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;

import app.about.AboutUsFragment;
import app.about.TermsOfUseFragment;
import app.database.AccountDao;
import app.database.TeacherDao;
import app.emailinput.EmailInputDialog;
import app.model.LeaveRecord;

import com.google.android.material.textfield.TextInputLayout;
import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.login.LoginActivity;
import com.ralravik.eclassteacher.main.MainActivity;
import com.ralravik.eclassteacher.main.MainActivityTest;
import com.ralravik.eclassteacher.settings.SettingActionBarActivity;

import fixture.MainScreen;
import fixture.SignedInTeacher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The change-password screen as the drawer item opens it, with its menu (made on the next frame). */
    static AccountChangePasswordActivity changePassword(Intent intent) {
        // setup() runs create, start and resume; the idle() that follows lets confirm find
        // item_confirm when it clicks the menu.
        AccountChangePasswordActivity screen = Robolectric.buildActivity(AccountChangePasswordActivity.class, intent).setup().get();
        idle();
        return screen;
    }

    static AccountChangePasswordActivity changePassword(SignedInTeacher t) {
        // The extras use the same keys the drawer's intent carries, with ids taken from the
        // signed-in teacher.
        return changePassword(new Intent(RuntimeEnvironment.getApplication(), AccountChangePasswordActivity.class)
                .putExtra("appTeacherID", t.teacherId).putExtra("appAccountID", t.accountId));
    }

    /** Types the three fields and taps the confirm item. */
    static void confirm(AccountChangePasswordActivity screen, String current, String password, String retyped) {
        screen.currentPasswordEditText.setText(current);
        screen.newPasswordEditText.setText(password);
        screen.retypePasswordEditText.setText(retyped);
        // All three fields are set before the click, so validation reads the current, new and
        // retyped values together.
        shadowOf(screen).clickMenuItem(R.id.item_confirm);
    }

    /** The dialog the screen shows once the school has answered. */
    static AlertDialog answer() throws InterruptedException {
        // The wait ends as soon as any alert dialog has been shown in this test, and that latest
        // dialog is returned.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void changePasswordFromTheDrawerStoresTheNewPassword() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("tchan");
        MainActivity main = MainScreen.open(t);
        MainScreen.drawerItem(main, R.id.nav_change_password);
        AccountChangePasswordActivity screen = changePassword(shadowOf(main).getNextStartedActivity());
        confirm(screen, "chalk2021", "board2022", "board2022");
        AlertDialog done = answer();
        assertEquals(screen.getString(R.string.change_PSW_success), shadowOf(done).getMessage().toString());
        // AccountDao keeps the password in the account record's title, and the school's record
        // holds it under "Password".
        assertEquals("board2022", new AccountDao(app).getAccount(t.accountId).title);
        assertEquals("board2022", t.server.teacher("tchan").getString("Password"));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // On success, tapping the positive button closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theSixChecksRefuseAPasswordBeforeAnyCall() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("tchan");
        // The flag is set before the screen opens, which turns on the length note and a minimum of
        // 8 characters. Under that rule "abc123" (6 characters) is too short, while "abcd1234" (8)
        // passes.
        MainActivityTest.sql("UPDATE school_flags SET Value = ? WHERE Key = ?", "8", "RequireComplexPassword");
        AccountChangePasswordActivity screen = changePassword(t);
        assertEquals(View.VISIBLE, screen.passwordLengthNote.getVisibility());
        // The expected text is the refused-character message followed by the list of characters
        // the screen names.
        String invalid = screen.getString(R.string.invalid_character) + "\" ' " + screen.getString(R.string.invalid_character_space) + " $ & < > + \\";
        // Each row holds the current, new and retyped values, the layout expected to show the
        // error, and the error text. The rows trip the checks one at a time: empty current, empty
        // new, too short, a "$", letters without digits, and a retyped value that differs.
        Object[][] cases = {
            {"", "abcd1234", "abcd1234", screen.currentPasswordLayout, screen.getString(R.string.old_psw_empty)},
            {"chalk2021", "", "", screen.newPasswordLayout, screen.getString(R.string.psw_empty)},
            {"chalk2021", "abc123", "abc123", screen.newPasswordLayout, screen.getString(R.string.psw_too_short_note)},
            {"chalk2021", "abcd$1234", "abcd$1234", screen.newPasswordLayout, invalid},
            {"chalk2021", "abcdefgh", "abcdefgh", screen.newPasswordLayout, screen.getString(R.string.psw_need_letter_number)},
            {"chalk2021", "abcd1234", "abcd1243", screen.retypePasswordLayout, screen.getString(R.string.reType_PSW_diff)}};
        for (Object[] c : cases) {
            confirm(screen, (String) c[0], (String) c[1], (String) c[2]);
            // The message "new/retyped" names the row that failed.
            assertEquals(c[1] + "/" + c[2], c[4], ((TextInputLayout) c[3]).getError().toString());
            // The progress bar stays hidden, which shows no request was started for a refused row.
            assertEquals(View.GONE, screen.progrss_Bar.getVisibility());
        }
        // Idling first lets any queued request reach the server before the log is checked.
        idle();
        assertFalse(t.server.log.contains("UserChangePassword"));
    }

    @Test
    public void aWrongCurrentPasswordIsToldAndChangesNothing() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("tchan");
        AccountChangePasswordActivity screen = changePassword(t);
        // With no length rule the note is INVISIBLE rather than GONE, so it keeps its space; the
        // assertion message names that case -1.
        assertEquals("no length rule (-1)", View.INVISIBLE, screen.passwordLengthNote.getVisibility());
        // "abc" passes when no length rule is set, so the request is sent and the server rejects
        // the wrong current password.
        confirm(screen, "chalk2020", "abc", "abc");
        AlertDialog told = answer();
        assertEquals(screen.getString(R.string.invalid_original_PSW), shadowOf(told).getMessage().toString());
        // After the refusal the current field is emptied and enabled again, ready for another try.
        assertEquals("", screen.currentPasswordEditText.getText().toString());
        assertTrue(screen.currentPasswordEditText.isEnabled());
        assertEquals("chalk2021", new AccountDao(app).getAccount(t.accountId).title);
        assertEquals("chalk2021", t.server.teacher("tchan").getString("Password"));
        told.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Unlike the success dialog, this dialog's positive button leaves the screen open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void changeEmailSubmitsOnlyAWellFormedAddressAndStoresIt() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("tchan");
        MainActivity main = MainScreen.open(t);
        MainScreen.drawerItem(main, R.id.nav_change_email);
        EmailInputDialog dialog = (EmailInputDialog) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EmailInputDialog).findFirst().get();
        // The hint shows the address the school currently has for the teacher.
        assertEquals("mlchan@school.example", dialog.emailField.getHint().toString());
        Button submit = ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        // Submit stays disabled until the text has a dot-separated top-level domain; the
        // five-letter "school" is accepted.
        assertFalse(submit.isEnabled());
        dialog.emailField.setText("meiling.chan@srps");
        assertFalse("no top-level domain", submit.isEnabled());
        dialog.emailField.setText("meiling.chan@srps.school");
        assertTrue("a top-level domain of over four letters", submit.isEnabled());
        dialog.emailField.setText("meiling.chan@srps.edu.tw");
        assertTrue(submit.isEnabled());
        submit.performClick();
        // TeacherDao stores the new address in the teacher record's date field, and the test waits
        // until it matches.
        idleUntil(() -> "meiling.chan@srps.edu.tw".equals(new TeacherDao(app).getTeacherById(t.teacherId).date));
        assertEquals("meiling.chan@srps.edu.tw", t.server.teacher("tchan").getString("UserEmail"));
    }

    @Test
    public void logoutAsksThenEndsTheSessionAndOpensTheLoginScreen() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("tchan");
        MainActivity main = MainScreen.open(t);
        MainScreen.drawerItem(main, R.id.nav_logout);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_logout_message), shadowOf(ask).getMessage().toString());
        // The negative button only dismisses the question; the main screen stays.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(ask.isShowing());
        assertFalse(main.isFinishing());

        MainScreen.drawerItem(main, R.id.nav_logout);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent carries the account id under "AppAccountID".
        assertEquals(t.accountId, login.getIntExtra("AppAccountID", 0));
        LeaveRecord account = new AccountDao(app).getAccount(t.accountId);
        // Logging out marks the account with days 6 and clears the stored password in title.
        assertEquals("logged out", 6, account.days);
        assertEquals("", account.title);
        // The server is told afterwards: DeleteAccountForApp is logged and the session is dropped,
        // so both are awaited rather than asserted at once.
        idleUntil(() -> t.server.log.contains("DeleteAccountForApp"));
        idleUntil(() -> !t.server.sessions.containsKey(t.sessionId));
    }

    @Test
    public void termsAboutAndSettingsShowTheirContent() throws Exception {
        MainActivity main = MainScreen.open(SignedInTeacher.signIn("kwong"));
        TermsOfUseFragment terms = (TermsOfUseFragment) MainScreen.shown(MainScreen.drawerItem(main, R.id.nav_terms_of_use));
        // The terms page loads the portal's terms address with the zh_TW language parameter.
        assertEquals("http://apps.portal.example/terms_of_use/index.php?parLang=zh_TW", shadowOf(terms.webView).getLastLoadedUrl());
        AboutUsFragment about = (AboutUsFragment) MainScreen.shown(MainScreen.drawerItem(main, R.id.nav_about_us));
        assertEquals("eClass Teacher", about.appNameView.getText().toString());
        assertEquals("Version: v1.2.3.a.pro.21.03.03", about.versionView.getText().toString());

        MainScreen.drawerItem(main, R.id.nav_setting);
        SettingActionBarActivity settings = Robolectric.buildActivity(SettingActionBarActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(main.getString(R.string.setting), ((Toolbar) settings.findViewById(R.id.toolbar)).getTitle().toString());
        // The app-wide close broadcast finishes the settings screen too.
        settings.sendBroadcast(new Intent("com.ralravik.eclassteacher.CloseApplication"));
        idle();
        assertTrue(settings.isFinishing());
    }
}
