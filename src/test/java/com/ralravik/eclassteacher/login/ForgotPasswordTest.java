/*
 * Robolectric tests for the forgot-password flow started from the login page. Each test begins
 * from LoginTest.freshApp. forgotPassword types the school, taps the link and waits for the
 * requested form fragment to be added. The school's ForgetPasswordVersion on the server decides
 * the form: ForgotPasswordFragment with the server's own value, ForgotPasswordDialog when set to
 * 1. The server log confirms which calls were made, in order.
 */
package com.ralravik.eclassteacher.login;

import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.login2.ForgotPasswordDialog;
import app.login2.ForgotPasswordFragment;
import app.login2.ForgotPasswordSuccessDialog;

import com.ralravik.eClassTeacherTW.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordTest {
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = LoginTest.freshApp();
    }

    /** The login page with the school typed in, after a tap on "forgot password": the form it shows. */
    private <T extends Fragment> T forgotPassword(Class<T> form) throws Exception {
        LoginActivity login = LoginTest.open();
        login.schoolInput.setText("Sunrise Primary School");
        login.forgotPasswordText.performClick();
        // The form is added only after the version request is answered, so the fragment list is
        // polled.
        idleUntil(() -> login.getSupportFragmentManager().getFragments().stream().anyMatch(form::isInstance));
        return form.cast(login.getSupportFragmentManager().getFragments().stream().filter(form::isInstance).findFirst().get());
    }

    @Test
    public void loginAndEmailFormRefusesAnEmptyFieldThenTellsTheMailWasSent() throws Exception {
        ForgotPasswordFragment form = forgotPassword(ForgotPasswordFragment.class);
        // The English school name was typed, but the form shows the school's Chinese name.
        assertEquals("晨曦小學", form.dialogContent.getText().toString());
        form.loginIdInput.setText("tchan");
        form.confirmButton.performClick();
        // With the email empty the form shows a toast, and no request is sent.
        assertEquals(form.getString(R.string.loginForgotPaswordFillAll), ShadowToast.getTextOfLatestToast());

        form.emailInput.setText("mlchan@school.example");
        form.confirmButton.performClick();
        idleUntil(() -> form.alertDialogLayout.getVisibility() == View.VISIBLE);
        assertEquals(form.getString(R.string.alertForgotPasswordTitleSuccess), form.alertTitle.getText().toString());
        assertEquals(form.getString(R.string.alertForgotPasswordSuccess_1), form.alertContent.getText().toString());
        // Three calls are logged: the school list when the page opens, the version check, then
        // ForgetPasswordV2.
        assertEquals(Arrays.asList("getSchoolListVersionWithNewSchoolData", "ForgetPasswordVersion", "ForgetPasswordV2"), server.log);
    }

    @Test
    public void emailFormTellsWhereTheMailWent() throws Exception {
        // Version 1 picks the dialog form, whose request is ForgetPasswordForDHL.
        server.school().put("ForgetPasswordVersion", 1);
        ForgotPasswordDialog form = forgotPassword(ForgotPasswordDialog.class);
        form.emailInput.setText("mlchan@school.example");
        ((AlertDialog) form.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The success dialog is added through the form's fragment manager after the answer comes
        // back.
        idleUntil(() -> form.fragmentManager.getFragments().stream().anyMatch(ForgotPasswordSuccessDialog.class::isInstance));

        AlertDialog result = (AlertDialog) ((ForgotPasswordSuccessDialog) form.fragmentManager.getFragments().stream()
                .filter(ForgotPasswordSuccessDialog.class::isInstance).findFirst().get()).getDialog();
        // The message puts the domain part of the typed address between the two strings.
        assertEquals(result.getContext().getString(R.string.send_email_success_1_1) + " school.example "
                + result.getContext().getString(R.string.send_email_success_1_2),
                shadowOf(result).getMessage().toString());
        assertEquals("ForgetPasswordForDHL", server.log.get(2));
    }
}
