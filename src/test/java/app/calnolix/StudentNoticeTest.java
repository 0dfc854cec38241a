/*
 * Robolectric tests of the student notice list and its web page, using the sign-in, pull and
 * loaded helpers shared with the circular tests. The stub server's notice array for the teacher is
 * edited in place to stand for notices issued later, and rows are read through the list adapter as
 * text. A notice can also be opened from the push message inbox, where a stored notice loads at
 * once, another is asked for, and an unknown one is alerted.
 */
package app.calnolix;

import static app.lantero.ECircularTest.loaded;
import static app.lantero.ECircularTest.openMain;
import static app.lantero.ECircularTest.pull;
import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.message.image.PushMessageFragment;

import com.google.android.material.navigation.NavigationView;
import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.main.MainActivity;

import fixture.Hand;
import fixture.MainScreen;
import fixture.SignedInTeacher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StudentNoticeTest {
    private SignedInTeacher t;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        t = SignedInTeacher.signIn("tchan");
        main = openMain(t);
    }

    /** The teacher's notices at the school (stubs/server/data/notices.json). */
    private JSONArray notices() throws Exception {
        // The live array, so puts on it change what the stub server answers next.
        return t.server.data.getJSONObject("notices").getJSONObject("lanteRoS").getJSONArray("tchan");
    }

    /** Each row as it shows: number, title, end date and signed/all students. */
    static List<String> rows(LanteRoListFragment list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            View row = list.adapter.getView(i, null, list.noticeList);
            rows.add(text(row, R.id.tv_enotices_item_number) + " " + text(row, R.id.tv_enotices_item_title) + " "
                    + text(row, R.id.tv_enotices_item_time) + " " + text(row, R.id.tv_enotices_signedstudents)
                    + text(row, R.id.textView1) + text(row, R.id.tv_enotices_allstudents));
        }
        return rows;
    }

    static String text(View row, int id) {
        TextView text = row.findViewById(id);
        // Hidden views count as empty, so a row with hidden counts ends in a space, as the third
        // expected row shows.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void listShowsTheStoredNoticesAPullBringsNewOnesTheButtonsFilterAndARowOpensItsPage() throws Exception {
        LanteRoListFragment list = (LanteRoListFragment) MainScreen.drawerItem(main, R.id.nav_student_notice);
        assertEquals(List.of("N-2026-88 三年級家長日 2026-12-22 21/30", "N-2026-87 健康檢查同意書 2026-12-10 30/30",
                "N-2026-86 班相訂購 2026-11-30 "), rows(list));

        // Copies the first notice through its JSON text so the new one keeps the other fields,
        // then overrides the ones that differ.
        notices().put(new JSONObject(notices().getJSONObject(0).toString()).put("NoticeID", 89).put("NoticeNumber", "N-2026-89")
                .put("Title", "聖誕聯歡會").put("DateStart", "2026-12-16 09:00:00").put("SignedStudents", 0)
                .put("SignURL", "app/enotice/students_list.php?NoticeID=89&UserID=1201"));
        pull(list.swipeRefresh, list, () -> list.notices.size() == 4);
        // The new notice heads the list; its end date comes from the copied notice.
        assertEquals("N-2026-89 聖誕聯歡會 2026-12-22 0/30", rows(list).get(0));

        Hand.tap(list.processingButton);
        // The filter buttons change the adapter's rows in place; the all button brings back all
        // four.
        assertEquals(List.of("N-2026-89 聖誕聯歡會 2026-12-22 0/30", "N-2026-88 三年級家長日 2026-12-22 21/30"), rows(list));
        Hand.tap(list.completedButton);
        assertEquals(List.of("N-2026-87 健康檢查同意書 2026-12-10 30/30"), rows(list));
        Hand.tap(list.allButton);
        assertEquals(4, rows(list).size());

        Hand.settle();
        Hand.tapRow(list.noticeList, 2);
        LanteRoWebFragment page = (LanteRoWebFragment) MainScreen.top(main);
        // The loaded address is the notice's sign address on the school's server with the language
        // appended.
        assertEquals(t.server.schoolUrl() + "app/enotice/students_list.php?NoticeID=88&UserID=1201&parLang=zh_TW", loaded(page.webView));
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The drawer keeps the notice item checked while its page is open.
        assertTrue(nav.getMenu().findItem(R.id.nav_student_notice).isChecked());

        // The page's own links stay in it; any other goes to the phone's browser.
        assertFalse(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView,
                t.server.schoolUrl() + "app/enotice/notice_content.php?NoticeID=88"));
        assertTrue(shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "https://www.example.org/form.html"));
        Intent out = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.example.org/form.html", out.getAction() + " " + out.getDataString());
    }

    @Test
    public void aPullWithNothingFromTheSchoolKeepsTheStoredNotices() throws Exception {
        LanteRoListFragment list = (LanteRoListFragment) MainScreen.drawerItem(main, R.id.nav_student_notice);
        t.server.data.getJSONObject("notices").getJSONObject("lanteRoS").put("tchan", new JSONArray());
        // The condition waits for the pull's single request; the empty reply leaves the three
        // stored rows.
        pull(list.swipeRefresh, list, () -> Collections.frequency(t.server.log, "GeteNoticeSForApp") == 1);
        assertEquals(3, rows(list).size());
    }

    @Test
    public void fromAPushTheNoticeIsLookedUpElseAskedForAndOneNoLongerThereIsAlerted() throws Exception {
        PushMessageFragment inbox = (PushMessageFragment) MainScreen.drawerItem(main, R.id.nav_push_message);
        inbox.openDetail("lanteRoS", 87);
        idle();
        LanteRoWebFragment page = (LanteRoWebFragment) MainScreen.top(main);
        assertEquals(t.server.schoolUrl() + "app/enotice/students_list.php?NoticeID=87&UserID=1201&parLang=zh_TW", loaded(page.webView));
        // Notice 87 is in the stored list, so its address is built without asking the server.
        assertFalse(t.server.log.contains("GetNoticeUrlForApp"));
        main.onBackPressed();
        idle();

        // A notice the school issued after the list was stored.
        notices().put(new JSONObject(notices().getJSONObject(0).toString()).put("NoticeID", 89)
                .put("SignURL", "app/enotice/students_list.php?NoticeID=89&UserID=1201"));
        // Notice 89 was not stored, so the page waits for the server's answer before anything
        // loads.
        inbox.openDetail("lanteRoS", 89);
        idle();
        LanteRoWebFragment asked = (LanteRoWebFragment) MainScreen.top(main);
        idleUntil(() -> loaded(asked.webView) != null);
        assertEquals(t.server.schoolUrl() + "app/enotice/students_list.php?NoticeID=89&UserID=1201&parLang=zh_TW", loaded(asked.webView));
        main.onBackPressed();
        idle();

        // An ID the server does not know leaves the page blank and raises the deleted-notice
        // alert; its positive button returns to the inbox.
        inbox.openDetail("lanteRoS", 99);
        idle();
        LanteRoWebFragment gone = (LanteRoWebFragment) MainScreen.top(main);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_notice_delete), shadowOf(alert).getMessage().toString());
        assertEquals(null, loaded(gone.webView));
        Hand.tap(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(inbox, MainScreen.top(main));
    }
}
