/*
 * Robolectric tests of the school calendar screen. Each test signs in, runs the DateEventService
 * the app asked Android to start, then reads month pages from the pager, where item 12 is this
 * month and page(n) swipes to 12 + n. Expected cycle days come from asking the stub server
 * directly, and events are read as "day title" rows from each page's adapter. TODAY is read once,
 * t, main and calendar are set by openCalendar, and the static cache version is reset before each
 * test.
 */
package app.calendar;

import static fixture.SignedInTeacher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.calendar.DateEventService;
import com.ralravik.eclassteacher.main.MainActivity;

import fixture.Hand;
import fixture.MainScreen;
import fixture.SignedInTeacher;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The school calendar, from the drawer (data: stubs/server/data/calendar.json, months counted from this one). */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    static final LocalDate TODAY = LocalDate.now();

    SignedInTeacher t;
    MainActivity main;
    CalendarFragment calendar;

    @Before
    public void newProcess() {
        // Statics survive between tests in the same run, so the cache version is reset as a new
        // process would have it.
        CalendarCache.setCacheVersion(0);
    }

    /** Signs in, lets the start-up's daily calendar update run (as Android runs the service it starts), opens the calendar. */
    void openCalendar(String login) throws Exception {
        t = SignedInTeacher.signIn(login);
        main = MainScreen.open(t);
        // The start-up's service must run before the home screen counts as loaded and the calendar
        // opens.
        runCalendarService("DailyUpdate");
        MainScreen.homeLoaded(t, main);
        calendar = (CalendarFragment) MainScreen.shown(MainScreen.drawerItem(main, R.id.nav_school_calendar));
    }

    @Test
    public void aMonthShowsItsCycleDaysAndEventsAndADaysOrAnEventsDetailsShowOnATap() throws Exception {
        openCalendar("tchan");
        assertEquals(12, CalendarFragment.pager.getCurrentItem());
        CalendarFragment2 month = page(0);
        assertEquals(schoolCycleDays(), cycleDays(month));
        assertEquals(Arrays.asList(true, true, false), cell(month, 8).flags.subList(3, 6));
        assertEquals(Arrays.asList(false, false, true), cell(month, 24).flags.subList(3, 6));
        assertTrue(cell(month, 20).flags.get(1));
        assertTrue(cell(month, TODAY.getDayOfMonth()).flags.get(0));
        List<String> monthEvents = Arrays.asList("8 三年級數學評量", "8 校慶運動會", "20 國定假日", "24 三年級教師會議");
        assertEquals(monthEvents, events(month));
        menu(R.id.iCal);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(t.server.schoolUrl() + "api/eClassApp/sso_intranet.php?ModuleName=iCalendar&Lang=zh_TW", browser.getDataString());

        // A cell from a neighbouring month changes nothing; the list still shows the whole month.
        Hand.tap(month.dayCells.stream().filter(c -> !c.isCurrentMonth).findFirst().get());
        assertEquals(monthEvents, events(month));
        // Tapping day 8 narrows the list to its events and tapping it again restores the month, so
        // a day tap toggles.
        Hand.tap(cell(month, 8));
        assertEquals(Arrays.asList("8 三年級數學評量", "8 校慶運動會"), events(month));
        Hand.tap(cell(month, 8));
        assertEquals(monthEvents, events(month));
        Hand.tap(cell(month, 9));
        // A day with no events shows a single placeholder row rather than an empty list.
        assertEquals(Arrays.asList("N/A No events on this day"), events(month));
        Hand.tap(cell(month, 8));
        Hand.tapRow((ListView) month.rootView.findViewById(R.id.date_event_list), 0);
        EventDetailFragment event = (EventDetailFragment) MainScreen.top(main);
        // The venue and nature the event lacks are shown as "---".
        assertEquals(Arrays.asList("三年級數學評量", "第一、二節", TODAY.withDayOfMonth(8).toString(), "Academic Event", "---", "---"),
                Arrays.asList(event.eventTitle, event.eventContent, event.eventDate, event.eventType, event.eventVenue, event.eventNature));
        assertTrue(Hand.texts(event.getView()).containsAll(Arrays.asList("三年級數學評量", "Academic Event", "---")));
    }

    @Test
    public void todayGoesBackToThisMonthAndICalNeedsItsFlag() throws Exception {
        openCalendar("kwong");
        // Item 15 is three months ahead; the today item goes back to 12.
        CalendarFragment.pager.setCurrentItem(15);
        menu(R.id.today);
        assertEquals(12, CalendarFragment.pager.getCurrentItem());
        // This teacher's month lacks the teachers' meeting, so events differ per teacher.
        assertEquals(Arrays.asList("8 三年級數學評量", "8 校慶運動會", "20 國定假日"), events(page(0)));
        menu(R.id.iCal);
        // No browser is started: this teacher lacks the flag the iCal item needs.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void refreshReplacesTheTeachersEventsAndCycleDaysOfTheWindowWithASpinnerTillDone() throws Exception {
        openCalendar("tchan");
        JSONObject data = t.server.data.getJSONObject("calendar");
        // Removes the third event of the stub data and adds one on day 15 of this month (month
        // offsets count from this one).
        data.getJSONArray("Events").remove(2);
        data.getJSONArray("Events").put(new JSONObject().put("Month", 0).put("Day", 15).put("EventID", 509).put("EventType", "SE")
                .put("Title", "校外教學").put("Description", "").put("Venue", "科博館").put("Nature", ""));
        data.getJSONObject("Cycle").put("Days", new JSONArray(Arrays.asList("1", "2", "3", "4", "5", "6")));

        View spinner = refresh();
        // The spinner and toast show at the tap, before the service runs.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals("Refreshing the calendar...", ShadowToast.getTextOfLatestToast());
        runCalendarService("Refresh");
        idleUntil(() -> spinner.getVisibility() == View.GONE);
        assertEquals("The calendar has been updated.", ShadowToast.getTextOfLatestToast());
        // Four event requests so far, counting the start-up update's; schoolCycleDays below asks
        // the stub server directly instead.
        assertEquals(4, Collections.frequency(t.server.log, "GetSchoolEventForApp"));

        CalendarFragment2 month = page(0);
        assertEquals(Arrays.asList("8 三年級數學評量", "8 校慶運動會", "15 校外教學", "24 三年級教師會議"), events(month));
        TreeMap<String, String> cycle = schoolCycleDays();
        assertEquals(cycle, cycleDays(month));
        // The refresh window runs from 12 months back to 11 ahead: both end pages hold the new
        // data.
        assertEquals(Arrays.asList("1 家長日"), events(page(-12)));
        assertEquals(Arrays.asList(TODAY.plusMonths(11).lengthOfMonth() + " 期末考"), events(page(11)));

        t.server.sessions.clear();
        assertEquals(View.VISIBLE, refresh().getVisibility());
        runCalendarService("Refresh");
        idleUntil(() -> spinner.getVisibility() == View.GONE);
        month = page(0); // a refused refresh keeps what the teacher had
        assertEquals(Arrays.asList("8 三年級數學評量", "8 校慶運動會", "15 校外教學", "24 三年級教師會議"), events(month));
        assertEquals(cycle, cycleDays(month));
    }

    /** Runs the calendar service the app asked Android to start (with this Flag), and waits for its work. */
    void runCalendarService(String flag) throws Exception {
        Intent[] started = new Intent[1];
        // Polls started services until DateEventService shows up, dropping others; the one-element
        // array lets the lambda hand the intent out.
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(DateEventService.class.getName()));
        assertEquals(flag, started[0].getStringExtra("Flag"));
        // Creates the service and delivers the start as Android would, with flags 0 and start ID
        // 1.
        Robolectric.buildService(DateEventService.class, started[0]).create().startCommand(0, 1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this empty task finishes only
        // after work queued before it; get times out after 20 seconds.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(20, TimeUnit.SECONDS);
    }

    /** Taps the refresh item; returns its spinner. */
    View refresh() {
        Hand.settle();
        Hand.tap(calendar.refreshItem.getChildAt(0));
        // Child 0 of the refresh item is the button and child 1 the spinner.
        return calendar.refreshItem.getChildAt(1);
    }

    void menu(int item) {
        ((Toolbar) calendar.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        Hand.settle();
    }

    /** Swipes the pager to the month this many months from this one and returns its page. */
    CalendarFragment2 page(int months) {
        CalendarFragment.pager.setCurrentItem(12 + months);
        Hand.settle();
        LocalDate first = TODAY.withDayOfMonth(1).plusMonths(months);
        for (Fragment f : calendar.getChildFragmentManager().getFragments()) {
            CalendarFragment2 page = (CalendarFragment2) f;
            // The pager keeps neighbouring pages too, so the page must match year, zero-based
            // month and be resumed; months = -1 in January gives December of the previous year,
            // month2 11.
            if (page.year == first.getYear() && page.month2 == first.getMonthValue() - 1 && page.isResumed()) {
                return page;
            }
        }
        throw new AssertionError("no page for " + first);
    }

    static CalendarDayView cell(CalendarFragment2 page, int day) {
        // The day is clamped to the month's length: day 31 in a 30-day month picks day 30. Only
        // this month's cells match.
        return page.dayCells.stream().filter(c -> c.isCurrentMonth && c.day == Math.min(day, LocalDate.of(page.year, page.month2 + 1, 1).lengthOfMonth()))
                .findFirst().get();
    }

    /** The rows of the event list under the month: day and title. */
    static List<String> events(CalendarFragment2 page) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < page.eventAdapter.getCount(); i++) {
            rows.add(String.join(" ", Hand.texts(page.eventAdapter.getView(i, null, null))));
        }
        return rows;
    }

    /** The cycle days a month page shows (date: cycle day). */
    static TreeMap<String, String> cycleDays(CalendarFragment2 page) {
        TreeMap<String, String> shown = new TreeMap<>();
        for (CalendarDayView day : page.dayCells) {
            // Skips neighbouring-month cells and cells without cycle text; month is zero-based,
            // hence the +1.
            if (day.isCurrentMonth && !day.cycleDayText.isEmpty()) {
                shown.put(LocalDate.of(day.year, day.month + 1, day.day).toString(), day.cycleDayText);
            }
        }
        return shown;
    }

    /** The cycle days the school gives for this month (date: cycle day). */
    TreeMap<String, String> schoolCycleDays() throws Exception {
        LocalDate from = TODAY.withDayOfMonth(1);
        LocalDate to = TODAY.withDayOfMonth(TODAY.lengthOfMonth());
        // Builds the request the app sends for this month and asks the stub server, so the
        // expectation does not rest on the app's own reading.
        JSONObject call = new JSONObject().put("RequestMethod", "GetSchoolEventForApp").put("SessionID", t.sessionId)
                .put("Request", new JSONObject().put("TargetUserID", t.data.getInt("UserID")).put("StartDate", from.toString()).put("EndDate", to.toString()));
        JSONArray days = t.server.answer(new JSONObject().put("eClassRequest", call)).getJSONObject("Result").getJSONArray("CycleDay");
        TreeMap<String, String> cycle = new TreeMap<>();
        for (int i = 0; i < days.length(); i++) {
            cycle.put(days.getJSONObject(i).getString("Date"), days.getJSONObject(i).getString("CycleDay"));
        }
        return cycle;
    }
}
