/*
 * Robolectric tests that drive the eCircular screens for a signed-in teacher against a stub school
 * server. The tests read and change the server's JSON data and its call log. setUp signs in and
 * waits for the home screen's first refresh, so circulars are stored before any test touches the
 * data. open() then adds a circular on the server only, so a five-row list proves the pager
 * fetched the server's list. Helpers read each tab's rows as visible text, drive a pull-to-refresh
 * and read a web view's last URL.
 */
package app.lantero;

import static android.os.Looper.getMainLooper;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.emailinput.HomeFragment;
import app.message.image.PushMessageFragment;

import com.google.android.material.navigation.NavigationView;
import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.main.MainActivity;

import fixture.Hand;
import fixture.MainScreen;
import fixture.SignedInTeacher;

import java.sql.Date;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ECircularTest {
    private SignedInTeacher t;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Every test starts from the home screen with its first refresh finished, so the stored
        // list predates any change a test makes to the server data.
        t = SignedInTeacher.signIn("tchan");
        main = openMain(t);
    }

    /** The main screen, once the home screen's first refresh (which stores circulars, notices and news) is done. */
    public static MainActivity openMain(SignedInTeacher t) throws Exception {
        MainActivity main = MainScreen.open(t);
        HomeFragment home = (HomeFragment) MainScreen.top(main);
        // Waits for both the logged multiple-request call and the spinner stopping, so the
        // response has been applied and not just sent.
        idleUntil(() -> t.server.log.contains("GetMultipleRequestResult") && !home.swipeRefresh.isRefreshing());
        return main;
    }

    /** The teacher's circulars at the school (stubs/server/data/notices.json). */
    private JSONArray circulars() throws Exception {
        // Returns the live array inside the server data, so a put or change made through it is
        // what the next server call answers with.
        return t.server.data.getJSONObject("notices").getJSONObject("eCircular").getJSONArray("tchan");
    }

    /** The school issues another circular (after the home screen stored the list). */
    private void issue(int id) throws Exception {
        // Copies the first circular through its JSON text, so the new entry does not share the
        // first one's object. It then overrides id, number, title, start day and sign URL. For id
        // 311 the number ends in 11 (311 - 300) and the sign URL carries CircularID=311.
        circulars().put(new JSONObject(circulars().getJSONObject(0).toString()).put("CircularID", id)
                .put("CircularNumber", "EC-2026-" + (id - 300)).put("Title", "聖誕聯歡會").put("DayStart", -1)
                .put("SignURL", "app/ecircular/ecircular_view.php?CircularID=" + id + "&UserID=1201"));
    }

    /** The drawer's eCircular, once its tabs show the school's list, which has a circular the stored one lacks. */
    private LanteroListFragment2 open() throws Exception {
        // Issued after openMain, so circular 311 exists only on the server.
        issue(311);
        LanteroListFragment2 pager = (LanteroListFragment2) MainScreen.drawerItem(main, R.id.nav_ecircular);
        // Tab 1 is null-checked first because tab() returns null until a child fragment with that
        // page status exists. Five rows on tab 0 and four on tab 1 include the new circular.
        idleUntil(() -> tab(pager, 1) != null && tab(pager, 0).notices.size() == 5 && tab(pager, 1).notices.size() == 4);
        return pager;
    }

    /** Taps the tab, and lets its page slide in (Robolectric never draws: the pager's drawing step is run here). */
    static void showTab(LanteroListFragment2 pager, int position) {
        Hand.tap(pager.tabLayout.getTabAt(position).view);
        // The second on the main looper lets the tab selection run its scheduled work.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Advances the pager's scroller by hand, a step that drawing would otherwise perform.
        pager.getView().findViewById(R.id.viewpager).computeScroll();
        Hand.settle();
    }

    /**
     * Matches on each child's pageStatus, not on its position in the fragment list, and returns
     * null when none matches.
     */
    static LanteroListFragment tab(LanteroListFragment2 pager, int pageStatus) {
        for (Fragment f : pager.getChildFragmentManager().getFragments()) {
            if (((LanteroListFragment) f).pageStatus == pageStatus) {
                return (LanteroListFragment) f;
            }
        }
        return null;
    }

    /** Each row of a tab as it shows: number, title and sign state ("Sign", "✎Expired", "Signed", "Expired"). */
    static List<String> rows(LanteroListFragment tab) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tab.adapter.getCount(); i++) {
            // A fresh row view from the adapter with no recycled view, so every row is read even
            // if it is not on screen.
            View row = tab.adapter.getView(i, null, tab.listView);
            // Only visible parts join the state: signed text, expired text, a pen mark when the
            // sign icon shows, then sign text. Replacing the pen plus "Sign" with "Sign" makes a
            // signable row read "Sign", while an expired row with the icon keeps "✎Expired".
            String state = shown(row, R.id.tv_lantero_item_signed_text) + shown(row, R.id.tv_lantero_item_expired_text)
                    + (row.findViewById(R.id.iv_lantero_item_sign_icon).getVisibility() == View.VISIBLE ? "✎" : "")
                    + shown(row, R.id.tv_lantero_item_sign_text);
            rows.add(shown(row, R.id.tv_lantero_item_number) + " " + shown(row, R.id.tv_lantero_item_title) + " "
                    + state.replace("✎Sign", "Sign"));
        }
        return rows;
    }

    static String shown(View row, int id) {
        TextView text = row.findViewById(id);
        // A hidden view contributes an empty string, so the state reflects only what the user
        // sees.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** A pull on the list: the spinner shows and the listener runs; returns when the spinner has stopped and done holds. */
    public static void pull(SwipeRefreshLayout layout, SwipeRefreshLayout.OnRefreshListener listener, BooleanSupplier done) throws Exception {
        // The spinner is set before the listener is called directly, as a real pull would. The
        // wait needs both the spinner stopped and done, so the check runs after the result is
        // applied.
        layout.setRefreshing(true);
        listener.onRefresh();
        idleUntil(() -> !layout.isRefreshing() && done.getAsBoolean());
    }

    public static String loaded(WebView web) {
        // Null when the web view has loaded nothing, which the push test relies on.
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void tabsListTheCircularsARowOpensItsSignPageAndSigningReloadsThem() throws Exception {
        LanteroListFragment2 pager = open();
        assertEquals(List.of("All", "Unsigned", "Signed"), Hand.texts(pager.tabLayout));
        // The "All" tab lists all five circulars, highest number first, with the one issued by
        // open() on top.
        assertEquals(List.of("EC-2026-11 聖誕聯歡會 Sign", "EC-2026-10 冬季校服 Sign", "EC-2026-09 家長日回條 Signed",
                "EC-2026-08 旅行日同意書 ✎Expired", "EC-2026-07 圖書週問卷 Expired"), rows(tab(pager, 0)));
        showTab(pager, 1);
        LanteroListFragment unsigned = tab(pager, 1);
        assertEquals(List.of("EC-2026-11 聖誕聯歡會 Sign", "EC-2026-10 冬季校服 Sign", "EC-2026-08 旅行日同意書 ✎Expired",
                "EC-2026-07 圖書週問卷 Expired"), rows(unsigned));

        // The tapped row is circular 310, the circular the URL below names.
        Hand.tapRow(unsigned.listView, 2);
        LanteroWebFragment page = (LanteroWebFragment) MainScreen.top(main);
        // Taken in seconds right after the tap to match the URL's time parameter. The 5-second
        // bound allows for the delay between loading and this line.
        long now = System.currentTimeMillis() / 1000;
        String url = loaded(page.webView);
        assertTrue(url, url.startsWith(t.server.schoolUrl() + "app/ecircular/ecircular_view.php?CircularID=310&UserID=1201&parLang=zh_TW&time="));
        // Parses everything after "&time=", so this URL must end with the time digits.
        assertTrue(url, Math.abs(Long.parseLong(url.substring(url.indexOf("&time=") + 6)) - now) < 5);

        // The page keeps its attachments, and sends other links to the phone's browser.
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        // False keeps the attachment inside the web view. True for the outside link means the
        // client handled it itself by starting the view intent checked next.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, t.server.schoolUrl() + "app/ecircular/download_attachment.php?FileID=4"));
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://www.example.org/uniform.html"));
        Intent out = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " https://www.example.org/uniform.html", out.getAction() + " " + out.getDataString());

        // The teacher signs on the school's page, which then goes to its completion page.
        circulars().getJSONObject(0).put("SignStatus", "Y");
        assertTrue(client.shouldOverrideUrlLoading(page.webView, t.server.schoolUrl() + "app/ecircular/ecircular_sign_eclassApp_complete.php"));
        // A second GeteCircularForApp call and three unsigned rows show that the list was
        // reloaded. The pager is back on top because the completion page closed the sign page.
        idleUntil(() -> Collections.frequency(t.server.log, "GeteCircularForApp") == 2 && rows(tab(pager, 1)).size() == 3);
        assertEquals(pager, MainScreen.top(main));
        showTab(pager, 2);
        // The Signed tab's page may not exist yet after the swipe, hence the null check before
        // counting its two notices.
        idleUntil(() -> tab(pager, 2) != null && tab(pager, 2).notices.size() == 2);
        assertEquals(List.of("EC-2026-10 冬季校服 Signed", "EC-2026-09 家長日回條 Signed"), rows(tab(pager, 2)));
    }

    @Test
    public void homeCardRowOpensTheCircularsSignPage() throws Exception {
        HomeFragment home = (HomeFragment) MainScreen.top(main);
        RecyclerView cards = home.rootView.findViewById(R.id.recycler_view);
        // The RecyclerView only has views for bound cards, so it is scrolled one position further
        // each pass until the title is found.
        for (int i = 0; Hand.find(cards, "冬季校服") == null; i++) {
            cards.scrollToPosition(i);
            Hand.settle();
        }
        Hand.tap(Hand.find(cards, "冬季校服"));
        LanteroWebFragment page = (LanteroWebFragment) MainScreen.top(main);
        String url = loaded(page.webView);
        // Unlike the list path, this URL goes on after the time digits with &role=s.
        assertTrue(url, url.matches(Pattern.quote(t.server.schoolUrl()
                + "app/ecircular/ecircular_view.php?CircularID=310&UserID=1201&parLang=zh_TW&time=") + "\\d+&role=s"));
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Opening a circular from a home card also checks the eCircular item in the drawer.
        assertTrue(nav.getMenu().findItem(R.id.nav_ecircular).isChecked());
    }

    @Test
    public void pullToRefreshShowsACircularEndingTodayAsSignableAndKeepsTheListWhenTheSchoolSendsNone() throws Exception {
        LanteroListFragment2 pager = open();
        // Circular 310 is given a DayEnd of 0. The wait expects its end date, as row 1 (below
        // 311), to equal the start of today in local time, which Date.valueOf(LocalDate) yields.
        circulars().getJSONObject(0).put("DayEnd", 0);
        long today = Date.valueOf(LocalDate.now()).getTime();
        pull(tab(pager, 0).refreshLayout, tab(pager, 0), () -> tab(pager, 0).notices.get(1).endDate.getTime() == today);
        // A circular that ends today still reads "Sign", not expired.
        assertEquals("EC-2026-10 冬季校服 Sign", rows(tab(pager, 0)).get(1));

        // The server now answers with an empty list. After the third call the tab still shows the
        // five earlier rows.
        t.server.data.getJSONObject("notices").getJSONObject("eCircular").put("tchan", new JSONArray());
        pull(tab(pager, 0).refreshLayout, tab(pager, 0), () -> Collections.frequency(t.server.log, "GeteCircularForApp") == 3);
        assertEquals(5, rows(tab(pager, 0)).size());
    }

    @Test
    public void fromAPushTheCircularIsLookedUpElseAskedForAndOneNoLongerThereIsAlerted() throws Exception {
        // open() issues 311 and waits, so 311 is in the stored list.
        open();
        PushMessageFragment inbox = (PushMessageFragment) MainScreen.drawerItem(main, R.id.nav_push_message);
        inbox.openDetail("eCircular", 311);
        idle();
        LanteroWebFragment page = (LanteroWebFragment) MainScreen.top(main);
        assertTrue(loaded(page.webView).startsWith(t.server.schoolUrl() + "app/ecircular/ecircular_view.php?CircularID=311&UserID=1201&parLang=zh_TW&time="));
        // A circular found in the stored list opens with no GetNoticeUrlForApp lookup.
        assertFalse(t.server.log.contains("GetNoticeUrlForApp"));
        main.onBackPressed();
        idle();

        // 312 exists only on the server, so the page must ask for its URL. The test waits until a
        // URL is loaded.
        issue(312);
        inbox.openDetail("eCircular", 312);
        idle();
        LanteroWebFragment asked = (LanteroWebFragment) MainScreen.top(main);
        idleUntil(() -> loaded(asked.webView) != null);
        assertTrue(loaded(asked.webView).startsWith(t.server.schoolUrl() + "app/ecircular/ecircular_view.php?CircularID=312&UserID=1201&parLang=zh_TW&time="));
        main.onBackPressed();
        idle();

        // 399 is neither stored nor on the server. An alert with the deleted-notice message
        // appears, nothing is loaded, and OK returns to the inbox.
        inbox.openDetail("eCircular", 399);
        idle();
        LanteroWebFragment gone = (LanteroWebFragment) MainScreen.top(main);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_notice_delete), shadowOf(alert).getMessage().toString());
        assertEquals(null, loaded(gone.webView));
        Hand.tap(alert.getButton(DialogInterface.BUTTON_POSITIVE));
        idleUntil(() -> MainScreen.top(main) == inbox);
    }
}
