/*
 * Robolectric tests of the start-up path. LoadingActivity asks for storage and camera permission
 * through two rationale dialogs and the system prompt. It then calls the local SchoolServer
 * fixture, stores the school list through AccountDao and the MyPrefsFile preferences, may offer an
 * app update, checks a stored account again and starts LoginActivity. In setUp each test takes a
 * new server from LoginTest.freshApp and shapes its replies through school() or calls before the
 * activity is built; server.log is read afterwards to see which calls were made. answer() plays
 * one rationale and its prompt, and startWithPermissions() skips both by granting the permissions
 * up front.
 */
package com.ralravik.eclassteacher.login;

import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import app.database.AccountDao;

import com.ralravik.eClassTeacherTW.R;

import fixture.SignedInTeacher;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    /**
     * The Robolectric application: its shadow grants permissions, and its database and preferences
     * are what the loading page writes.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set again before every test; tests change its replies through school() and calls, and read
     * from log the names of the calls it served.
     */
    private SchoolServer server;

    @Before
    public void setUp() throws Exception {
        server = LoginTest.freshApp();
    }

    /** The user taps "I understand" on the index-th rationale, and answers the system's prompt. */
    private void answer(LoadingActivity loading, int index, boolean grant) {
        ((AlertDialog) ShadowDialog.getShownDialogs().get(index)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the click run, so the activity has asked for the permission before the request is
        // looked for.
        idle();
        // The permission request appears as an activity started for a result, and its intent
        // carries the names of the permissions asked for.
        ShadowActivity.IntentForResult prompt = shadowOf(loading).getNextStartedActivityForResult();
        // The same start is queued again as a plain started activity; taking it off leaves
        // getNextStartedActivity to return the page the loading screen goes on to, which the tests
        // read later.
        shadowOf(loading).getNextStartedActivity();
        String[] names = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Only a grant changes the shadow's permissions, so after a denial the activity's own
        // permission check still finds the permission missing.
        if (grant) {
            shadowOf(app).grantPermissions(names);
        }
        // Handing the result back with the names and a granted or denied code makes the activity
        // run its permission callback, as after the real prompt.
        shadowOf(loading).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
    }

    /** A start with the permissions already granted: the activity the loading page goes on to. */
    private Intent startWithPermissions() throws Exception {
        // With both permissions already granted, no rationale dialog shows and the loading page
        // goes straight on to the server.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // The school list arrives in the background, so this waits until an activity start has
        // been recorded.
        idleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);
        return shadowOf(loading).getNextStartedActivity();
    }

    @Test
    public void grantedPermissionsLoadTheSchoolListThenTheLoginPage() throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Setup shows both rationales at once: storage first (index 0), and camera last, on top.
        assertEquals(loading.getString(R.string.permission_storage_explantion), shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
        assertEquals(loading.getString(R.string.permission_camera_explantion), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The top dialog, camera at index 1, is answered first, then the storage one under it.
        answer(loading, 1, true);
        answer(loading, 0, true);
        idleUntil(() -> shadowOf(loading).peekNextStartedActivity() != null);

        Intent next = shadowOf(loading).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The default here is false, so the assertion fails if the extra is missing.
        assertTrue(next.getBooleanExtra("DoAnimation", false));
        assertEquals("http://school.example/", new AccountDao(app).getSchoolByChineseName("晨曦小學").intranetUrl);
        // The list's version is kept in MyPrefsFile under SCHOOLVERSION; the default 0 would mean
        // nothing was stored.
        assertEquals(3, app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).getInt("SCHOOLVERSION", 0));
        // The loading page finishes itself once it has started the login page.
        assertTrue(loading.isFinishing());
    }

    @Test
    public void aDeniedPermissionEndsInTheNoPermissionDialog() throws Exception {
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // Storage is granted and the camera denied, so only the second answer refuses.
        answer(loading, 0, true);
        answer(loading, 1, false);
        AlertDialog closing = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(loading.getString(R.string.no_permission_close_app), shadowOf(closing).getMessage());
        closing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(loading.isFinishing());
        // The empty log shows that the server is not called once a permission is refused.
        assertEquals(Arrays.asList(), server.log);
    }

    @Test
    public void aNewerVersionIsOfferedAndLaterGoesOn() throws Exception {
        // Raising VersionCode to 2 in the reply's LatestAppVersion is what makes the update dialog
        // appear here.
        server.school().getJSONObject("LatestAppVersion").put("VersionCode", 2);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(loading.getString(R.string.update_message), shadowOf(update).getMessage());
        // The negative button puts the update off; start-up then carries on as it does without
        // one.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals(LoginActivity.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
        // The school list is still stored after the update is put off.
        assertEquals("http://school.example/", new AccountDao(app).getSchoolByChineseName("晨曦小學").intranetUrl);
    }

    @Test
    public void aForcedUpdateOnlyOpensTheStore() throws Exception {
        // ForceUpdate 1 together with VersionCode 2 replaces the whole LatestAppVersion object.
        server.school().put("LatestAppVersion", new JSONObject().put("VersionCode", 2).put("ForceUpdate", 1));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        // A forced update hides the button for going on without updating.
        assertFalse(update.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The positive button opens the store's page for the app's package through a market: link,
        // and the loading page finishes instead of going to the login page.
        assertEquals("market://details?id=com.ralravik.eClassTeacherTW", shadowOf(loading).getNextStartedActivity().getDataString());
        assertTrue(loading.isFinishing());
    }

    @Test
    public void aStoredAccountIsCheckedAgainAndRefusedItsLicence() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("tchan");
        // Clearing the log after sign-in leaves only the calls that start-up makes.
        server.log.clear();
        Intent next = startWithPermissions();

        // Start-up fetches the school list, then checks the stored account through ApiKeyVersion
        // and PublicKey, in that order.
        assertEquals(Arrays.asList("getSchoolListVersionWithNewSchoolData", "ApiKeyVersion", "PublicKey"), server.log);
        assertEquals(t.accountId, next.getIntExtra("AppAccountID", -1));
        // Status 4 goes to the login page with the intent and is also saved as the account's days.
        assertEquals(4, next.getIntExtra("AccountStatus", -1));
        assertEquals(4, new AccountDao(app).getAccount(t.accountId).days);

        // Built with the intent the loading page produced, the login page fills in the stored
        // school, user and password and shows the licence toast.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertEquals(Arrays.asList("晨曦小學", "tchan", "chalk2021"), Arrays.asList(login.schoolInput.getText().toString(),
                login.usernameInput.getText().toString(), login.passwordInput.getText().toString()));
        assertEquals(login.getString(R.string.invalid_license), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anUnreachableServerLeavesTheStoredAccountWithANetworkError() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("tchan");
        // With the server stopped, the account check cannot reach it; the finally block starts it
        // again so that the following tests have a server.
        SchoolServer.stop();
        try {
            Intent next = startWithPermissions();
            assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
            // Status 3 is passed on and stored in the same way as status 4 above.
            assertEquals(3, next.getIntExtra("AccountStatus", -1));
            assertEquals(3, new AccountDao(app).getAccount(t.accountId).days);
        } finally {
            SchoolServer.start();
        }
    }

    @Test
    public void aSchoolListWithoutItsVersionsStoresNothingAndGoesOn() throws Exception {
        // Without SchoolListVersion and LatestAppVersion in the reply nothing is saved, yet
        // start-up still reaches the login page.
        server.school().remove("SchoolListVersion");
        server.school().remove("LatestAppVersion");
        Intent next = startWithPermissions();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(null, new AccountDao(app).getSchoolByChineseName("晨曦小學"));
    }

    @Test
    public void aSchoolListReplyWithoutItsResultGoesOnToTheLoginPage() throws Exception {
        // The school-list call is replaced by one that answers an empty JSON object; put returns
        // the handler it replaced, and the finally block puts that back so later tests get the
        // normal reply.
        SchoolServer.Call schoolList = server.calls.put("getSchoolListVersionWithNewSchoolData", r -> new JSONObject());
        try {
            assertEquals(LoginActivity.class.getName(), startWithPermissions().getComponent().getClassName());
        } finally {
            server.calls.put("getSchoolListVersionWithNewSchoolData", schoolList);
        }
    }
}
