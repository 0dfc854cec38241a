/*
 * Tests the drawer's school-news list against the test school server. open first appends an
 * announcement, id 54, to the server's data and then waits until the fragment holds three, so the
 * list shown must come from the server. rows renders each row as its title and date, and toolbar
 * finds the fragment's toolbar for menu checks. One test covers row text, date format and opening
 * a row's page and the add page; the other covers a teacher without the add item and a pull that
 * returns no news.
 */
package app.schoolnews;

import static app.lantero.ECircularTest.loaded;
import static app.lantero.ECircularTest.openMain;
import static app.lantero.ECircularTest.pull;
import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchoolNewsTest {

    /** The drawer's school news, once it shows the school's list, which has news the home screen did not store. */
    static SchoolNewsFragment open(SignedInTeacher t, MainActivity main) throws Exception {
        JSONArray all = t.server.data.getJSONObject("notices").getJSONArray("Announcement");
        // Copies the first announcement through its JSON text so the new entry has every field,
        // then overrides id, title, content URL and date.
        all.put(new JSONObject(all.getJSONObject(0).toString()).put("AnnouncementID", 54).put("Title", "聖誕假期安排")
                .put("ContentURL", "app/announcement/view.php?AnnouncementID=54").put("AnnouncementDate", "2026-12-16 08:30:00"));
        SchoolNewsFragment news = (SchoolNewsFragment) MainScreen.drawerItem(main, R.id.nav_announcement);
        // idleUntil keeps running queued work until the fragment holds all three announcements.
        idleUntil(() -> news.announcements.size() == 3);
        return news;
    }

    /** Each row as it shows: title and date. */
    static List<String> rows(SchoolNewsFragment news) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < news.adapter.getCount(); i++) {
            // No recycled view is passed, so each row is inflated fresh from the adapter's data.
            View row = news.adapter.getView(i, null, news.listView);
            rows.add(((TextView) row.findViewById(R.id.tv_announcement_item_title)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_announcement_item_time)).getText());
        }
        return rows;
    }

    static Toolbar toolbar(SchoolNewsFragment news) {
        return news.fragmentView.findViewById(R.id.toolbar);
    }

    @Test
    public void listShowsTheStaffNewsARowOpensItsPageAndAddOpensTheAddPage() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("tchan");
        MainActivity main = openMain(t);
        SchoolNewsFragment news = open(t, main);
        // Newest first, with the added id 54 leading; dates show year, month and day with no zero
        // padding, as in 9日.
        assertEquals(List.of("聖誕假期安排 2026年12月16日", "運動會相片已上載 2026年12月14日", "教職員會議改於星期五舉行 2026年12月9日"), rows(news));

        // Row 2 is the oldest entry, whose page is AnnouncementID 52.
        Hand.tapRow(news.listView, 2);
        AnnouncementDetailFragment detail = (AnnouncementDetailFragment) MainScreen.top(main);
        // The page is the school URL plus the row's ContentURL, with parLang=zh_TW appended.
        assertEquals(t.server.schoolUrl() + "app/announcement/view.php?AnnouncementID=52&parLang=zh_TW", loaded(detail.webView));
        main.onBackPressed();
        idle();

        Hand.tap(Hand.find(toolbar(news), main.getString(R.string.add_school_news)));
        AddSchoolNewsFragment adding = (AddSchoolNewsFragment) MainScreen.top(main);
        // The add page carries the teacher's UserID 1201 and the same language parameter.
        assertEquals("http://school.example/app/announcement/new.php?UserID=1201&parLang=zh_TW", loaded(adding.webView));
    }

    @Test
    public void withoutTheAddFlagThereIsNoAddAndWhenTheSchoolHasNoNewsLeftAPullEmptiesTheList() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("kwong");
        MainActivity main = openMain(t);
        SchoolNewsFragment news = open(t, main);
        // The item is in the menu but hidden for this teacher.
        assertFalse(toolbar(news).getMenu().findItem(R.id.add_school_news).isVisible());

        // Replacing Announcement with an empty array makes the next list request return no news.
        t.server.data.getJSONObject("notices").put("Announcement", new JSONArray());
        // The wait ends at the second GetAnnouncementListForApp in the log: one from opening, one
        // from the pull.
        pull(news.swipeRefreshLayout, news, () -> Collections.frequency(t.server.log, "GetAnnouncementListForApp") == 2);
        assertEquals(0, rows(news).size());
        // With no rows, the empty view's placeholder is shown.
        assertEquals(View.VISIBLE, news.emptyView.findViewById(R.id.empty_list_item).getVisibility());
    }
}
