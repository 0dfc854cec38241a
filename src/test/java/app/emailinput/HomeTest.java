/*
 * Tests a signed-in teacher's home screen against the fixture's school server. The screen has a
 * header with name, role and today's attendance, and one card per module, all filled from a single
 * bundled GetMultipleRequestResult call. The helpers wait for the n-th refresh by counting that
 * call in the server log, lay the RecyclerView out tall enough to bind every row, and group rows
 * into cards by their "more" view. The tests cover a refused refresh keeping cached content, a
 * pull bringing changes, a card dropped once read, a notification with a bad time left out,
 * modules a teacher lacks, and opening screens from cards.
 */
package app.emailinput;

import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.lantero.LanteroListFragment2;
import app.message.image.PushMessageFragment;
import app.schoolnews.SchoolNewsFragment;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.main.MainActivity;

import fixture.MainScreen;
import fixture.SignedInTeacher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /** The home screen once its refresh (the calls-th GetMultipleRequestResult) has been shown. */
    static HomeFragment refreshed(MainActivity main, SignedInTeacher t, int calls) throws InterruptedException {
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("HomeFragment");
        // The count must equal calls exactly and the swipe indicator must be off. So this waits
        // for that particular refresh to finish drawing, and a count that has gone past calls
        // never matches.
        idleUntil(() -> t.server.log.stream().filter("GetMultipleRequestResult"::equals).count() == calls
                && !home.swipeRefresh.isRefreshing());
        return home;
    }

    /** The list laid out whole, so every row is bound. */
    static RecyclerView list(HomeFragment home) {
        RecyclerView list = home.requireView().findViewById(R.id.recycler_view);
        // A 20000-pixel exact height makes the RecyclerView lay out every row at once, so
        // getChildAt reaches all of them, not just those that fit a screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
        return list;
    }

    /** The cards below the header: each card's title -> its rows' titles. */
    static Map<String, List<String>> cards(HomeFragment home) {
        RecyclerView list = list(home);
        Map<String, List<String>> cards = new LinkedHashMap<>();
        List<String> rows = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.title_text_view);
            // A row with the more view is a card's head: its title keys the map, and a fresh list
            // collects the titled rows that follow until the next head. The LinkedHashMap keeps
            // the cards in screen order, which the equality checks depend on.
            if (row.findViewById(R.id.more_text_view) != null) {
                cards.put(title.getText().toString(), rows = new ArrayList<>());
            } else if (title != null) {
                rows.add(title.getText().toString());
            }
        }
        return cards;
    }

    /** A text of the header card; null when the card does not show it. */
    static String header(HomeFragment home, int id) {
        TextView view = list(home).getChildAt(0).findViewById(id);
        // isShown also needs every ancestor to be visible, so a text inside a hidden group reads
        // as null too.
        return view.isShown() ? view.getText().toString() : null;
    }

    /** The row showing this title. */
    static View row(HomeFragment home, String title) {
        RecyclerView list = list(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title_text_view);
            if (text != null && text.getText().toString().equals(title)) {
                return list.getChildAt(i);
            }
        }
        // Failing with the missing title makes a wrong list easier to read than a later null
        // pointer.
        throw new AssertionError("no row " + title);
    }

    @Test
    public void homeShowsTheTeachersDayAndACardPerModuleFromOneBundledCall() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("tchan");
        MainActivity main = MainScreen.open(t);
        HomeFragment home = refreshed(main, t, 1);
        assertEquals("陳美玲", header(home, R.id.name_text_view));
        assertEquals("班主任", header(home, R.id.class_text_view));
        assertEquals("08:12", header(home, R.id.attend_time_text_view));
        assertEquals("(" + main.getString(R.string.late) + ")", header(home, R.id.attend_status_text_view));

        Map<String, List<String>> cards = new LinkedHashMap<>();
        cards.put(main.getString(R.string.push_message), Arrays.asList("學生通告：家長日", "運動會", "新通告：冬季校服", "教職員會議"));
        cards.put(main.getString(R.string.school_news), Arrays.asList("運動會相片已上載", "教職員會議改於星期五舉行"));
        cards.put(main.getString(R.string.lantero), Arrays.asList("冬季校服", "旅行日同意書", "圖書週問卷"));
        assertEquals(cards, cards(home));
        // Only the bundle and the banner call may appear; any other Get call would mean a module
        // fetched on its own.
        assertEquals("the modules' own calls went in the bundle", 0, t.server.log.stream()
                .filter(m -> m.startsWith("Get") && !m.equals("GetMultipleRequestResult") && !m.equals("GetSchoolBannerUrl")).count());
    }

    @Test
    public void cachedCardsStayWhenTheRefreshIsRefusedAndAPullBringsWhatChanged() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("tchan");
        refreshed(MainScreen.open(t), t, 1);
        // With the sessions cleared, the server refuses the next bundled call while the app still
        // sends its old session id.
        t.server.sessions.clear(); // the school ends the session: the next refresh is refused
        MainActivity main = MainScreen.open(t);
        // The second, refused refresh has finished, so the header and the lantero card shown now
        // come from what the first refresh stored.
        HomeFragment home = refreshed(main, t, 2);
        assertEquals("08:12", header(home, R.id.attend_time_text_view));
        assertEquals(Arrays.asList("冬季校服", "旅行日同意書", "圖書週問卷"), cards(home).get(main.getString(R.string.lantero)));

        // Restoring the session and changing user 1201's attendance for today gives the third
        // refresh something new to show.
        t.server.sessions.put(t.sessionId, "tchan");
        JSONObject today = t.server.data.getJSONObject("main").getJSONObject("StaffAttendanceToday").getJSONObject("1201");
        today.put("OutTime", "17:05").put("AttendanceStatusLeave", "NL_display_status");
        home.onRefresh(); // the list pulled down
        refreshed(main, t, 3);
        assertEquals("17:05", header(home, R.id.leave_time_text_view));
        assertEquals("(" + main.getString(R.string.out) + ")", header(home, R.id.leave_status_text_view));
    }

    @Test
    public void thePushCardGoesOnceItsMessagesAreRead() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("tchan");
        MainActivity main = MainScreen.open(t);
        HomeFragment home = refreshed(main, t, 1);
        // Opening the push card is what reports its messages as read; the wait below sees that
        // call in the server log.
        row(home, main.getString(R.string.push_message)).findViewById(R.id.card_view).performClick();
        idleUntil(() -> t.server.log.contains("UpdatePushMessageReadStatus"));
        main.onBackPressed();
        idle();
        home.onRefresh(); // the list pulled down
        refreshed(main, t, 2);
        // After the read report, the next refresh leaves the push card out, and only school news
        // and lantero remain.
        assertEquals(Arrays.asList(main.getString(R.string.school_news), main.getString(R.string.lantero)), new ArrayList<>(cards(home).keySet()));
    }

    @Test
    public void aNotificationWithAnUnreadableTimeIsLeftOutAndTheOthersShow() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("tchan");
        // Only the first message gets a time in a slashed format. Only that one disappears, so one
        // unparsable time does not drop the whole card.
        t.server.data.getJSONObject("push").getJSONObject("Messages").getJSONArray("tchan").getJSONObject(0).put("notifyDateTime", "2026/12/09 08:05");
        MainActivity main = MainScreen.open(t);
        HomeFragment home = refreshed(main, t, 1);
        assertEquals(Arrays.asList("學生通告：家長日", "運動會", "新通告：冬季校服"), cards(home).get(main.getString(R.string.push_message)));
    }

    @Test
    public void aTeacherWithoutStaffAttendanceAndCircularsGetsNeither() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("kwong");
        MainActivity main = MainScreen.open(t);
        HomeFragment home = refreshed(main, t, 1);
        assertEquals("黃家樂", header(home, R.id.name_text_view));
        // A null here means the attendance text is not shown at all for this teacher.
        assertNull(header(home, R.id.attend_time_text_view));
        assertEquals(Arrays.asList(main.getString(R.string.push_message), main.getString(R.string.school_news)),
                new ArrayList<>(cards(home).keySet()));
    }

    @Test
    public void eachCardsMoreAndAPushRowOpenTheirScreens() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("tchan");
        MainActivity main = MainScreen.open(t);
        HomeFragment home = refreshed(main, t, 1);
        // Each pair maps a card's title resource to the fragment its card click must bring to the
        // top.
        Object[][] cards = {{R.string.push_message, PushMessageFragment.class}, {R.string.school_news, SchoolNewsFragment.class},
            {R.string.lantero, LanteroListFragment2.class}};
        for (Object[] card : cards) {
            row(home, main.getString((int) card[0])).findViewById(R.id.card_view).performClick();
            idle();
            assertEquals(card[1], MainScreen.shown(MainScreen.top(main)).getClass());
            // Going back returns to home, so the next card's row can be found in the same list.
            main.onBackPressed();
            idle();
        }
        // A message row inside the push card opens the same push message screen as the card
        // itself.
        row(home, "運動會").findViewById(R.id.card_view).performClick();
        idle();
        assertEquals(PushMessageFragment.class, MainScreen.shown(MainScreen.top(main)).getClass());
    }
}
