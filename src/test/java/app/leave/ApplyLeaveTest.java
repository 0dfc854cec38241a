/*
 * Robolectric tests of the teacher's leave records list and leave application form, run against
 * the stub school server. Before each test the drawer's leave item is opened and the test waits
 * for the three days of records in the server data. Helpers read records and form fields as lists
 * of visible texts, tap rows past the list's header, set dates by calling the picker's onDateSet
 * directly, and submit and confirm the result dialog. Some tests change the server's data, call
 * table or sessions to produce refusals, an unreachable server or a failed day lookup.
 */
package app.leave;

import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.main.MainActivity;

import fixture.Hand;
import fixture.MainScreen;
import fixture.SignedInTeacher;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.SchoolServer;

/** Leave records and the leave form, from the drawer (data: stubs/server/data/leave.json). */
@RunWith(RobolectricTestRunner.class)
public class ApplyLeaveTest {
    /**
     * Read once when the class loads, so every expected date in a run is measured from the same
     * day.
     */
    static final LocalDate TODAY = LocalDate.now();
    /**
     * Ordered Monday first, so a DayOfWeek value minus one indexes it.
     */
    static final int[] WEEKDAYS = {R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday,
        R.string.friday, R.string.saturday, R.string.sunday};

    SignedInTeacher t;
    MainActivity main;
    LeaveRecordFragment records;

    @Before
    public void openLeaveRecords() throws Exception {
        t = SignedInTeacher.signIn("tchan");
        main = MainScreen.open(t);
        MainScreen.homeLoaded(t, main);
        records = (LeaveRecordFragment) MainScreen.shown(MainScreen.drawerItem(main, R.id.nav_apply_leave));
        // The three days come from the server data. Tests index rows 0 to 2 as yesterday, today
        // and three days ahead.
        idleUntil(() -> records.leaveRecords.size() == 3);
    }

    @Test
    public void eachDaysLeaveShowsAndADayFromTodayOnOpensTheFormForIt() throws Exception {
        // Row 0 is yesterday and row 1 today, both all-day and approved. Row 2, three days ahead,
        // has an afternoon slot, no remarks and is still waiting.
        assertEquals(Arrays.asList(
                Arrays.asList(day(-1), "On Leave", "All Day", "Reason", "病假", "Remarks", "發燒", "Approved"),
                Arrays.asList(day(0), "Out for Work", "All Day", "Reason", "公務", "Remarks", "教育局開會", "Approved"),
                Arrays.asList(day(3), "Out for Work", "下午\n13:30 - 16:30", "Reason", "研習", "Waiting for approval")), rows());

        // Yesterday's row opens nothing, so the records stay on top. Today's row opens the form
        // with that day's leave and both dates set to today.
        tapRow(0);
        assertSame(records, MainScreen.top(main));
        tapRow(1);
        ApplyLeaveFragment form = form();
        assertEquals(Arrays.asList("Time", "All Day", "Leave Type", "Out for Work", "Reason", "公務", "教育局開會",
                "From", form.formatDate(TODAY.toString()), "To", form.formatDate(TODAY.toString())), fields(form));
    }

    @Test
    public void aWholeDayLeaveIsSubmittedAndTheRefreshedRecordsShowIt() throws Exception {
        ApplyLeaveFragment form = newForm();
        // Choosing a leave type reloads the form, so it is fetched again, and the reason resets to
        // "--".
        Hand.tap(form.leaveTypeText);
        Hand.tap(choice("On Leave"));
        form = form();
        assertEquals("--", form.reasonText.getText().toString());
        Hand.tap(form.reasonText);
        // The dialog's first four texts are its heading and the three reasons offered for this
        // leave type.
        assertEquals(Arrays.asList("Reason", "病假", "事假", "喪假"), Hand.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).subList(0, 4));
        Hand.tap(choice("事假"));
        form.remarkField.setText("家中有事");
        pickDate(form.startDateText, TODAY.plusDays(1));
        pickDate(form.endDateText, TODAY.plusDays(2));
        submit(form, "Application Submitted", "Your leave application has been submitted. No supporting document is needed.");
        // After a confirmed success the progress fragment has been removed and the records are on
        // top again.
        assertFalse(form.loadingProgress.isAdded());
        assertSame(records, MainScreen.top(main));

