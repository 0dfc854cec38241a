/*
 * Robolectric tests of MainActivity after a sign-in. They cover the drawer's header and items,
 * which fragment each item shows, and which items show for a teacher's modules and the school's
 * flags. They also cover the back button, recreation from saved state, the close-app broadcast and
 * the daily start of DateEventService. A teacher is signed in through the SignedInTeacher fixture
 * against its school server, sql() may then edit the stored rows, and MainScreen.open builds the
 * activity. drawerItem taps an item, and shown or top report the fragment on screen.
 */
package com.ralravik.eclassteacher.main;

import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import accountdialog.PageWebView;
import accountdialog.PowerLessonFragment;

import app.about.AboutUsFragment;
import app.about.TermsOfUseFragment;
import app.alrevex.AlreVexFragment;
import app.attendance.AttendanceFragment;
import app.brilalin.InventoryWebFragment;
import app.calendar.CalendarFragment;
import app.calnolix.LanteRoListFragment;
import app.database.AccountDao;
import app.emailinput.HomeFragment;
import app.galverel.SchoolBusWebFragment;
import app.general.GeneralWebFragment;
import app.groupmessage.GroupMessageFragment;
import app.imail.EmailWebViewFragment;
import app.jalvaria.JalvaRiaWebFragment;
import app.jalvaria2.JalvaRiaFragment;
import app.lantero.LanteroListFragment2;
import app.leave.LeaveRecordFragment;
import app.message.image.PushMessageFragment;
import app.obretix.ObreTixFragment;
import app.schoolinfo.SchoolInfoFragment;
import app.schoolnews.SchoolNewsFragment;
import app.studentperformance.StudentPerformanceFragment;
import app.studentstatus.StudentStatusFragment;
import app.valrivo.ValriVoFragment;
import app.webview.teacherstatus.TeacherStatusFragment;
import app.zenvetia.ui.DigitalChannelFragment;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.calendar.DateEventService;
import com.ralravik.eclassteacher.ebooking.EBookingFragment;

