/*
 * Robolectric tests of the flipped channel page opened from the drawer by a signed-in teacher.
 * They check the login form posted to the page, the subjects and classrooms stored in the database
 * and pushed to the add video page as JavaScript, the lesson plan address handling, re-login after
 * an expired session, and the file chooser. The PageWebView shadow keeps the posted bytes and
 * every javascript: call, and the tests drive the view's web clients by hand and then run pending
 * work before asserting. t and main are rebuilt before each test.
 */
package accountdialog;

import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import app.database.AccountDao;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.main.MainActivity;

import fixture.AppProcess;
import fixture.MainScreen;
import fixture.SignedInTeacher;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Installs PageWebView for WebView, so Shadow.extract on the fragment's view yields the shadow
 * holding posted and scripts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebView.class)
public class PowerLessonTest {
    /**
     * The exact JSON text the page must receive; the second classroom carries no subject ID and is
     * passed on without one.
     */
    private static final String SUBJECTS = "[{\"SubjectID\":11,\"SubjectNameEn\":\"Chinese Language\",\"SubjectNameCh\":\"中國語文\"},"
            + "{\"SubjectID\":12,\"SubjectNameEn\":\"Mathematics\",\"SubjectNameCh\":\"數學\"},"
            + "{\"SubjectID\":13,\"SubjectNameEn\":\"General Studies\",\"SubjectNameCh\":\"常識\"}]";
    private static final String CLASSROOMS = "[{\"ClassroomCourseID\":301,\"ClassroomName\":\"3A 數學\",\"ClassroomSubjectID\":12},"
            + "{\"ClassroomCourseID\":302,\"ClassroomName\":\"3A 班主任課室\"}]";
    private SignedInTeacher t;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        t = SignedInTeacher.signIn("tchan");
        main = MainScreen.open(t);
    }

    @Test
    public void thePageGetsTheTeachersLoginFormAndTheSubjectsAndClassroomsOnItsAddVideoPage() throws Exception {
        PowerLessonFragment f = open();
        PageWebView page = Shadow.extract(f.nWebView);
        // The login is a POST, and the shadow's postUrl records the address as the last loaded
        // one.
        assertEquals("http://flippedchannel.example/content/login.php", page.getLastLoadedUrl());
        Map<String, String> form = loginForm(new String(page.posted, UTF_8));
        // Expected values and form keys are compared as two lists in the same order, so both lists
        // change together.
        assertEquals(Arrays.asList("b5", "SRPS", "T", "1201", "陳美玲", "Chan Mei Ling", "P3", "3A", "Teacher_App(iOS)_v1.25",
                "mlchan@school.example", t.server.schoolUrl()), Arrays.asList(form.get("SysLang"), form.get("SchoolCode"),
                form.get("eClassUserType"), form.get("eClassUserID"), form.get("UserNameChi"), form.get("UserNameEng"),
                form.get("ClassLevel"), form.get("ClassName"), form.get("LoginPlatform"), form.get("UserEmail"), form.get("SchoolAddress")));
        assertEquals(Arrays.asList("3A 數學", "3A 班主任課室"), column("SELECT classroomTitle FROM powerlesson_classroom"));
        assertEquals(Arrays.asList("數學"), column("SELECT subjectNameCh FROM powerlesson_subject WHERE subjectID = 12"));
        assertEquals(Collections.emptyList(), page.scripts); // not on the add video page yet

        // Following a link only triggers shouldOverrideUrlLoading; onPageFinished is then fired by
        // hand for whatever address the view now reports.
        go(f, "http://flippedchannel.example/content/add_video.php?CourseID=301");
        page.getWebViewClient().onPageFinished(f.nWebView, f.nWebView.getUrl());
        // Exact text is compared, including the semicolon only the classroom call carries.
        assertEquals(Arrays.asList("set_category_data(" + SUBJECTS + ")", "set_classroom_data(" + CLASSROOMS + ");"), page.scripts);
    }

    @Test
    public void openingThePageAgainLaterStoresTheSubjectsAndClassroomsOnce() throws Exception {
        open();
        main = MainScreen.open(t); // the app started again
        open();
        // Both requests seen twice means both opens reached the server; the sleep and idle after
        // give the second reply time to be stored before the rows are read.
        idleUntil(() -> Collections.frequency(t.server.log, "AppGetClassroom") == 2 && Collections.frequency(t.server.log, "GetSubjectListForApp") == 2);
        Thread.sleep(300);
        idle();
        // The rows equal a single reply, so the second fetch replaced the stored rows rather than
        // adding to them.
        assertEquals(Arrays.asList("3A 數學", "3A 班主任課室"), column("SELECT classroomTitle FROM powerlesson_classroom"));
        assertEquals(Arrays.asList("中國語文", "數學", "常識"), column("SELECT subjectNameCh FROM powerlesson_subject"));
    }

    @Test
    public void aLessonPlanAddressCreatesThePlanAndTellsThePageWhetherItWasMade() throws Exception {
        PowerLessonFragment f = open();
        PageWebView page = Shadow.extract(f.nWebView);
        // 301 is one of the teacher's classrooms, so this plan is created; 999 below is not, and
        // the page is told false.
        go(f, lessonPlan(301));
        idleUntil(() -> page.scripts.size() == 1);
        go(f, lessonPlan(999)); // a classroom not the teacher's
        idleUntil(() -> page.scripts.size() == 2);
        assertEquals(Arrays.asList("create_lesson_plan_complete(true);", "create_lesson_plan_complete(false);"), page.scripts);
        JSONArray plans = t.server.data.getJSONObject("powerlesson").getJSONArray("LessonPlans");
        // Only the accepted plan is stored; the server gave it ID 1 and kept the posted fields.
        assertEquals(1, plans.length());
        assertEquals("{\"LessonPlanID\":1,\"CourseID\":301,\"VideoKey\":\"vk-5521\",\"LessonPlanTitle\":\"分數的認識\",\"VideoTitle\":\"分數 1\"}",
                plans.getJSONObject(0).toString());
    }

    @Test
    public void anExpiredSessionStartsOneReLoginWhichTheLicenceRefusalEndsWithNothingRetried() throws Exception {
        idleUntil(() -> t.server.log.contains("PublicKey")); // the main screen's own (refused) re-login is over
        t.server.sessions.clear(); // the school's server no longer knows the session
        // Cleared after the main screen's own re-login so the counts below cover only this
        // fragment.
        t.server.log.clear();
        PowerLessonFragment f = (PowerLessonFragment) MainScreen.drawerItem(main, R.id.nav_flipped_channels);
        PageWebView page = Shadow.extract(f.nWebView);
        // Opening the page starts the first re-login; the condition waits for the fragment's
        // logging-in flag to drop.
        idleUntil(() -> t.server.log.contains("PublicKey") && !f.nIsLoggingIn);
        go(f, lessonPlan(301));
        // The lesson plan address brings a second PublicKey request, that is a second re-login,
        // and nothing more.
        idleUntil(() -> Collections.frequency(t.server.log, "PublicKey") == 2 && !f.nIsLoggingIn);
        Thread.sleep(300);
        idle();
        // Only these calls are kept and then sorted, since background work does not fix their
        // order; two key exchanges with no Login request, and each data call sent once and never
        // retried.
        t.server.log.retainAll(Arrays.asList("GetSubjectListForApp", "AppGetClassroom", "AppCreateLessonPlanWithVideoKey", "ApiKeyVersion", "PublicKey", "Login"));
        assertEquals(Arrays.asList("ApiKeyVersion", "ApiKeyVersion", "AppCreateLessonPlanWithVideoKey", "AppGetClassroom",
                "GetSubjectListForApp", "PublicKey", "PublicKey"), sorted(t.server.log));
        assertNull(f.nSubjectJson);
        assertEquals(Collections.emptyList(), page.scripts); // the page is told nothing
    }

    @Test
    public void theFileChooserOffersToRecordOrPickAVideoAndBackingOutAnswersNothing() throws Exception {
        // as on a phone, the public folders are on the external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        AppProcess.startProviders(); // FileProvider learns its folders on this phone's storage
        PowerLessonFragment f = open();
        List<Uri[]> answers = new ArrayList<>();
        AlertDialog options = chooseFile(f, answers);
        assertEquals(Arrays.asList("Record Video", "Choose Video"),
                Arrays.asList(options.getListView().getAdapter().getItem(0), options.getListView().getAdapter().getItem(1)));
        // Index 1 is "Choose Video"; the started activity is a chooser whose EXTRA_INTENT holds
        // the real request.
        options.getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT + " video/*", pick.getAction() + " " + pick.getType());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        assertEquals("content://media/external/video/media/7", answers.get(0)[0].toString());

        chooseFile(f, answers).getListView().performItemClick(null, 0, 0);
        chooser = shadowOf(main).getNextStartedActivityForResult();
        Intent record = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        // The camera returns no data, so the answer must be the EXTRA_OUTPUT address the app put
        // on the capture request.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, null); // the camera gives no data
        assertEquals(record.getParcelableExtra(MediaStore.EXTRA_OUTPUT), answers.get(1)[0]);

        chooseFile(f, answers).cancel();
        idle();
        // One answer per chooser shown; backing out still answers, with null.
        assertEquals(3, answers.size());
        assertNull(answers.get(2));
    }

    /** The flipped channel from the drawer, once the subjects and classrooms have come. */
    private PowerLessonFragment open() throws InterruptedException {
        PowerLessonFragment f = (PowerLessonFragment) MainScreen.drawerItem(main, R.id.nav_flipped_channels);
        // Both JSON fields are set only once the two replies have arrived, so callers can assume
        // the data is in.
        idleUntil(() -> f.nSubjectJson != null && f.nClassroomJson != null);
        return f;
    }

    /** The page goes to an address (a link, a form, a redirect). */
    private static void go(PowerLessonFragment f, String url) {
        // The override decision is ignored; only the fragment's reaction to the address matters,
        // then queued work runs.
        Shadow.<PageWebView>extract(f.nWebView).getWebViewClient().shouldOverrideUrlLoading(f.nWebView, url);
        idle();
    }

    /** The address the add video page goes to with a lesson plan for a classroom. */
    private static String lessonPlan(int courseId) {
        String plan = "{\"CourseID\":" + courseId + ",\"VideoKey\":\"vk-5521\",\"LessonPlanTitle\":\"分數的認識\",\"VideoTitle\":\"分數 1\"}";
        // NO_WRAP keeps line breaks out of the address, and UTF-8 bytes carry the Chinese titles.
        return "appvideolib://create?json_encoded=" + Base64.encodeToString(plan.getBytes(UTF_8), Base64.NO_WRAP);
    }

    /** The form in "enc=": Base64 of (Base64 of the form, halves swapped, "=" and the length of the second half). */
    private static Map<String, String> loginForm(String posted) throws Exception {
        // Example: form Base64 "ABCDEF" split into "ABC" and "DEF" is sent as "DEFABC=3"; halves
        // is "DEFABC", second is 3, and "ABC" + "DEF" rebuilds it. lastIndexOf skips any Base64
        // padding "=" inside the halves.
        String swapped = new String(Base64.decode(posted.substring("enc=".length()), Base64.DEFAULT), UTF_8);
        String halves = swapped.substring(0, swapped.lastIndexOf('='));
        int second = Integer.parseInt(swapped.substring(swapped.lastIndexOf('=') + 1));
        String form = new String(Base64.decode(halves.substring(second) + halves.substring(0, second), Base64.DEFAULT), UTF_8);
        Map<String, String> fields = new HashMap<>();
        // Each field splits at its first "=" and the value is URL-decoded; a repeated name keeps
        // its last value.
        for (String field : form.split("&")) {
            fields.put(field.substring(0, field.indexOf('=')), URLDecoder.decode(field.substring(field.indexOf('=') + 1), "UTF-8"));
        }
        return fields;
    }

    private List<String> column(String sql) {
        AccountDao db = new AccountDao(main);
        // Opens the app's encrypted database with the app's own key, reads column 0 as strings in
        // cursor order and closes both.
        db.openDatabase(AccountDao.dbKey);
        List<String> values = new ArrayList<>();
        Cursor c = db.db.rawQuery(sql, null);
        while (c.moveToNext()) {
            values.add(c.getString(0));
        }
        c.close();
        db.closeDatabase();
        return values;
    }

    /** The page's file input tapped: the video options, the page's answers kept. */
    private AlertDialog chooseFile(PowerLessonFragment f, List<Uri[]> answers) {
        // answers::add serves as the page's file callback, so each answer lands in the list in
        // order.
        Shadow.<PageWebView>extract(f.nWebView).getWebChromeClient().onShowFileChooser(f.nWebView, answers::add, null);
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static List<String> sorted(List<String> log) {
        // Sorts a copy so the server log itself keeps its order.
        List<String> copy = new ArrayList<>(log);
        Collections.sort(copy);
        return copy;
    }
}
