/*
 * Drives the push-message inbox of the main screen under Robolectric against the test school
 * server: every test signs in, opens the inbox from the drawer and reads rows back through the
 * fragment's adapter. The set-up method waits until four messages for the teacher are stored
 * locally, so the inbox has content as soon as it opens. Helpers turn rows into titles, unread
 * flags and the fragments their buttons open. Other helpers check Read flags in the server's JSON
 * message list and count calls by name in the server log, which is how the read reports sent by
 * the app are observed.
 */
package app.message.image;

import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.calnolix.LanteRoWebFragment;
import app.database.PushMessageDao;
import app.lantero.LanteroWebFragment;
import app.schoolnews.AnnouncementDetailFragment;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.pushservices.fcm.MyFirebaseMessagingService;
import com.ralravik.eclassteacher.includes.pushservices.fcm.PushHandlerTest;
import com.ralravik.eclassteacher.main.MainActivity;

import fixture.MainScreen;
import fixture.SignedInTeacher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {
    private SignedInTeacher t;
    private MainActivity main;
    /**
     * Set only by openInbox; every row helper dereferences it, so a test must open the inbox
     * before calling them.
     */
    private PushMessageFragment inbox;

    @Before
    public void signIn() throws Exception {
        t = SignedInTeacher.signIn("tchan");
        main = MainScreen.open(t);
        // Polls the DAO instead of idling once, because the fetch finishes on queued work; the
        // count of four matches the four titles the first test expects.
        idleUntil(() -> new PushMessageDao(main).getPushMessages(t.teacherId).size() == 4); // the home screen fetched them
    }

    /** The inbox shows the stored messages unread and reports them read; a pull brings the school's newer ones. */
    @Test
    public void inboxShowsMessagesUnreadReportsThemReadAndPullsNewOnes() throws Exception {
        openInbox();
        assertEquals(Arrays.asList("學生通告：家長日", "運動會", "新通告：冬季校服", "教職員會議"), titles());
        // Only the first and last rows are checked; unread goes by which drawable the row's dot
        // was inflated from.
        assertTrue(unread(0) && unread(3));
        // Opening the inbox reports all four as read; readAtSchool is polled until each id has
        // Read set in the server's list.
        idleUntil(() -> readAtSchool(7101, 7102, 7103, 7104));

        // Adds message 7105 to the server's JSON only, so the inbox can show it only after
        // reloading from the server.
        messages().put(new JSONObject().put("referenceId", 7105).put("notifyDateTime", "2026-12-16 07:45:00")
                .put("title", "颱風停課").put("content", "今日停課。"));
        pull();
        // The new message leads the list; the row that led before is now second and stays read,
        // because it was reported when the inbox opened.
        assertEquals(Arrays.asList("颱風停課", "學生通告：家長日"), titles().subList(0, 2));
        assertTrue(unread(0));
        assertFalse(unread(1));
        idleUntil(() -> readAtSchool(7105));
    }

    /** A read message the school does not acknowledge is reported again: here when the inbox is left. */
    @Test
    public void readStatusIsReportedAgainUntilTheSchoolAcknowledgesIt() throws Exception {
        // Delivers a push straight through the messaging service, so the app stores a fifth
        // message, 7120, that the server list does not hold yet.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(PushHandlerTest.push("補課", "星期六補課。", 2, PushHandlerTest.extra("SRPS", "1201", 7120)));
        openInbox();
        assertEquals(5, titles().size());
        // Exactly one read-status call so far: the one sent when the inbox opened.
        idleUntil(() -> count("UpdatePushMessageReadStatus") == 1);
        // The check and the added message run inside one block holding the server object's
        // monitor.
        synchronized (t.server) { // the school has answered: 7120 is not in its list, so it refused them all
            assertFalse(readAtSchool(7101));
            messages().put(new JSONObject().put("referenceId", 7120).put("notifyDateTime", "2026-12-16 08:00:00")
                    .put("title", "補課").put("content", "星期六補課。"));
        }
        // Leaving the inbox for the home screen is what sends the second report here.
        MainScreen.drawerItem(main, R.id.nav_home);
        idleUntil(() -> readAtSchool(7101, 7102, 7103, 7104, 7120));
        // Two calls in all: the refused one and the one resent on leaving.
        assertEquals(2, count("UpdatePushMessageReadStatus"));
    }

    /** "View details" opens the eCircular, the school news or the notice the message names; a plain message has none. */
    @Test
    public void viewDetailsOpensTheRecordTheMessageNames() throws Exception {
        openInbox();
        // Row 3 names no record, so its details button is hidden rather than inert.
        assertEquals(View.GONE, row(3).findViewById(R.id.b_view_details_button).getVisibility());
        Fragment notice = details(0);
        // Each row opens a different fragment type, and the record id sits under a different
        // argument key for the circular than for the other two.
        assertTrue(notice instanceof LanteRoWebFragment);
        assertEquals(88, notice.getArguments().getInt("moduleRecordId"));
        Fragment news = details(1);
        assertTrue(news instanceof AnnouncementDetailFragment);
        assertEquals(52, news.getArguments().getInt("moduleRecordId"));
        Fragment circular = details(2);
        assertTrue(circular instanceof LanteroWebFragment);
        assertEquals(310, circular.getArguments().getInt("IntranetNoticeID"));
    }

    /** A message's picture opens full screen, and its menu saves it as a JPEG among the phone's pictures. */
    @Test
    public void pictureOpensFullScreenAndIsSaved() throws Exception {
        openInbox();
        // Row 1 carries a picture; clicking it pushes a full-screen fragment.
        row(1).findViewById(R.id.iv_push_message_image).performClick();
        idle();
        Fragment picture = MainScreen.top(main);
        View shown = picture.getView().findViewById(R.id.image_view);
        idleUntil(() -> shown.getWidth() > 0); // laid out: what the menu saves is what the screen shows
        assertEquals(t.server.schoolUrl() + "file/push/sports-day.png", picture.getArguments().getString("AttachmentUrl"));
        // Robolectric's clickMenuItem passes the item to the activity's option handling, as a tap
        // on the menu would.
        shadowOf(main).clickMenuItem(R.id.download_photo);
        assertEquals(main.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
        // Querying MediaStore proves the file landed among external images; its name must be
        // JPEG_, a group of eight digits, a group of six digits and .jpg.
        try (Cursor saved = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            assertTrue(saved.moveToFirst());
            // The name itself is the failure message, so a mismatch shows what was saved.
            assertTrue(saved.getString(0), saved.getString(0).matches("JPEG_\\d{8}_\\d{6}_\\.jpg"));
        }
    }

    private void openInbox() throws Exception {
        // The cast fails the test if the drawer shows any other fragment.
        inbox = (PushMessageFragment) MainScreen.drawerItem(main, R.id.nav_push_message);
    }

    /** Pulls the list down, as a hand does: the spinner shows until the list is reloaded. */
    private void pull() throws Exception {
        // setRefreshing alone does not call the listener, so onRefresh is invoked directly; the
        // wait ends when the reload turns the spinner off.
        inbox.refreshLayout.setRefreshing(true);
        inbox.onRefresh();
        idleUntil(() -> !inbox.refreshLayout.isRefreshing());
    }

    private View row(int i) {
        // Passing no recycled view makes the adapter inflate a fresh row from its current data
        // each time.
        return inbox.adapter.getView(i, null, inbox.listView);
    }

    private List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < inbox.adapter.getCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.tv_push_message_title)).getText().toString());
        }
        return titles;
    }

    private boolean unread(int i) {
        ImageView dot = row(i).findViewById(R.id.iv_push_message_dot);
        // Robolectric's drawable shadow keeps the resource id the drawable was created from; any
        // dot other than icon_unread counts as read.
        return shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.icon_unread;
    }

    /**
     * Taps the row's details button, keeps the fragment then on top and presses back, so the inbox
     * is on top again for the next call.
     */
    private Fragment details(int i) {
        row(i).findViewById(R.id.b_view_details_button).performClick();
        idle();
        Fragment top = MainScreen.top(main);
        main.onBackPressed();
        idle();
        return top;
    }

    private JSONArray messages() throws Exception {
        // org.json returns the stored array itself, so put on it changes what the server returns
        // to the next request.
        return t.server.data.getJSONObject("push").getJSONObject("Messages").getJSONArray("tchan");
    }

    /**
     * True only when every entry matching each id has Read set; an id missing from the list, or no
     * ids at all, passes. JSON errors become assertion failures so the method can run inside
     * idleUntil's lambda.
     */
    private boolean readAtSchool(int... ids) {
        try {
            for (int id : ids) {
                for (int i = 0; i < messages().length(); i++) {
                    // optBoolean yields false when Read is absent, so a message never reported
                    // counts as unread.
                    if (messages().getJSONObject(i).getInt("referenceId") == id && !messages().getJSONObject(i).optBoolean("Read")) {
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private int count(String method) {
        // Holds the log's monitor while streaming it; each entry equal to the method name counts
        // once.
        synchronized (t.server.log) {
            return (int) t.server.log.stream().filter(method::equals).count();
        }
    }
}