import fixture.MainScreen;
import fixture.SignedInTeacher;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Runs SQL on the app's database, as a login with other data would have left it. */
    public static void sql(String sql, Object... args) {
        // Opens the database with the same key as the app; it is called between sign-in and
        // MainScreen.open, so the screen reads the changed rows.
        AccountDao dao = new AccountDao(RuntimeEnvironment.getApplication());
        dao.openDatabase(AccountDao.dbKey);
        dao.db.execSQL(sql, args);
        dao.closeDatabase();
    }

    @Test
    @Config(shadows = PageWebView.class) // the flipped channel's page is posted to (postUrl)
    public void drawerShowsTheTeacherAndEachItemOpensItsScreen() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("tchan");
        MainActivity main = MainScreen.open(t);
        NavigationView nav = main.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals("陳美玲", ((TextView) header.findViewById(R.id.nav_title_text_view)).getText().toString());
        assertEquals("晨曦小學", ((TextView) header.findViewById(R.id.nav_subtitle_text_view)).getText().toString());
        View badge = header.findViewById(R.id.nav_header_icon_image_view);
        View banner = header.findViewById(R.id.nav_header_background_image_view);
        // The header images load in the background; their URL, kept in the private field mUrl, is
        // read by reflection once it is set.
        idleUntil(() -> ReflectionHelpers.getField(badge, "mUrl") != null);
        // Both images come from the school server's file/app_banner folder, with the school's code
        // in the file name.
        assertEquals(t.server.schoolUrl() + "file/app_banner/badge_SRPS.png", ReflectionHelpers.getField(badge, "mUrl"));
        assertEquals(t.server.schoolUrl() + "file/app_banner/banner_SRPS.png", ReflectionHelpers.getField(banner, "mUrl"));

        Menu menu = nav.getMenu();
        // For tchan every item is visible; the assertion's message names any item that is not.
        for (int i = 0; i < menu.size(); i++) {
            assertTrue(menu.getItem(i).getTitle().toString(), menu.getItem(i).isVisible());
        }
        // For this teacher the digital channels item keeps its own title, unlike the kindergarten
        // case in the next test.
        assertEquals(main.getString(R.string.digital_channel), menu.findItem(R.id.nav_digital_channels).getTitle().toString());

        // Pairs of a menu item id and the fragment class it must show. The two attendance screens
        // are named by package because both classes are called AttendanceWebFragment. Home comes
        // last, so the back stack can be checked empty at the end.
        Object[][] screens = {
            {R.id.nav_push_message, PushMessageFragment.class}, {R.id.nav_attendance, AttendanceFragment.class},
            {R.id.nav_ecircular, LanteroListFragment2.class}, {R.id.nav_imail, EmailWebViewFragment.class},
            {R.id.nav_announcement, SchoolNewsFragment.class}, {R.id.nav_school_calendar, CalendarFragment.class},
            {R.id.nav_student_notice, LanteRoListFragment.class}, {R.id.nav_jalvaria, JalvaRiaFragment.class},
            {R.id.nav_jalvaria_import, JalvaRiaWebFragment.class}, {R.id.nav_student_performance, StudentPerformanceFragment.class},
            {R.id.nav_obretix, ObreTixFragment.class}, {R.id.nav_student_status, StudentStatusFragment.class},
            {R.id.nav_teacher_status, TeacherStatusFragment.class}, {R.id.nav_group_message, GroupMessageFragment.class},
            {R.id.nav_flipped_channels, PowerLessonFragment.class}, {R.id.nav_digital_channels, DigitalChannelFragment.class},
            {R.id.nav_school_info, SchoolInfoFragment.class}, {R.id.nav_medical_caring, ValriVoFragment.class},
            {R.id.nav_alrevex, AlreVexFragment.class}, {R.id.nav_ebooking, EBookingFragment.class},
            {R.id.nav_fire_drill_attendance, app.attendance2.AttendanceWebFragment.class},
            {R.id.nav_hostel_take_attendance, app.attendance3.AttendanceWebFragment.class},
            {R.id.nav_apply_leave, LeaveRecordFragment.class}, {R.id.nav_eschool_bus, SchoolBusWebFragment.class},
            {R.id.nav_iportfolio, GeneralWebFragment.class}, {R.id.nav_brilaLin, InventoryWebFragment.class},
            {R.id.nav_terms_of_use, TermsOfUseFragment.class}, {R.id.nav_about_us, AboutUsFragment.class},
            {R.id.nav_home, HomeFragment.class}};
        for (Object[] screen : screens) {
            // The item's resource name labels each assertion, so a failure says which item opened
            // the wrong screen.
            String item = main.getResources().getResourceEntryName((int) screen[0]);
            // drawerItem taps the item and shown gives the fragment then on screen; the item must
            // also be left checked in the menu.
            assertEquals(item, screen[1], MainScreen.shown(MainScreen.drawerItem(main, (int) screen[0])).getClass());
            assertTrue(item + " checked", menu.findItem((int) screen[0]).isChecked());
        }
        // Opening home clears the screens that the earlier items stacked.
        assertEquals("Home: no screen left above it", 0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void itemsFollowTheTeachersModulesAndTheSchoolsFlags() throws Exception {
        // Which items show depends on kwong's modules and on the two rows changed below.
        SignedInTeacher t = SignedInTeacher.signIn("kwong");
        // Password changes are turned off and the school is marked as type K in the database,
        // after sign-in and before the screen is built.
        sql("UPDATE school_flags SET Value = ? WHERE Key = ?", "0", "AllowToChangePassword");
        sql("UPDATE school_info SET SchoolType = ?", "K");
        MainActivity main = MainScreen.open(t);
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        List<Integer> shown = Arrays.asList(R.id.nav_home, R.id.nav_push_message, R.id.nav_announcement, R.id.nav_school_calendar,
                R.id.nav_change_email, R.id.nav_terms_of_use, R.id.nav_about_us, R.id.nav_setting, R.id.nav_logout);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Each item must be visible exactly when it is in the list above, so an extra visible
            // item fails as much as a missing one.
            assertEquals(item.getTitle().toString(), shown.contains(item.getItemId()), item.isVisible());
        }
        // a kindergarten without the teacher's ZenveTiaEnable names the digital channels a photo album
        assertEquals(main.getString(R.string.photo_album), menu.findItem(R.id.nav_digital_channels).getTitle().toString());
    }

    @Test
    public void backClosesTheDrawerThenPopsTheScreenThenExitsOnASecondPressWithin2Seconds() throws Exception {
        MainActivity main = MainScreen.open(SignedInTeacher.signIn("kwong"));
        // Opening the calendar from home puts one entry on the back stack.
        MainScreen.shown(MainScreen.drawerItem(main, R.id.nav_school_calendar));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is fully open at once.
        drawer.openDrawer(Gravity.START, false);
        idle();
        // The first back only starts closing the drawer.
        main.onBackPressed();
        while (drawer.isDrawerOpen(Gravity.START)) { // the closing slide, frame by frame (Robolectric never draws)
            idle();
            drawer.computeScroll();
        }
        // The calendar is still on the stack, because the drawer took that press.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        // The second back pops the calendar and leaves home.
        main.onBackPressed();
        idle();
        assertTrue(MainScreen.top(main) instanceof HomeFragment);
        // With only home left, back shows a snackbar asking for another press instead of leaving.
        main.onBackPressed();
        idle();
        assertEquals(main.getString(R.string.tab_back_to_exit), snackbarText(main));
        Thread.sleep(2100); // the activity reads the wall clock
        // 2.1 s after the snackbar the window has passed, so this press counts as a first press
        // again.
        main.onBackPressed();
        assertFalse("a press 2 s later asks again", main.isFinishing());
        // A press within 2 s of the one before finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aRecreatedMainScreenKeepsOneHomeUnderTheOpenScreen() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("kwong");
        ShadowChoreographer.setPaused(true);
        // The activity is built from an intent with account id, teacher id and status 1, so the
        // same intent can build it a second time.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("AppAccountID", t.accountId).putExtra("AppTeacherID", t.teacherId).putExtra("AccountStatus", 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        // About us is opened over home before the state is saved.
        MainScreen.drawerItem(controller.get(), R.id.nav_about_us);
        Bundle saved = new Bundle(); // as when the phone is turned: the screen's state is kept, the activity made anew
        // State is saved before the teardown, as the platform saves it before destroying the
        // activity.
        controller.saveInstanceState(saved).pause().stop().destroy();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup(saved).get();
        idle();
        // Counting every HomeFragment catches a second home added on top of the one restored from
        // the bundle.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HomeFragment).count());
        assertTrue(MainScreen.top(main) instanceof AboutUsFragment);
        // Back from the restored about screen lands on that single home.
        main.onBackPressed();
        idle();
        assertTrue(MainScreen.top(main) instanceof HomeFragment);
    }

    /**
     * Returns the text of the first snackbar that is a direct child of fl_main_container, or null
     * when there is none; a snackbar placed deeper is not found.
     */
    static String snackbarText(MainActivity main) {
        ViewGroup container = main.findViewById(R.id.fl_main_container);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof Snackbar.SnackbarLayout) {
                return ((TextView) container.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void closeAppBroadcastEndsTheMainScreen() throws Exception {
        MainActivity main = MainScreen.open(SignedInTeacher.signIn("kwong"));
        // A broadcast with this action, sent while the main screen is open, must finish it.
        main.sendBroadcast(new Intent("com.ralravik.eclassteacher.CloseApplication"));
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void calendarServiceStartsOnceADayAndAgainAfterAnUpdate() throws Exception {
        SignedInTeacher t = SignedInTeacher.signIn("kwong");
        Application app = RuntimeEnvironment.getApplication();
        MainScreen.open(t);
        // The service is started in the background after opening, so the test waits for it.
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DateEventService.class.getName(), service.getComponent().getClassName());
        assertEquals("DailyUpdate", service.getStringExtra("Flag"));
        // The start carries the flag DailyUpdate and the teacher's id; 0 is the value read if the
        // id is missing.
        assertEquals(t.teacherId, service.getIntExtra("AppTeacherID", 0));

        // DailyUpdateTask runs before the home's loader (one AsyncTask after the other): once the
        // home has asked the server, it is done
        MainScreen.open(t);
        // Two GetMultipleRequestResult calls mean that the second opening's home has loaded, so
        // its daily task has already run.
        idleUntil(() -> t.server.log.stream().filter("GetMultipleRequestResult"::equals).count() == 2);
        // Nothing is started again on the same day.
        assertNull("same day", shadowOf(app).peekNextStartedService());

        // Storing an appVersion of -1 makes the saved version differ from the app's, and the
        // service starts again on the same day.
        app.getSharedPreferences("MyPrefsFile", 0).edit().putInt("appVersion", -1).commit();
        MainScreen.open(t);
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("DailyUpdate", shadowOf(app).getNextStartedService().getStringExtra("Flag"));
    }
}
