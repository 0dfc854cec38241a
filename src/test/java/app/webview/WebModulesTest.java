/*
 * Drives each WebView screen of the main activity's drawer under Robolectric, with a fresh sign-in
 * and main screen before each test. A test taps a drawer item through open and compares the URL
 * loaded with the login's UserCustFlags entry, built by flag or stored. It then calls the screen's
 * own hooks directly: the key listener through back, the WebViewClient's link and page-finished
 * hooks, and the WebChromeClient's file chooser and permission hooks. The shadow
 * KeysToFocusedWindow posts injected keys to the activity held in a static field, so setUp must
 * set that field before any screen injects a key.
 */
package app.webview;

import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import app.attendance.AttendanceFragment;
import app.jalvaria.EhwImportFragment;
import app.jalvaria.JalvaRiaItemNewFragment;
import app.jalvaria.JalvaRiaWebFragment;

import com.google.android.material.navigation.NavigationView;
import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.main.MainActivity;

import fixture.Hand;
import fixture.MainScreen;
import fixture.SignedInTeacher;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The drawer's WebView screens: each loads its per-teacher flag URL (from the login) with the
 * parameters its code adds, and keeps the rules of its page (back key, links, tabs, uploads).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebModulesTest.KeysToFocusedWindow.class)
public class WebModulesTest {
    /**
     * A made-up camera activity that chooser registers for ACTION_IMAGE_CAPTURE, so that the
     * screens' file choosers find a camera app to offer.
     */
    private static final ComponentName CAMERA = new ComponentName("camera.app", "camera.app.Shoot");
    private SignedInTeacher t;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // A new login for each test, so each test starts from its own flags and its own main
        // screen.
        t = SignedInTeacher.signIn("tchan");
        main = MainScreen.open(t);
        // Must be set before any key is injected, because the static field outlives a test and
        // would otherwise send keys to the previous test's activity.
        KeysToFocusedWindow.activity = main;
    }

    /** Taps the drawer item and returns the WebView (by id) of the screen it opens, once it is shown (resumed). */
    private WebView open(int navItem, int webViewId) throws Exception {
        // If the id is not in the opened fragment's layout, findViewById gives null and the test
        // fails at its first use of the WebView.
        return MainScreen.shown(MainScreen.drawerItem(main, navItem)).getView().findViewById(webViewId);
    }

    /** The teacher's flag as the login stored it. */
    private String stored(String key) throws Exception {
        // getString throws JSONException when the flag is missing, so a missing flag fails the
        // test instead of being compared as null.
        return t.data.getJSONObject("UserCustFlags").getString(key);
    }

    /** The flag with the language the screens add. */
    private String flag(String key) throws Exception {
        // Appending only fits flags that already have a query and no fragment, for example
        // ...?UserID=1201 becomes ...?UserID=1201&parLang=zh_TW; alreVex checks its # case against
        // a literal URL instead.
        return stored(key) + "&parLang=zh_TW";
    }

    private static String loaded(WebView web) {
        // The shadow records every loadUrl call, javascript: URLs included, while web.getUrl
        // follows the pushed history and goBack, which is why takeAttendance uses getUrl after
        // stepping back.
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Back pressed on the page: true when the screen's key listener keeps it. (A WebView hands keys
     * to its engine, which calls the listener; Robolectric has no engine, so it is called here.)
     */
    private static boolean back(WebView web) {
        // getListenerInfo and mOnKeyListener are hidden, so reflection is the only way to reach
        // the listener given to setOnKeyListener; if the screen set none, keys is null and the
        // test fails here.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(web, "getListenerInfo"), "mOnKeyListener");
        // Only the ACTION_DOWN press is sent, so the result shows how the listener treats the down
        // event: true keeps back on the page, false lets it reach the activity.
        return keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** What the system's input dispatcher does with a key the app injects: it goes to the focused window. */
    @Implements(className = "android.hardware.input.InputManagerGlobal", isInAndroidSdk = false)
    public static class KeysToFocusedWindow extends ShadowInputManagerGlobal {
        /**
         * Static because Robolectric creates the shadow instances itself; setUp assigns the
         * activity of the running test.
         */
        static Activity activity;

        @Implementation
        protected boolean injectInputEvent(InputEvent event, int mode) {
            // Posted to the main looper rather than dispatched in place, so the key arrives only
            // when the test next idles the looper, after the injecting code has returned.
            new Handler(Looper.getMainLooper()).post(() -> activity.dispatchKeyEvent((KeyEvent) event));
            // Reports the injection as done before the key is actually delivered.
            return true;
        }
    }

    @Test
    public void takeAttendance() throws Exception {
        WebView web = open(R.id.nav_attendance, R.id.attendance_webview);
        String list = flag("takeAttendanceUrl");
        assertEquals(list, loaded(web));

        ShadowWebView page = shadowOf(web);
        // The shadow loads no pages, so history is built by hand: the list, then a class's roll
        // page on top.
        page.pushEntryToHistory(list);
        page.pushEntryToHistory("http://school.example/app/attendance/take_attendance.php?ClassID=12");
        // With the roll page on top, the listener steps back in history and consumes the key.
        assertTrue("a class's roll steps back", back(web));
        assertEquals(list, web.getUrl());
        // Pushing the list again puts it on top with history still behind it, so the false below
        // shows the listener decides by the current URL, not by whether the WebView can go back.
        page.pushEntryToHistory(list);
        assertFalse("the list leaves the screen, history or not", back(web));
    }

    @Test
    public void iMail() throws Exception {
        WebView web = open(R.id.nav_imail, R.id.wv_email_webview);
        String inbox = flag("iMailUrl");
        assertEquals(inbox, loaded(web));

        // A mail page on top; back is expected to load the inbox URL again, which loaded checks,
        // rather than only stepping through history.
        shadowOf(web).pushEntryToHistory("http://school.example/app/imail/email_content.php?MailID=7");
        assertTrue(back(web));
        assertEquals("back from a mail reopens the list", inbox, loaded(web));

        String attachment = "http://school.example/app/imail/download.php?FileID=3";
        // The download listener is called directly with an empty user agent and content
        // disposition; the screen is expected to hand the URL to an ACTION_VIEW activity.
        shadowOf(web).getDownloadListener().onDownloadStart(attachment, "", "", "application/pdf", 100);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(attachment, viewer.getDataString());

        // A one-slot array so the callback lambda can store the chosen files; the slot stays null
        // until the result is delivered and the looper runs.
        Uri[][] attached = new Uri[1][];
        // With null params the screen builds its own chooser, whose EXTRA_INTENT is the gallery
        // intent checked next.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, files -> attached[0] = files, null));
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // The picked image comes back as the result's data URI, and after idling the callback
        // receives that same URI as its first file.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/5")));
        idle();
        assertEquals("content://media/external/images/5", attached[0][0].toString());
    }

    @Test
    public void eHW() throws Exception {
        assertEquals(flag("eHWUrl"), loaded(open(R.id.nav_jalvaria, R.id.general_webview)));
    }

    @Test
    public void eHWImport() throws Exception {
        WebView list = open(R.id.nav_jalvaria_import, R.id.wv_ehw_import_webview);
        assertEquals(flag("eHWImportUrl"), loaded(list));
        // Kept so the end of the test can check that finishing the import returns to this same
        // list fragment.
        JalvaRiaWebFragment listScreen = (JalvaRiaWebFragment) MainScreen.top(main);

        String board = "http://school.example/app/ehw/eHWBlackboardlist_new.php?ChosenDate=2024-03-01&ClassID=12";
        // A blackboard URL is taken over by the list (true) and, once the looper runs the
        // transaction, opens the import screen loaded with that URL.
        assertTrue(shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, board));
        idle();
        EhwImportFragment importScreen = (EhwImportFragment) MainScreen.shown(MainScreen.top(main));
        WebView photos = importScreen.webView;
        assertEquals(board, loaded(photos));
        Uri[][] uploaded = new Uri[1][];
        // Because chooser registers a camera app, the import screen prepares cameraImagePath as
        // the file the camera would write.
        Intent chooser = chooser(photos, uploaded);
        File shot = new File(Uri.parse(importScreen.cameraImagePath).getPath());
        // No camera runs, so a 4x2 JPEG is written where it would have saved; the null result data
        // below is how a camera returns when it writes to its output path.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "jpg", shot);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        idle();
        // The uploaded file must have another name than the shot and must not be empty.
        assertNotEquals("the upright copy goes, not the shot", shot.getName(), uploaded[0][0].getLastPathSegment());
        assertTrue(new File(uploaded[0][0].getPath()).length() > 0);
        Hand.tap(importScreen.itemButton);
        // The item button uses the raw stored flag, without parLang, plus the ChosenDate and
        // ClassID taken from the blackboard URL: &ChosenDate=2024-03-01&ClassID=12 for the board
        // above.
        assertEquals(stored("eHWItemListUrl") + "&ChosenDate=2024-03-01&ClassID=12", loaded(photos));

        assertTrue("a class's items can have a new one", newShows());
        // The toolbar's new item opens the new-item screen with the language-tagged flag and the
        // same date and class.
        shadowOf(main).clickMenuItem(R.id.jalvaria_new);
        idle();
        JalvaRiaItemNewFragment newItem = (JalvaRiaItemNewFragment) MainScreen.shown(MainScreen.top(main));
        assertEquals(flag("eHWItemNewUrl") + "&ChosenDate=2024-03-01&ClassID=12", loaded(newItem.webView));
        assertFalse("none on the new item's page", newShows());
        // eHWFinish on the new item's page is not overridden (false) yet still closes that screen,
        // bringing the import screen back on top.
        assertFalse(shadowOf(newItem.webView).getWebViewClient().shouldOverrideUrlLoading(newItem.webView, "http://school.example/app/ehw/eHWFinish.php"));
        idle();
        assertEquals("the item saved, back to the import", importScreen, MainScreen.top(main));

        // The same finish URL on the import page goes back to the list; idleUntil keeps running
        // the looper until the list is on top again.
        shadowOf(photos).getWebViewClient().shouldOverrideUrlLoading(photos, "http://school.example/app/ehw/eHWFinish.php");
        idleUntil(() -> MainScreen.top(main) == listScreen);
        assertTrue(listScreen.isVisible());
        // Exactly one reload shows the list refreshes once on its return, not on every resume.
        assertEquals("back on the list, it loads again", 1, shadowOf(list).getReloadInvocations());
    }

    @Test
    public void eHWImportNewFromTheList() throws Exception {
        WebView list = open(R.id.nav_jalvaria_import, R.id.wv_ehw_import_webview);
        String day = "http://school.example/app/ehw/eHWBlackboardlist.php?ChosenDate=2024-03-04";
        // A plain day of the list loads in place; its ChosenDate is what the new menu item then
        // carries.
        assertFalse("a day of the list loads in place", shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, day));
        shadowOf(main).clickMenuItem(R.id.jalvaria_new);
        idle();
        EhwImportFragment importScreen = (EhwImportFragment) MainScreen.shown(MainScreen.top(main));
        // With no class in the URL the import screen opens the add-new flag with only the date.
        assertEquals(flag("eHWImportAddNewUrl") + "&ChosenDate=2024-03-04", loaded(importScreen.webView));
        Hand.tap(importScreen.itemButton);
        assertEquals("no class chosen: the new item page", stored("eHWItemNewUrl") + "&ChosenDate=2024-03-04", loaded(importScreen.webView));
        assertFalse(newShows());
    }

    /** Whether the toolbar shows "new", once it has redrawn its menu. */
    private boolean newShows() {
        // Runs one second of looper time so any queued menu redraw has happened before the menu is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.id.jalvaria_new);
        // A missing item counts as hidden, as when the current screen's menu has no such entry.
        return item != null && item.isVisible();
    }

    @Test
    public void studentPerformance() throws Exception {
        WebView web = open(R.id.nav_student_performance, R.id.wv_student_performance_webview);
        String groups = flag("studentPerformanceUrl");
        assertEquals(groups, loaded(web));

        shadowOf(web).pushEntryToHistory(groups);
        // A group's page on top: back makes the page run its own goBack script instead of the
        // WebView stepping back.
        shadowOf(web).pushEntryToHistory("http://school.example/app/performance/teacher_term_student.php?GroupID=4");
        assertTrue(back(web));
        assertEquals("the page steps back itself", "javascript:goBack()", loaded(web));
        // Once the group list URL is on top, back is not consumed, whatever history lies beneath
        // it.
        shadowOf(web).pushEntryToHistory("http://school.example/app/performance/Teacher_Term_GroupList.php?Term=2");
        assertFalse("the group list leaves the screen", back(web));
    }

    @Test
    public void obreTix() throws Exception {
        WebView web = open(R.id.nav_obretix, R.id.wv_obreTix_webview);
        // The club tab loads first, with charactor=club after the language; tapping the activity
        // tab reloads with charactor=activity.
        assertEquals(flag("obreTixUrl") + "&charactor=club", loaded(web));
        View tabs = main.findViewById(R.id.ll_obreTix);
        Hand.tap(main.findViewById(R.id.b_obreTix_activity));
        assertEquals(flag("obreTixUrl") + "&charactor=activity", loaded(web));

        // WebView.getProgress goes through the private mProvider, so a proxy that returns 100 for
        // getProgress and forwards every other method to the real provider lets the screen's
        // progress check pass.
        Object provider = ReflectionHelpers.getField(web, "mProvider");   // a finished page is at 100 %
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(WebView.class.getClassLoader(), provider.getClass().getInterfaces(),
                (p, m, a) -> m.getName().equals("getProgress") ? 100 : m.invoke(provider, a)));
        // A take_attendance page hides the tab bar, and a list page shows it again.
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://school.example/app/obretix/take_attendance.php?ActivityID=3");
        assertEquals("no tabs while taking attendance", View.GONE, tabs.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://school.example/app/obretix/attendance_list.php?charactor=activity");
        assertEquals(View.VISIBLE, tabs.getVisibility());
    }

    @Test
    public void studentStatus() throws Exception {
        WebView web = open(R.id.nav_student_status, R.id.wv_student_status_webview);
        assertEquals(flag("studentStatusUrl"), loaded(web));

        // tel: links are taken over and start a dial activity instead of loading.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:98765432"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(main).getNextStartedActivity().getAction());

        Uri[][] uploaded = new Uri[1][];
        Intent chooser = chooser(web, uploaded);
        // The screen puts the camera intent first among the chooser's initial intents; its
        // EXTRA_OUTPUT is a content URI rather than a file path.
        Intent camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent.class)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        // RESULT_OK with null data means the camera wrote to EXTRA_OUTPUT, so the upload must be
        // that URI, compared by its last path segment.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null);
        idle();
        assertEquals("the photo the camera took", photo.getLastPathSegment(), uploaded[0][0].getLastPathSegment());
    }

    /** With a camera app there, the page asks for a file: the chooser it starts (the answer goes in uploaded). */
    private Intent chooser(WebView web, Uri[][] uploaded) {
        // CATEGORY_DEFAULT is needed for the activity to resolve for the implicit capture intent.
        IntentFilter cameraApp = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraApp.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(CAMERA);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(CAMERA, cameraApp);
        // With null params the screen starts its own chooser for a result, which is read back from
        // the shadow activity.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, files -> uploaded[0] = files, null);
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    @Test
    public void teacherStatus() throws Exception {
        assertEquals(flag("teacherStatusUrl"), loaded(open(R.id.nav_teacher_status, R.id.general_webview)));
    }

    @Test
    public void eBooking() throws Exception {
        assertEquals(flag("eBookingUrl"), loaded(open(R.id.nav_ebooking, R.id.general_webview)));
    }

    @Test
    public void schoolInfo() throws Exception {
        WebView web = open(R.id.nav_school_info, R.id.schoolinfo_webview);
        assertEquals(flag("schoolInfoUrl"), loaded(web));

        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://school.example/app/school_info/menu.php?MenuID=2"));
        // Pages on another host are taken over and opened by an outside activity, while the
        // school's menu pages load in place.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.sunrise.example/about.html"));
        assertEquals("other pages open outside", "https://www.sunrise.example/about.html", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void alreVex() throws Exception {
        // Checked against a literal URL because the flag carries a #/timetable fragment, and
        // parLang must go into the query before it; appending as flag does would put it after the
        // #.
        assertEquals("the language goes before the #", "http://school.example/app/alrevex/index.php?UserID=1201&parLang=zh_TW#/timetable",
                loaded(open(R.id.nav_alrevex, R.id.general_webview)));
    }

    @Test
    public void fireDrill() throws Exception {
        assertEquals(flag("fireDrillEventUrl"), loaded(open(R.id.nav_fire_drill_attendance, R.id.attendance_webview)));
    }

    @Test
    public void hostelAttendance() throws Exception {
        assertEquals(flag("hostelTakeAttendanceUrl"), loaded(open(R.id.nav_hostel_take_attendance, R.id.attendance_webview)));
        // Hostel attendance reuses the attendance WebView id, but the drawer must check its own
        // item.
        assertTrue(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_hostel_take_attendance).isChecked());
        // Opening the hostel screen must not stop the plain attendance item from opening
        // AttendanceFragment.
        assertTrue("take attendance still opens", MainScreen.drawerItem(main, R.id.nav_attendance) instanceof AttendanceFragment);
    }

    @Test
    public void eSchoolBus() throws Exception {
        assertEquals(flag("galveRelTeacherSsoUrl"), loaded(open(R.id.nav_eschool_bus, R.id.attendance_webview)));
    }

    @Test
    public void iPortfolio() throws Exception {
        assertEquals(flag("iPortfolioUrl"), loaded(open(R.id.nav_iportfolio, R.id.general_webview)));
    }

    @Test
    public void brilaLin() throws Exception {
        WebView web = open(R.id.nav_brilaLin, R.id.attendance_webview);
        assertEquals(flag("brilaLinSsoUrl"), loaded(web));

        // The camera is granted only to the origin of the school's pages; any other origin is
        // denied.
        assertEquals("granted", permission(web, "http://school.example"));
        assertEquals("denied", permission(web, "http://other.example"));
    }

    /** A page of the origin asks for the camera: what the screen answers. */
    private static String permission(WebView web, String origin) {
        // One slot so the anonymous request's callbacks can record the answer; a null return would
        // mean the screen neither granted nor denied before onPermissionRequest returned.
        String[] answer = {null};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            // Only video capture is asked for, so the answer concerns the camera alone.
            public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "granted"; }
            public void deny() { answer[0] = "denied"; }
        });
        return answer[0];
    }
}
