/*
 * Tests the medical-caring screen opened from the drawer: the current tab of today's records, the
 * history tab with a date range chosen in a separate fragment, and the toolbar's add menu, whose
 * choices open an in-app page, the browser or nothing. rows flattens each row into kind, student
 * and class, detail, time and date joined by bars, and the results are compared with TODAYS.
 * Records are changed by editing the server's JSON array before an action that reloads. Dates go
 * through pick, which drives the real DatePickerDialog, so the fragment's range checks run as they
 * do for a user's pick.
 */
package app.valrivo;

import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.main.MainActivity;

import fixture.MainScreen;
import fixture.SignedInTeacher;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

@RunWith(RobolectricTestRunner.class)
public class ValriVoTest {
    /**
     * The host date when the class loads; expected history dates and default ranges are built from
     * it.
     */
    private static final LocalDate TODAY = LocalDate.now();
    /**
     * Today's two rows as rows renders them on the current tab, where the date column is empty and
     * so leaves a trailing bar; history rows append the date after it.
     */
    private static final List<String> TODAYS = Arrays.asList("Log|李小明(3A)|頭痛 - 已通知家長|08:40|", "Bowel|張小芬(3A)|正常|10:15|");
    private SignedInTeacher t;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        t = SignedInTeacher.signIn("tchan");
        main = MainScreen.open(t);
    }

    @Test
    public void currentTabShowsTodaysRecordsRefreshedOnEachResumeAndARowOpensItsPage() throws Exception {
        ValriVoFragment list = open();
        assertEquals(TODAYS, rows(list));

        // Appends record 503 with DayOffset 0, as a third record beside today's two; the list can
        // show it only after a reload.
        records().put(new JSONObject("{RecordID: 503, DayOffset: 0, RecordTime: '11:05:00', StatusName: '小睡', charactor: 'sleep',"
                + " Color: '', BehaviourOne: '', BehaviourTwo: '', Duration: '20', Name: '何小寶', ClassName: '3A'}"));
        reflector(ActivityReflector.class, main).performPause(); // the teacher leaves the app and comes back
        reflector(ActivityReflector.class, main).performResume(false, "back");
        // Nothing but the resume reloads here, so a third row proves the reload; the new record
        // appears last.
        idleUntil(() -> rows(list).size() == 3);
        assertEquals("Sleep|何小寶(3A)|小睡|11:05|", rows(list).get(2));

        // Position 0 is today's first row, whose page is RecordID 501.
        list.listView.performItemClick(null, 0, 0);
        idle();
        ValriVoWebFragment page = (ValriVoWebFragment) MainScreen.top(main);
        assertEquals(t.server.schoolUrl() + "home/eClassApp/teacherApp/medicalCaring/record.php?RecordID=501&parLang=zh_TW",
                shadowOf(page.webView).getLastLoadedUrl());
    }

    @Test
    public void aRecordTheAppCannotReadIsLeftOutAndAFailedRefreshKeepsTheList() throws Exception {
        // Without Name the first record is dropped, and only the second of today's rows is listed.
        records().getJSONObject(0).remove("Name");
        // Opened directly rather than through open, which would wait for both of today's rows.
        ValriVoFragment list = (ValriVoFragment) MainScreen.drawerItem(main, R.id.nav_medical_caring);
        idleUntil(() -> rows(list).equals(TODAYS.subList(1, 2)));

        // With the server stopped the refresh fails: the error toast shows and the one row stays.
        SchoolServer.stop();
        list.onRefresh(); // the list pulled down
        idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(main.getString(R.string.internet_request_error), ShadowToast.getTextOfLatestToast());
        assertEquals(TODAYS.subList(1, 2), rows(list));
    }

    @Test
    public void historyShowsYesterdayAndTodayNewestFirstUntilAPickedRangeFiltersIt() throws Exception {
        ValriVoFragment list = open();
        // The history tab shows the date bar, which defaults to yesterday through today.
        list.historyTab.performClick();
        assertEquals(View.VISIBLE, list.datePickerLayout.getVisibility());
        assertEquals(TODAY.minusDays(1) + " " + TODAY, list.startDateText.getText() + " " + list.endDateText.getText());
        // Newest first: today's two rows, then yesterday's record; each history row ends with its
        // date.
        assertEquals(Arrays.asList(TODAYS.get(0) + TODAY, TODAYS.get(1) + TODAY, "Sleep|李小明(3A)|午睡|13:00|" + TODAY.minusDays(1)),
                rows(list));

        // Only the start is picked, as today; the end stays at today, so only today's two rows
        // remain.
        ValriVoDateFragment range = dateRange(list);
        pick(range.startDateView, TODAY);
        range.submitButton.performClick();
        idle();
        // A valid submit closes the range fragment and brings the list back on top.
        assertSame(list, MainScreen.top(main));
        assertEquals(TODAY + " " + TODAY, list.startDateText.getText() + " " + list.endDateText.getText());
        assertEquals(Arrays.asList(TODAYS.get(0) + TODAY, TODAYS.get(1) + TODAY), rows(list));
    }

    @Test
    public void anEndBeforeTheStartOrARangeOverAMonthIsRefusedAlsoAcrossTheYearEnd() throws Exception {
        ValriVoFragment list = open();
        list.historyTab.performClick();
        ValriVoDateFragment range = dateRange(list);
        // Dates are in the next year so the cases hold whatever today is; the third refusal spans
        // December into January.
        int next = TODAY.getYear() + 1;
        // End a day before start gives mc_invalid_duration; 15 March to 16 April, one day over a
        // month, gives mc_duration_over_limit, as does 15 December to 16 January.
        refused(range, LocalDate.of(next, 3, 15), LocalDate.of(next, 3, 14), R.string.mc_invalid_duration);
        refused(range, LocalDate.of(next, 3, 15), LocalDate.of(next, 4, 16), R.string.mc_duration_over_limit);
        refused(range, LocalDate.of(next - 1, 12, 15), LocalDate.of(next, 1, 16), R.string.mc_duration_over_limit);

        pick(range.startDateView, LocalDate.of(next - 1, 12, 15)); // a month to the day, across the year end too
        pick(range.endDateView, LocalDate.of(next, 1, 15));
        range.submitButton.performClick();
        idle();
        assertSame(list, MainScreen.top(main));
        // Both fields show dates as yyyy-MM-dd, the format of LocalDate.toString.
        assertEquals((next - 1) + "-12-15 " + next + "-01-15", list.startDateText.getText() + " " + list.endDateText.getText());

        // A fresh range fragment is opened, since the last one closed on submit.
        range = dateRange(list);
        pick(range.startDateView, LocalDate.of(next, 3, 15)); // a month to the day is the most
        pick(range.endDateView, LocalDate.of(next, 4, 15));
        range.submitButton.performClick();
        idle();
        assertSame(list, MainScreen.top(main));
        // The server has no records in that future range, so the list is empty and the empty
        // footer shows.
        assertEquals(Collections.emptyList(), rows(list));
        assertEquals(View.VISIBLE, list.emptyFooter.findViewById(R.id.empty_list_item).getVisibility());
    }

    @Test
    public void aNewBowelRecordOpensItsV2PageInTheAppWhichClosesOnceSaved() throws Exception {
        ValriVoFragment list = open();
        // Position 0 of the dialog's list of kinds.
        add(list, 0);
        ValriVoWebFragment page = (ValriVoWebFragment) MainScreen.top(main);
        assertEquals("http://school.example/app/medical_caring/bowel_new.php?UserID=1201&parLang=zh_TW",
                shadowOf(page.webView).getLastLoadedUrl());

        // Feeding the page's client the item-list URL, as the saved page would navigate, makes the
        // fragment close.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView,
                "http://school.example/app/medical_caring/medical_item_list.php?UserID=1201");
        idle();
        assertSame(list, MainScreen.top(main));
    }

    @Test
    public void aNewLogRecordWithTheOldFlagOpensTheBrowserAndSleepWithNoFlagNothing() throws Exception {
        ValriVoFragment list = open();
        // Position 1 starts an ACTION_VIEW intent to the school's SSO URL instead of pushing a
        // fragment.
        add(list, 1);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(t.server.schoolUrl() + "api/eClassApp/sso_intranet.php?ModuleName=valriVoLog&Lang=zh_TW", browser.getDataString());

        // Position 2 starts no activity and leaves the list on top.
        add(list, 2);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertSame(list, MainScreen.top(main));
    }

    /** Medical caring from the drawer, once it shows today's records. */
    private ValriVoFragment open() throws InterruptedException {
        ValriVoFragment list = (ValriVoFragment) MainScreen.shown(MainScreen.drawerItem(main, R.id.nav_medical_caring));
        // Waits for both of today's rows in order, so every test starts from the loaded list.
        idleUntil(() -> rows(list).equals(TODAYS));
        return list;
    }

    private JSONArray records() throws Exception {
        // org.json returns the stored array itself, so edits change what the server serves next.
        return t.server.data.getJSONObject("valrivo").getJSONObject("Records").getJSONArray("tchan");
    }

    /** Each row as it shows: kind|student(class)|detail|time|date. */
    private static List<String> rows(ValriVoFragment list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.recordAdapter.getCount(); i++) {
            // No recycled view is passed, so each row is inflated fresh from the adapter's data.
            View row = list.recordAdapter.getView(i, null, list.listView);
            StringBuilder shown = new StringBuilder();
            for (int id : new int[] {R.id.tv_valrivo_item_charactor, R.id.tv_valrivo_item_student, R.id.tv_valrivo_item_detail,
                    R.id.tv_valrivo_item_recordtime, R.id.tv_valrivo_item_recorddate}) {
                // A bar goes before every field but the first, even an empty one; an empty date
                // therefore leaves a trailing bar.
                shown.append(shown.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
            }
            rows.add(shown.toString());
        }
        return rows;
    }

    private ValriVoDateFragment dateRange(ValriVoFragment list) {
        // The calendar icon pushes the range fragment, which is then on top.
        list.calendarIcon.performClick();
        idle();
        return (ValriVoDateFragment) MainScreen.top(main);
    }

    /** Taps a date field, sets the day in the picker and confirms it. */
    private static void pick(TextView field, LocalDate day) {
        field.performClick();
        idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from zero and LocalDate's from one, hence minus one; 15 March is
        // passed as month 2.
        picker.getDatePicker().updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        // The positive button confirms the pick, and the chosen date is written into the tapped
        // field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Expects both fields to keep the picked dates, the latest toast to show the given message and
     * the range fragment to stay on top.
     */
    private void refused(ValriVoDateFragment range, LocalDate start, LocalDate end, int message) {
        pick(range.startDateView, start);
        pick(range.endDateView, end);
        range.submitButton.performClick();
        idle();
        assertEquals(start + " " + end + " " + main.getString(message),
                range.startDateView.getText() + " " + range.endDateView.getText() + " " + ShadowToast.getTextOfLatestToast());
        assertSame(range, MainScreen.top(main));
    }

    /** "+" in the toolbar, then the kind of record in its list. */
    private void add(ValriVoFragment list, int kind) throws InterruptedException {
        Toolbar toolbar = list.rootView.findViewById(R.id.toolbar);
        // The add item may not be in the menu yet when the list appears, so the test waits until
        // it is.
        idleUntil(() -> toolbar.getMenu().findItem(R.id.add_medical_caring) != null);
        // performIdentifierAction runs the item as a tap would, opening the dialog of kinds.
        toolbar.getMenu().performIdentifierAction(R.id.add_medical_caring, 0);
        idle();
        AlertDialog kinds = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(kinds.isShowing());
        // The position is also passed as the id; the dialog's item handler receives both.
        kinds.getListView().performItemClick(null, kind, kind);
        idle();
    }
}