        // The refresh lists five days. The two new ones land at rows 2 and 3 between today and the
        // slot day, and each carries seven texts after its date.
        records.onRefresh();
        idleUntil(() -> records.leaveRecords.size() == 5);
        List<String> applied = Arrays.asList("On Leave", "All Day", "Reason", "事假", "Remarks", "家中有事", "Waiting for approval");
        assertEquals(Arrays.asList(day(1), applied, day(2), applied), Arrays.asList(
                rows().get(2).get(0), rows().get(2).subList(1, 8), rows().get(3).get(0), rows().get(3).subList(1, 8)));
        assertEquals(day(0), rows().get(1).get(0));
    }

    @Test
    public void aDateBeforeTodayOrAnEndBeforeTheStartIsRefused() throws Exception {
        ApplyLeaveFragment form = newForm();
        // A start before today is refused with a toast.
        pickDate(form.startDateText, TODAY.minusDays(1));
        assertEquals("The date cannot be before today.", ShadowToast.getTextOfLatestToast());
        // A start past the end moves the end to match: both become day +5.
        pickDate(form.startDateText, TODAY.plusDays(5));
        assertEquals(form.formatDate(TODAY.plusDays(5).toString()), form.endDateText.getText().toString());
        // An end before the start is refused, and both stored dates stay at day +5.
        pickDate(form.endDateText, TODAY.plusDays(4));
        assertEquals("The end date cannot be before the start date.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(TODAY.plusDays(5).toString(), TODAY.plusDays(5).toString()), Arrays.asList(form.startDate, form.endDate));

        // Switching to time slots reloads the form with one date field.
        Hand.tap(form.timeModeText);
        Hand.tap(choice("Time Slot"));
        form = form();
        pickDate(form.singleDateText, TODAY.minusDays(1));
        assertEquals("The date cannot be before today.", ShadowToast.getTextOfLatestToast());
        pickDate(form.singleDateText, TODAY.plusDays(3));
        ApplyLeaveFragment slots = form;
        // Waits until the second slot's leaveType is 5, the value the later field check expects
        // for that day's afternoon slot.
        idleUntil(() -> slots.timeSlots.get(1).leaveType == 5);
        form = form();
        assertEquals(Arrays.asList("Time", "Time Slot", "Date", form.formatDate(TODAY.plusDays(3).toString()),
                "On Duty", "上午", "08:00 - 12:30", "Out for Work", "下午", "13:30 - 16:30"), fields(form));
    }

    @Test
    public void slotsAreEditedOneByOneAndSubmittedTogether() throws Exception {
        // Row 2 is the day with the afternoon slot. Its form also lists an "On Duty" morning slot,
        // which is tapped to edit it.
        tapRow(2);
        ApplyLeaveFragment form = form();
        Hand.tap(Hand.find(form.getView(), "On Duty"));
        LeaveDetailFragment slot = (LeaveDetailFragment) MainScreen.top(main);
        assertEquals("上午", ((Toolbar) slot.getView().findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("Leave Type", "On Duty"), Hand.texts((View) slot.reasonRow.getParent()));
        Hand.tap(slot.leaveTypeValue);
        Hand.tap(choice("On Leave"));
        Hand.tap(slot.reasonValue);
        Hand.tap(choice("病假"));
        slot.remarksField.setText("看診");
        Hand.tap(slot.submitButton);
        // Submitting the slot returns to the form, whose morning slot now reads "On Leave" while
        // the afternoon slot is unchanged.
        form = form();
        assertSame(form, MainScreen.top(main));
        assertEquals(Arrays.asList("On Leave", "上午", "08:00 - 12:30", "Out for Work", "下午", "13:30 - 16:30"), fields(form).subList(4, 10));

        submit(form, "Application Submitted", "Your leave application has been submitted. No supporting document is needed.");
        records.onRefresh();
        // Waits until the day's first record is no longer the afternoon one, so the submitted
        // morning slot is listed first.
        idleUntil(() -> !records.leaveRecords.get(2).records.get(0).slotName.equals("下午"));
        assertEquals(Arrays.asList(day(3), "On Leave", "上午\n08:00 - 12:30", "Reason", "病假", "Remarks", "看診", "Waiting for approval",
                "Out for Work", "下午\n13:30 - 16:30", "Reason", "研習", "Waiting for approval"), rows().get(2));
    }

    @Test
    public void aRefusedApplicationKeepsTheFormAndADayTheSchoolCannotGiveClosesIt() throws Exception {
        ApplyLeaveFragment form = newForm();
        // With the server data's OutingReasons emptied, submitting is expected to fail. The form
        // stays on top with Submit enabled.
        t.server.data.getJSONObject("leave").put("OutingReasons", new JSONArray());
        submit(form, "Application Failed", "The leave application could not be submitted. Please try again.");
        assertSame(form, MainScreen.top(main));
        assertTrue(form.submitButton.isEnabled());
        // Without the apply call's entry the server cannot be reached. The finally block puts the
        // entry back even if the check inside fails.
        SchoolServer.Call apply = t.server.calls.remove("UpdateStaffAttendanceApplyLeaveRecords");
        try { // the school can't be reached: the form can be sent again
            submit(form, "Application Failed", "The leave application could not be submitted. Please try again.");
        } finally {
            t.server.calls.put("UpdateStaffAttendanceApplyLeaveRecords", apply);
        }
        assertTrue(form.submitButton.isEnabled());
        assertFalse(form.loadingProgress.isAdded());
        Hand.tap(form.cancelButton);
        assertSame(records, MainScreen.top(main));

        // With sessions cleared, tapping the slot day makes the day lookup run a second time, and
        // the screen ends back on the records.
        t.server.sessions.clear();
        tapRow(2);
        idleUntil(() -> Collections.frequency(t.server.log, "GetStaffAttendanceOneDayLeaveRecords") == 2);
        idleUntil(() -> MainScreen.top(main) == records);
    }

    /** The date as a record row shows it, days from today: "2026-12-19 (Sat)". */
    String day(int days) {
        LocalDate d = TODAY.plusDays(days);
        // For a Saturday, getValue() is 6, so index 5 picks the saturday string.
        return d + " (" + main.getString(WEEKDAYS[d.getDayOfWeek().getValue() - 1]) + ")";
    }

    /** The texts of each day's row (as the list shows it when scrolled to it). */
    List<List<String>> rows() {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < records.leaveRecords.size(); i++) {
            rows.add(Hand.texts(records.adapter.getView(i, null, records.listView)));
        }
        return rows;
    }

    /** Taps a day's row (the list's header row comes first). */
    void tapRow(int day) {
        // The list's position 0 is its header row, so day 0 is position 1.
        Hand.tapRow(records.listView, day + 1);
    }

    ApplyLeaveFragment newForm() throws Exception {
        Hand.settle();
        // The "New Application" item is found in the toolbar by its text.
        Hand.tap(Hand.find(records.rootView.findViewById(R.id.toolbar), "New Application"));
        return form();
    }

    /** The leave form on top, once it shows the day's leave from the school. */
    ApplyLeaveFragment form() throws Exception {
        // A timeMode other than 0 marks the form as filled from the school's day data. The extra
        // idle lets work that follows the fill run.
        idleUntil(() -> MainScreen.top(main) instanceof ApplyLeaveFragment && ((ApplyLeaveFragment) MainScreen.top(main)).timeMode != 0);
        idle();
        return (ApplyLeaveFragment) MainScreen.top(main);
    }

    static List<String> fields(ApplyLeaveFragment form) {
        return Hand.texts(form.getView().findViewById(R.id.apply_leave_form_content));
    }

    /** The row of the choice dialog on top. */
    static TextView choice(String text) {
        return Hand.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /** Taps a date field and, in the picker it opens, picks the day (as the picker's OK reports it). */
    void pickDate(TextView field, LocalDate day) {
        Hand.tap(field);
        // The reduce keeps the last DatePickerDialog in the fragment list, the one this tap
        // opened. The month is passed minus one because the picker counts months from 0.
        Fragment picker = main.getSupportFragmentManager().getFragments().stream().filter(DatePickerDialog.class::isInstance)
                .reduce((a, b) -> b).get();
        ((DatePickerDialog) picker).onDateSet(null, day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        ((DatePickerDialog) picker).dismiss();
        idle();
    }

    /** Taps Submit, waits for the result dialog, checks it and confirms it. */
    void submit(ApplyLeaveFragment form, String title, String message) throws Exception {
        Hand.tap(form.submitButton);
        // The result is a dialog fragment, so the test waits for it to be added before reading its
        // AlertDialog.
        idleUntil(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(ApplyResultDialog.class::isInstance));
        AlertDialog result = (AlertDialog) ((ApplyResultDialog) main.getSupportFragmentManager().getFragments().stream()
                .filter(ApplyResultDialog.class::isInstance).findFirst().get()).getDialog();
        assertEquals(Arrays.asList(title, message), Arrays.asList(shadowOf(result).getTitle().toString(), shadowOf(result).getMessage().toString()));
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two idles let the work started by OK finish, such as removing the progress fragment and
        // closing the form.
        idle();
        idle();
    }
}
