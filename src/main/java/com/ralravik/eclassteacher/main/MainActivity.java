/*
 * Runs the main teacher screen: onCreate restores the account, teacher and school from intent
 * extras or saved preferences, fills the side drawer header, shows only the drawer items the
 * teacher's module access rights allow, and puts the home screen in the main container, with push
 * or group messaging screens stacked above it when launched from a push notification. Drawer
 * selections go through navigateTo, which stages a screen in pendingFragment, pendingTag and
 * pendingFlag, and commitPendingFragment, which pops the back stack down to home and shows that
 * screen. On each resume the activity re-runs a login check, and when the check reports status 2
 * it shows a blocking password-changed notice. Back presses close the drawer or pop stacked
 * screens first, and otherwise ask for a second press within two seconds before closing.
 */
package com.ralravik.eclassteacher.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.util.FileUtils;

import com.ralravik.eClassTeacherTW.R;
import app.about.AboutUsFragment;
import app.about.TermsOfUseFragment;
import com.ralravik.eclassteacher.account.AccountChangePasswordActivity;
import app.schoolnews.SchoolNewsFragment;
import app.leave.LeaveRecordFragment;
import app.attendance.AttendanceFragment;
import app.calendar.CalendarFragment;
import app.crypto.RsaCipher;
import app.database.AccountDao;
import app.database.GroupDatabase;
import app.database.ModuleAccessDao;
import app.database.SchoolFlagDao;
import app.database.TeacherDao;
import app.database.CustFlagStore;
import app.login.BannerLoader;
import app.login.LoginController;
import app.login.LoginType;
import app.data.queue.VolleyManager;
import app.zenvetia.ui.DigitalChannelFragment;
import com.ralravik.eclassteacher.ebooking.EBookingFragment;
import app.lantero.LanteroListFragment2;
import app.alrevex.AlreVexFragment;
import app.obretix.ObreTixFragment;
import app.jalvaria2.JalvaRiaFragment;
import app.jalvaria.JalvaRiaWebFragment;
import app.brilalin.InventoryWebFragment;
import app.galverel.SchoolBusWebFragment;
import app.attendance2.AttendanceWebFragment;
import app.groupmessage.GroupMessageFragment;
import app.groupmessage.MessagingFragment;
import app.emailinput.EmailInputDialog;
import app.emailinput.HomeFragment;
import app.imail.EmailWebViewFragment;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.includes.view.FadeInNetworkImageView;
import app.general.GeneralWebFragment;
import com.ralravik.eclassteacher.login.LoginActivity;
import app.main.handlers.MainFinishReceiver;
import app.main.handlers.DialogCancelListener;
import app.main.handlers.MainActivityDialogOkListener;
import app.main.handlers.MainDrawerListener;
import app.main.handlers.DailyUpdateTask;
import app.main.handlers.DualImageCallback;
import app.main.handlers.MainActivityDialogListener;
import app.valrivo.ValriVoFragment;
import app.model.LeaveRecord;
import app.model.MessageGroup;
import app.model.RoomInfo;
import app.model.StudentProfile;
import app.model.School;
import app.model.Activity2;
import accountdialog.PowerLessonFragment;
import app.message.image.PushMessageFragment;
import app.schoolinfo.SchoolInfoFragment;
import com.ralravik.eclassteacher.settings.SettingActionBarActivity;
import app.calnolix.LanteRoListFragment;
import app.studentperformance.StudentPerformanceFragment;
import app.studentstatus.StudentStatusFragment;
import app.webview.teacherstatus.TeacherStatusFragment;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.snackbar.SnackbarContentLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Main Activity of the application. Containing a side menu which holds a number of fragments.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, LoginController.LoginCallback {

    /**
     * Records loaded in onCreate: the teacher by teacherId, the account by accountId, and the
     * school by the code held in account.endDate; account is read again on each resume by
     * reloadAccount.
     */
    public StudentProfile teacher;
    public School school;
    public LeaveRecord account;
    /**
     * Created in onCreate from the application context; reloadAccount and clearSessionAndLogin use
     * accountDao, so they can only run after onCreate.
     */
    public AccountDao accountDao;
    public TeacherDao teacherDao;
    /**
     * Ids taken from the launch extras, or from the MyPrefsFile preferences when the intent
     * carries none; a key missing from either source reads as 0. accountId and teacherId go into
     * the argument bundle of the screens built below.
     */
    public int accountId;
    public int teacherId;
    public int accountStatus;
    /**
     * Set from the IsFromGCM extra; when true, onCreate stacks a messaging screen above home.
     */
    public Boolean fromGcm = false;

    /**
     * Message group to open on a push launch; 0 means the push message list rather than one group.
     */
    public int targetMessageGroupId = 0;
    /**
     * Menu item id last marked checked by setCheckedMenuItem, 0 before any; navigateTo compares
     * against it so reselecting the current item does not stage its screen again.
     */
    public int checkedMenuId = 0;

    /**
     * Screens created lazily by navigateTo on their first selection and kept here, so later
     * selections reuse the same instance and its arguments instead of building a new one.
     */
    public EBookingFragment eBookingFragment;
    public SchoolInfoFragment schoolInfoFragment;
    public DigitalChannelFragment zenveTiaFragment;
    public PowerLessonFragment powerLessonFragment;
    public LeaveRecordFragment applyLeaveFragment;
    public HomeFragment homeFragment;
    public LanteroListFragment2 eCircularFragment;
    public EmailWebViewFragment imailFragment;
    public SchoolNewsFragment announcementFragment;
    public CalendarFragment calendarFragment;
    public LanteRoListFragment lanteRoStudentFragment;
    public JalvaRiaFragment jalvaRiaFragment;
    public StudentPerformanceFragment studentPerformanceFragment;
    public ObreTixFragment obreTixFragment;
    public StudentStatusFragment studentStatusFragment;
    public TeacherStatusFragment teacherStatusFragment;
    public GroupMessageFragment messageGroupFragment;
    public PushMessageFragment pushMessageFragment;
    public AttendanceFragment attendanceFragment;
    public JalvaRiaWebFragment jalvaRiaImportFragment;
    public ValriVoFragment valriVoFragment;
    public AttendanceWebFragment fireDrillFragment;
    public AboutUsFragment aboutUsFragment;
    public AlreVexFragment alreVexFragment;
    public app.attendance3.AttendanceWebFragment hostelAttendanceFragment;
    public SchoolBusWebFragment galveRelFragment;
    public GeneralWebFragment iPortfolioFragment;
    public InventoryWebFragment brilaLinFragment;
    public TermsOfUseFragment termsOfUseFragment;

    /**
     * Staged by navigateTo and consumed by commitPendingFragment, which commits only when
     * pendingFlag is true and pendingFragment is non-null, then resets all three. When the drawer
     * is open, navigateTo only closes it, so the staged values wait here until
     * commitPendingFragment is called.
     */
    public Fragment pendingFragment = null;
    public String pendingTag = "";
    public boolean pendingFlag = false;

    public MyApplication app;
    public FragmentManager fragmentManager;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it listens for the whole lifetime
     * of the activity.
     */
    public BroadcastReceiver closeAppReceiver;
    /**
     * Time of the last back press made with an empty back stack; it starts at 0, so the first such
     * press always shows the exit prompt.
     */
    public long lastBackPressTime;

    /**
     * Built by onFailure on the first status-2 failure and reused afterwards, so repeated failures
     * never put more than one notice on screen.
     */
    public AlertDialog passwordChangedDialog;

    /**
     * Listens for the local ChangePwdIntent broadcast and reruns the login check through
     * refreshAccount and reloadAccount. It is registered in onResume and removed in onPause, so it
     * reacts only while the activity is in the foreground.
     */
    public BroadcastReceiver changePwdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MyApplication.isDebugBuild();
            refreshAccount(MainActivity.this);
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        MyApplication.isDebugBuild();
        // Pairs with the registration in onResume; each resume registers the receiver afresh.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).unregisterReceiver(changePwdReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A local broadcast only reaches receivers registered in this app process, and the action
        // string must match the one the sender puts in its intent.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this).registerReceiver(changePwdReceiver, new IntentFilter("ChangePwdIntent"));
        MyApplication.isDebugBuild();

        //When app resumed or is brought to the front
        reloadAccount();
    }

    /**
     * Re-reads the account from the database by accountId, finds its school by the code in
     * account.endDate, and starts checkApiVersion on a new LoginController with this activity as
     * listener, so results come back to onStatus and onFailure. It runs on every resume and on
     * each ChangePwdIntent broadcast.
     */
    public final void reloadAccount() {
        //Get account again, in case it is changed
        account = accountDao.getAccount(accountId);
        String schoolCode = account.endDate;
        School reloadedSchool = accountDao.getSchoolByCode(schoolCode);
        // Built with a fresh RsaCipher and the application context, using LOGINTYPE_OLDLOGIN as
        // its login type.
        LoginController loginController = new LoginController(account, reloadedSchool,
                new RsaCipher(), (MyApplication) getApplicationContext(),
                LoginType.LOGINTYPE_OLDLOGIN);
        // Set before checkApiVersion so that callbacks from the check reach this activity.
        loginController.listener = this;

        loginController.checkApiVersion();
    }

    @Override
    public void onStatus(int requestCode, int responseCode, int status) {
    }

    @Override
    public void onFailure(int requestCode, int status){
        // Password has been changed
        if (status == 2) {
            // Only status 2 is handled; every other failure status is ignored. The notice text is
            // account.reference followed by the password_changed_content string.
            MyApplication.isDebugBuild();

            //Show a notice
            String content = account.reference
                    + getString(R.string.password_changed_content);
            String title = getString(R.string.password_changed_alet_title);

            // On later status-2 failures the same dialog is shown again if it was dismissed, and
            // left alone if it is still showing, so two failures close together give a single
            // notice.
            if(passwordChangedDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(title);

                // Not cancelable, so back or a tap outside cannot dismiss it; only the confirm
                // button, handled by MainActivityDialogListener, closes it.
                builder.setMessage(content).setCancelable(false)
                        .setPositiveButton(R.string.confirm, new MainActivityDialogListener(this));
                passwordChangedDialog = builder.create();
            } else if(passwordChangedDialog.isShowing()) {
                return;
            }

            passwordChangedDialog.show();
        }
    }

    /**
     * Marks the stored account signed out by setting days to 6 and clearing title, saves it,
     * removes it through LoginController.deleteAccount, then opens LoginActivity and finishes this
     * activity. If deleteAccount throws JSONException, the trace is printed and no login screen is
     * opened, with the account update already saved.
     */
    public final void clearSessionAndLogin() {
        try {
            account.days = 6;
            account.title = "";
            accountDao.updateAccount(account);

            LoginController.deleteAccount(account,
                    (MyApplication) getApplicationContext());

            Intent intent = new Intent(this, LoginActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("DoAnimation", false);
            // The login screen receives the account's status value under the AppAccountID key, not
            // accountId, and no entry animation.
            bundle.putInt("AppAccountID", account.status);
            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
            // Finishing removes this activity from the task, so back on the login screen does not
            // return to the signed-out session.
            finish();
        } catch(JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout must hold drawer_layout, nav_view and fl_main_container, which the rest of this
        // class looks up by id.
        setContentView(R.layout.activity_main_new);

        int sdkVersion = Build.VERSION.SDK_INT;
        // setTaskDescription exists only from API 21, so older devices skip it.
        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            setTaskDescription(FileUtils.getTaskDescription());
        }

        app = (MyApplication) getApplicationContext();
        fragmentManager = getSupportFragmentManager();
        accountDao = new AccountDao(app);
        teacherDao = new TeacherDao(app);

        // Restore preferences
        SharedPreferences settings = app.getSharedPreferences("MyPrefsFile", 0);

        MyApplication.isDebugBuild();
        Bundle extras = getIntent().getExtras();

        // With extras, the ids are read and written to MyPrefsFile, so a later launch without
        // extras, the else branch, restores the same account, teacher and status. Missing keys
        // read as 0 in both paths.
        if (extras != null) {
            accountId = extras.getInt("AppAccountID");
            teacherId = extras.getInt("AppTeacherID");
            accountStatus = extras.getInt("AccountStatus");

            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("AppAccountID", accountId);
            editor.putInt("AppTeacherID", teacherId);
            editor.putInt("AccountStatus", accountStatus);
            editor.apply();

            // The push fields are read only when the IsFromGCM key is present; otherwise fromGcm
            // stays false and targetMessageGroupId stays 0.
            if(extras.containsKey("IsFromGCM")) {
                fromGcm = extras.getBoolean("IsFromGCM");
                targetMessageGroupId = extras.getInt("TargetMessageGroupID");
            }

        } else {
            accountId = settings.getInt("AppAccountID", 0);
            teacherId = settings.getInt("AppTeacherID", 0);
            accountStatus = settings.getInt("AccountStatus", 0);
        }

        // The account must exist for accountId, because its endDate is used at once as the school
        // code.
        account = accountDao.getAccount(accountId);

        String schoolCode = account.endDate;
        school = accountDao.getSchoolByCode(schoolCode);
        teacher = teacherDao.getTeacherById(teacherId);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, null, R.string.drawer_open, R.string.drawer_close);

        // Both the toggle and MainDrawerListener receive the drawer's open, close and slide
        // events.
        drawer.setDrawerListener(toggle);
        // Extra listener for drawer events
        drawer.addDrawerListener(new MainDrawerListener(this));

        // Sync the toggle indicator with the drawer's current state
        toggle.syncState();

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        // Every item of the inflated menu is then shown or hidden below according to the access
        // rights, except the entries this method does not touch.
        navigationView.inflateMenu(R.menu.activity_main_drawer);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);   //Setting the navigation view to use original color


        // The header is inflated with no parent and added by code; getHeaderView(0) returns the
        // first header of the view.
        navigationView.addHeaderView(LayoutInflater.from(this).inflate(R.layout.nav_header_main, null));
        View navHeaderView = navigationView.getHeaderView(0);

        // Update side nav header info
        TextView navTitleTextView = (TextView) navHeaderView.findViewById(R.id.nav_title_text_view);
        TextView navSubtitleTextView = (TextView) navHeaderView.findViewById(R.id.nav_subtitle_text_view);
        FadeInNetworkImageView navIconImageView = (FadeInNetworkImageView) navHeaderView.findViewById(R.id.nav_header_icon_image_view);
        FadeInNetworkImageView navBackgroundImageView = (FadeInNetworkImageView) navHeaderView.findViewById(R.id.nav_header_background_image_view);

        // Title and subtitle come from the teacher's name and the school's Chinese name, so
        // teacher and school must have been found above.
        navTitleTextView.setText(teacher.getName());
        navSubtitleTextView.setText(school.getChineseName());
        navBackgroundImageView.setBackgroundResource(R.drawable.side_nav_bar);
        // The shared Volley ImageLoader is handed to DualImageCallback for loading the header
        // images.
        com.android.volley.toolbox.ImageLoader imageLoader = VolleyManager.getInstance(this).imageLoader;

        BannerLoader htmlGetter =
                new BannerLoader(account, school, (MyApplication) getApplicationContext());
        // The listener gets both header image views, so the background and the icon can be filled
        // in once BannerLoader reports back.
        htmlGetter.callback = new DualImageCallback(this,
                navBackgroundImageView, imageLoader, navIconImageView);
        // loadBanner reports to DualImageCallback, which holds both header image views; until it
        // does, the background shows the side_nav_bar drawable set above.
        htmlGetter.loadBanner();

        // Kindergarten means schoolType is exactly "K"; it only changes the digital channels title
        // below.
        boolean isKindergarten = school.schoolType.equals("K");

        CustFlagStore settingDao = new CustFlagStore((MyApplication) getApplicationContext());
        // Per-teacher setting looked up by teacherId; only the exact string "1" counts as enabled,
        // while null or any other value counts as disabled.
        String enableZenveTiaStr = settingDao.findUrl(teacherId, "ZenveTiaEnable");

        boolean isZenveTiaEnabled =
                (enableZenveTiaStr != null && enableZenveTiaStr.equals("1"));

        SchoolFlagDao accSettingDao = new SchoolFlagDao((MyApplication) getApplicationContext());
        // School-level flag keyed by the school code in account.endDate. A null flag hides the
        // change-password item; otherwise the value must parse as an integer, and only 1 shows the
        // item.
        String enableChangePwdStr = accSettingDao.getFlag(account.endDate, "AllowToChangePassword");
        boolean isAllowEdit = (enableChangePwdStr != null && Integer.parseInt(enableChangePwdStr) == 1);

        // Kindergartens without the teacher setting see the digital channels item titled as a
        // photo album. Its visibility still depends on the zenveTia access right below.
        if(isKindergarten && !isZenveTiaEnabled) {
            navigationView.getMenu().findItem(R.id.nav_digital_channels)
                    .setTitle(getString(R.string.photo_album));
        }


        // All module flags start false, so a module with no access-right row, or with no row whose
        // state is 1, stays hidden.
        boolean takeAttendance = false;
        boolean eCircular = false;
        boolean iMail = false;
        boolean schoolNews = false;
        boolean schoolCal = false;
        boolean lanteRoS = false;
        boolean jalvaRia = false;
        boolean jalvaRiaImport = false;
        boolean studentPerformance = false;
        boolean obreTix = false;
        boolean studentStatus = false;
        boolean teacherStatus = false;
        boolean groupMsg = false;
        boolean flippedChannel = false;
        boolean zenveTia = false;
        boolean schoolInfo = false;
        boolean valriVo = false;
        boolean alreVex = false;
        boolean eBooking = false;
        boolean fireDrillAttendance = false;
        boolean hostelTakeAttendance = false;
        boolean applyLeave = false;
        boolean galveRel = false;
        boolean iPortfolio = false;
        boolean brilaLin = false;

        ModuleAccessDao accessRightDao = new ModuleAccessDao((MyApplication) getApplicationContext());
        List<RoomInfo> accessRights = accessRightDao.getModuleAccessRights(teacherId);

        // Each row names a module in roomName and its state in floor; only floor 1 turns the
        // matching flag on, and names not listed are ignored. Flags are never turned back off, so
        // a later row with floor 0 cannot hide a module set by an earlier one. Example: a row with
        // roomName "eHW" and floor 1 sets jalvaRia, which shows nav_jalvaria; the same row with
        // floor 0 leaves it hidden.
        for (RoomInfo right : accessRights) {
            String name = right.roomName;
            int status = right.floor;
            if (status == 1) {
                switch (name) {
                    case "takeAttendance":
                        takeAttendance = true;
                        break;
                    case "eCircular":
                        eCircular = true;
                        break;
                    case "iMail":
                        iMail = true;
                        break;
                    case "schoolNews":
                        schoolNews = true;
                        break;
                    case "schoolCal":
                        schoolCal = true;
                        break;
                    case "lanteRoS":
                        lanteRoS = true;
                        break;
                    // eHW maps to the jalvaRia flag and eHWImport to jalvaRiaImport, so these
                    // names differ from the flags they set.
                    case "eHW":
                        jalvaRia = true;
                        break;
                    case "eHWImport":
                        jalvaRiaImport = true;
                        break;
                    case "studentPerformance":
                        studentPerformance = true;
                        break;
                    case "obreTix":
                        obreTix = true;
                        break;
                    case "studentStatus":
                        studentStatus = true;
                        break;
                    case "teacherStatus":
                        teacherStatus = true;
                        break;
                    case "groupMessage":
                        groupMsg = true;
                        break;
                    // Matching is case-sensitive: "flippedchannel" is all lowercase here, and
                    // "fireDrillEvent", "HostelTakeAtt", "galveRelTeacher" and "iPf" also differ
                    // from their flag names.
                    case "flippedchannel":
                        flippedChannel = true;
                        break;
                    case "zenveTia":
                        zenveTia = true;
                        break;
                    case "schoolInfo":
                        schoolInfo = true;
                        break;
                    case "valriVo":
                        valriVo = true;
                        break;
                    case "alreVex":
                        alreVex = true;
                        break;
                    case "eBooking":
                        eBooking = true;
                        break;
                    case "fireDrillEvent":
                        fireDrillAttendance = true;
                        break;
                    case "HostelTakeAtt":
                        hostelTakeAttendance = true;
                        break;
                    case "applyLeave":
                        applyLeave = true;
                        break;
                    case "galveRelTeacher":
                        galveRel = true;
                        break;
                    case "iPf":
                        iPortfolio = true;
                        break;
                    case "brilaLin":
                        brilaLin = true;
                        break;
                }
            }
        }

        //Make sure the starting points of eClassteacher are appearing all the time
        navigationView.getMenu().findItem(R.id.nav_home).setVisible(true);  //Home

        // Push messages are shown regardless of access rights, like home.
        navigationView.getMenu().findItem(R.id.nav_push_message).setVisible(true);

        // Each item is visible exactly when the loop set its flag; the digital channels item
        // follows zenveTia even when it was retitled above.
        navigationView.getMenu().findItem(R.id.nav_attendance).setVisible(takeAttendance);
        navigationView.getMenu().findItem(R.id.nav_ecircular).setVisible(eCircular);
        navigationView.getMenu().findItem(R.id.nav_imail).setVisible(iMail);
        navigationView.getMenu().findItem(R.id.nav_announcement).setVisible(schoolNews);
        navigationView.getMenu().findItem(R.id.nav_school_calendar).setVisible(schoolCal);
        navigationView.getMenu().findItem(R.id.nav_student_notice).setVisible(lanteRoS);
        navigationView.getMenu().findItem(R.id.nav_jalvaria).setVisible(jalvaRia);
        navigationView.getMenu().findItem(R.id.nav_jalvaria_import).setVisible(jalvaRiaImport);
        navigationView.getMenu().findItem(R.id.nav_student_performance).setVisible(studentPerformance);
        navigationView.getMenu().findItem(R.id.nav_obretix).setVisible(obreTix);
        navigationView.getMenu().findItem(R.id.nav_student_status).setVisible(studentStatus);
        navigationView.getMenu().findItem(R.id.nav_teacher_status).setVisible(teacherStatus);
        navigationView.getMenu().findItem(R.id.nav_group_message).setVisible(groupMsg);
        navigationView.getMenu().findItem(R.id.nav_flipped_channels).setVisible(flippedChannel);
        navigationView.getMenu().findItem(R.id.nav_digital_channels).setVisible(zenveTia);
        navigationView.getMenu().findItem(R.id.nav_school_info).setVisible(schoolInfo);
        navigationView.getMenu().findItem(R.id.nav_medical_caring).setVisible(valriVo);
        navigationView.getMenu().findItem(R.id.nav_alrevex).setVisible(alreVex);
        navigationView.getMenu().findItem(R.id.nav_ebooking).setVisible(eBooking);
        navigationView.getMenu().findItem(R.id.nav_fire_drill_attendance).setVisible(fireDrillAttendance);
        navigationView.getMenu().findItem(R.id.nav_hostel_take_attendance).setVisible(hostelTakeAttendance);
        navigationView.getMenu().findItem(R.id.nav_apply_leave).setVisible(applyLeave);
        navigationView.getMenu().findItem(R.id.nav_eschool_bus).setVisible(galveRel);
        navigationView.getMenu().findItem(R.id.nav_iportfolio).setVisible(iPortfolio);
        navigationView.getMenu().findItem(R.id.nav_brilaLin).setVisible(brilaLin);

        // Change password follows the school flag read above, not the module access rights.
        navigationView.getMenu().findItem(R.id.nav_change_password).setVisible(isAllowEdit);

        //Make the home fragment the first screen to initialize
        homeFragment = new HomeFragment();
        // Home is built on every create but only added when there is no saved state; after a
        // recreation it is replaced by the restored instance found by tag below.
        Bundle b1 = new Bundle();
        b1.putInt("AppAccountID", accountId);
        b1.putInt("AppTeacherID", teacherId);
        homeFragment.setArguments(b1);

        //Display the remaining fragments on the back stack
        final ArrayList<Fragment> fragments = new ArrayList<>();
        final ArrayList<String> tags = new ArrayList<>();

        // Menu group used to check a drawer item on a push launch: it stays 1 for the push message
        // list and becomes 14 for group messaging; setCheckedMenuItem turns it into an item id
        // through FileUtils.getMenuItemId.
        int menuGroup = 1;
        if(fromGcm) {
            // Group 0 opens the push message list; any other id opens the group list, plus the
            // conversation screen when that group is found for this teacher's user record.
            if(targetMessageGroupId == 0) {
                pushMessageFragment = new PushMessageFragment();
                Bundle b = new Bundle();
                b.putInt("AppAccountID", accountId);
                b.putInt("AppTeacherID", teacherId);
                pushMessageFragment.setArguments(b);

                fragments.add(pushMessageFragment);
                tags.add("PushMessageFragment");
            } else {
                messageGroupFragment = GroupMessageFragment.newInstance(accountId, teacherId);
                fragments.add(messageGroupFragment);
                GroupDatabase messageGroupDao = new GroupDatabase(
                        (MyApplication) getApplicationContext());
                Activity2 userInfo = messageGroupDao.getUserInfoByTeacherId(teacherId);
                // The group is looked up by its id together with the user's owner and record id;
                // when it is null only the group list is stacked.
                MessageGroup group = messageGroupDao.getMessageGroupByGroup(
                        targetMessageGroupId, userInfo.owner, userInfo.recordId);
                if(group != null) {
                    MessagingFragment messagingFragment = new MessagingFragment();
                    Bundle b = new Bundle();
                    b.putInt("AppUserInfoID", userInfo.recordId);
                    b.putInt("AppMessageGroupID", group.recordId);
                    messagingFragment.setArguments(b);

                    fragments.add(messagingFragment);
                    tags.add("MessagingFragment");
                }
                menuGroup = 14;
            }
            setCheckedMenuItem(menuGroup, 0);
        }

        // Fragments are only added on a fresh start; after recreation the FragmentManager restores
        // the ones it had, including home.
        if (savedInstanceState == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Home is added without a back-stack entry, so it stays at the bottom: popping every
            // entry uncovers it, and a back press with an empty stack leads to the exit prompt.
            ft.add(R.id.fl_main_container, homeFragment, "HomeFragment");
            ft.commit();

            // Each stacked screen gets its own transaction and back-stack entry, so each back
            // press removes one. Example: a push launch with a found group gives two entries; the
            // first back press removes the conversation, the second the group list, and the third
            // shows the exit prompt.
            for(int i = 0; i < fragments.size(); i++) {
                FragmentTransaction ft1 = fragmentManager.beginTransaction();
                ft1.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft1.add(R.id.fl_main_container, fragments.get(i), null);
                ft1.addToBackStack((String) null);  //this line adds fragments to back stack
                ft1.commit();
            }
        } else {
            homeFragment = (HomeFragment) fragmentManager.findFragmentByTag("HomeFragment");
        }

        closeAppReceiver = new MainFinishReceiver(MainActivity.this);
        IntentFilter filter = new IntentFilter("com.ralravik.eclassteacher.CloseApplication");
        // Registered on the activity context with this action, and unregistered in onDestroy.
        registerReceiver(closeAppReceiver, filter);


        // Runs on every create, including a recreation of the activity.
        new DailyUpdateTask(this).execute();
    }

    /**
     * Handles a selection given an item id or, with item id 0, a menu group that
     * FileUtils.getMenuItemId turns into an item. Screen items stage a cached or new fragment;
     * change email, change password, settings and logout open a dialog or activity instead and
     * leave the check mark where it was. The staged screen is committed at once when the drawer is
     * closed; when it is open the drawer is only closed. The return value tells the caller whether
     * the item was checked.
     */
    public boolean navigateTo(int menuGroupId, int menuItemId) {
        //Decides whether the selected menu item gets checked
        boolean hasChecked = true;

        int menuItemIdComp = menuItemId;

        // True when the requested id differs from the checked one or nothing is checked yet. It is
        // computed before the group lookup, so a call with item id 0 always stages. Example: with
        // checkedMenuId set to nav_attendance, tapping attendance again gives false and stages
        // nothing, while tapping calendar gives true.
        pendingFlag = checkedMenuId != menuItemIdComp || checkedMenuId == 0;

        //Item id 0 means the item is taken from the menu group
        if (menuItemIdComp == 0) {
            menuItemIdComp = FileUtils.getMenuItemId(menuGroupId);
        }

        // Home reuses the instance created in onCreate when there is one; commitPendingFragment
        // does not add it again while it is added and gives it no back-stack entry.
        if (menuItemIdComp == R.id.nav_home) {
            //Home

            if (pendingFlag) {
                if(homeFragment == null) {
                    homeFragment = new HomeFragment();
                    Bundle b = new Bundle();
                    b.putInt("AppAccountID", accountId);
                    b.putInt("AppTeacherID", teacherId);
                    homeFragment.setArguments(b);
                }

                pendingFragment = homeFragment;
                pendingTag = "HomeFragment";
            }
        } else if (menuItemIdComp == R.id.nav_push_message) {

            if (pendingFlag) {
                if(pushMessageFragment == null) {
                    pushMessageFragment = new PushMessageFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    pushMessageFragment.setArguments(bundle);
                }

                pendingFragment = pushMessageFragment;
                pendingTag = "PushMessageFragment";
            }

        } else if (menuItemIdComp == R.id.nav_attendance) {

            // Each screen branch follows one pattern: build the fragment with its id arguments
            // only the first time, then stage it with its tag. The tag is the name
            // findFragmentByTag would use, and home's tag must stay "HomeFragment" because
            // onCreate and commitPendingFragment test for it.
            if (pendingFlag) {
                if (attendanceFragment == null) {
                    attendanceFragment = new AttendanceFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    attendanceFragment.setArguments(bundle);
                }

                pendingFragment = attendanceFragment;
                pendingTag = "AttendanceFragment";
            }

        } else if (menuItemIdComp == R.id.nav_ecircular) {

            if (pendingFlag) {
                if (eCircularFragment == null) {
                    eCircularFragment = new LanteroListFragment2();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    eCircularFragment.setArguments(bundle);
                }

                pendingFragment = eCircularFragment;
                pendingTag = "LanteRoViewPagerFragment";
            }
        } else if (menuItemIdComp == R.id.nav_imail) {

            if (pendingFlag) {
                if (imailFragment == null) {
                    imailFragment = new EmailWebViewFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    imailFragment.setArguments(bundle);
                }

                pendingFragment = imailFragment;
                pendingTag = "ImailFragment";
            }
        } else if (menuItemIdComp == R.id.nav_announcement) {

            if (pendingFlag) {
                if (announcementFragment == null) {
                    announcementFragment = new SchoolNewsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    announcementFragment.setArguments(bundle);
                }

                pendingFragment = announcementFragment;
                pendingTag = "AnnouncementFragment";
            }
        } else if (menuItemIdComp == R.id.nav_school_calendar) {

            if (pendingFlag) {
                if (calendarFragment == null) {
                    calendarFragment = new CalendarFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    calendarFragment.setArguments(bundle);
                }
                pendingFragment = calendarFragment;
                pendingTag = "CalendarFragment";
            }
        } else if (menuItemIdComp == R.id.nav_student_notice) {

            if (pendingFlag) {
                if (lanteRoStudentFragment == null) {
                    lanteRoStudentFragment = new LanteRoListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    lanteRoStudentFragment.setArguments(bundle);
                }

                pendingFragment = lanteRoStudentFragment;
                pendingTag = "LanteRoSFragment";
            }


        } else if (menuItemIdComp == R.id.nav_jalvaria) {

            // Only AppTeacherID is passed here, as also for student performance, obreTix, student
            // status, teacher status, school info, alreVex and eBooking.
            if (pendingFlag) {
                if (jalvaRiaFragment == null) {
                    jalvaRiaFragment = new JalvaRiaFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppTeacherID", teacherId);
                    jalvaRiaFragment.setArguments(bundle);
                }

                pendingFragment = jalvaRiaFragment;
                pendingTag = "jalvaRiaFragment";
            }
        } else if (menuItemIdComp == R.id.nav_jalvaria_import) {

            if (pendingFlag) {
                if (jalvaRiaImportFragment == null) {
                    jalvaRiaImportFragment = new JalvaRiaWebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppTeacherID", teacherId);
                    jalvaRiaImportFragment.setArguments(bundle);
                }
                pendingFragment = jalvaRiaImportFragment;
                pendingTag = "eHWFragment";
            }
        } else if (menuItemIdComp == R.id.nav_student_performance) {

            if (pendingFlag) {
                if (studentPerformanceFragment == null) {
                    studentPerformanceFragment = new StudentPerformanceFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppTeacherID", teacherId);
                    studentPerformanceFragment.setArguments(bundle);
                }

                pendingFragment = studentPerformanceFragment;
                pendingTag = "StudentPerformanceFragment";
            }
        } else if (menuItemIdComp == R.id.nav_obretix) {

            if (pendingFlag) {
                if (obreTixFragment == null) {
                    obreTixFragment = new ObreTixFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppTeacherID", teacherId);
                    obreTixFragment.setArguments(bundle);
                }

                pendingFragment = obreTixFragment;
                pendingTag = "ObreTixFragment";
            }
        } else if (menuItemIdComp == R.id.nav_student_status) {

            if (pendingFlag) {
                if (studentStatusFragment == null) {
                    studentStatusFragment = new StudentStatusFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppTeacherID", teacherId);
                    studentStatusFragment.setArguments(bundle);
                }

                pendingFragment = studentStatusFragment;
                pendingTag = "StudentStatusFragment";
            }
        } else if (menuItemIdComp == R.id.nav_teacher_status) {

            if (pendingFlag) {
                if (teacherStatusFragment == null) {
                    teacherStatusFragment = new TeacherStatusFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppTeacherID", teacherId);
                    teacherStatusFragment.setArguments(bundle);
                }

                pendingFragment = teacherStatusFragment;
                pendingTag = "TeacherStatusFragment";
            }
        } else if (menuItemIdComp == R.id.nav_group_message) {

            if (pendingFlag) {
                if (messageGroupFragment == null) {
                    // Built by its newInstance factory with both ids rather than with a bundle
                    // here; after a push launch to a group this is the instance onCreate created.
                    messageGroupFragment = GroupMessageFragment.newInstance(accountId, teacherId);
                }

                pendingFragment = messageGroupFragment;
                pendingTag = "MessageGroupListFragment";
            }
        } else if (menuItemIdComp == R.id.nav_flipped_channels) {

            if (pendingFlag) {
                if (powerLessonFragment == null) {
                    powerLessonFragment = new PowerLessonFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    powerLessonFragment.setArguments(bundle);
                }

                pendingFragment = powerLessonFragment;
                pendingTag = "PowerLessonFragment";
            }
        } else if (menuItemIdComp == R.id.nav_digital_channels) {

            if (pendingFlag) {
                if (zenveTiaFragment == null) {
                    zenveTiaFragment = new DigitalChannelFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    zenveTiaFragment.setArguments(bundle);
                }

                pendingFragment = zenveTiaFragment;
                // The tag differs from the class name; any lookup by tag must use
                // DC2ViewPagerFragment.
                pendingTag = "DC2ViewPagerFragment";
            }
        } else if (menuItemIdComp == R.id.nav_school_info) {

            if (pendingFlag) {
                if (schoolInfoFragment == null) {
                    schoolInfoFragment = new SchoolInfoFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppTeacherID", teacherId);
                    schoolInfoFragment.setArguments(bundle);
                }

                pendingFragment = schoolInfoFragment;
                pendingTag = "SchoolInfoFragment";
            }
        } else if (menuItemIdComp == R.id.nav_medical_caring) {

            if (pendingFlag) {
                if (valriVoFragment == null) {
                    valriVoFragment = new ValriVoFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    valriVoFragment.setArguments(bundle);
                }

                pendingFragment = valriVoFragment;
                pendingTag = "ValriVoFragment";
            }
        } else if (menuItemIdComp == R.id.nav_alrevex) {

            if (pendingFlag) {
                if (alreVexFragment == null) {
                    alreVexFragment = new AlreVexFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppTeacherID", teacherId);
                    alreVexFragment.setArguments(bundle);
                }

                pendingFragment = alreVexFragment;
                pendingTag = "alreVexFragment";
            }
        } else if (menuItemIdComp == R.id.nav_ebooking) {

            if (pendingFlag) {
                if (eBookingFragment == null) {
                    eBookingFragment = new EBookingFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppTeacherID", teacherId);
                    eBookingFragment.setArguments(bundle);
                }

                pendingFragment = eBookingFragment;
                pendingTag = "eBookingFragment";
            }
        } else if (menuItemIdComp == R.id.nav_fire_drill_attendance) {

            if (pendingFlag) {
                if (fireDrillFragment == null) {
                    fireDrillFragment = new AttendanceWebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    fireDrillFragment.setArguments(bundle);
                }

                pendingFragment = fireDrillFragment;
                pendingTag = "FireDrillAttendanceFragment";
            }
        } else if (menuItemIdComp == R.id.nav_hostel_take_attendance) {

            if (pendingFlag) {
                if (hostelAttendanceFragment == null) {
                    hostelAttendanceFragment = new app.attendance3.AttendanceWebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    hostelAttendanceFragment.setArguments(bundle);
                }
                pendingFragment = hostelAttendanceFragment;
                pendingTag = "HostelTakeAttendanceFragment";
            }
        } else if (menuItemIdComp == R.id.nav_apply_leave) {

            if (pendingFlag) {
                if (applyLeaveFragment == null) {
                    applyLeaveFragment = new LeaveRecordFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    applyLeaveFragment.setArguments(bundle);
                }
                pendingFragment = applyLeaveFragment;
                pendingTag = "ApplyLeaveFragment";
            }
        } else if (menuItemIdComp == R.id.nav_eschool_bus) {

            if (pendingFlag) {
                if (galveRelFragment == null) {
                    galveRelFragment = new SchoolBusWebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    galveRelFragment.setArguments(bundle);
                }
                pendingFragment = galveRelFragment;
                pendingTag = "GalveRelFragment";
            }
        } else if (menuItemIdComp == R.id.nav_iportfolio) {

            // Creation and staging are split into two checks with the same condition; the result
            // matches the branches above.
            if (pendingFlag && iPortfolioFragment == null) {
                iPortfolioFragment = new GeneralWebFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("AppAccountID", accountId);
                bundle.putInt("AppTeacherID", teacherId);
                iPortfolioFragment.setArguments(bundle);
            }

            if (pendingFlag) {
                pendingFragment = iPortfolioFragment;
                pendingTag = "iPortfolioFragment";
            }
        } else if (menuItemIdComp == R.id.nav_brilaLin) {
            if (pendingFlag && brilaLinFragment == null) {
                brilaLinFragment = new InventoryWebFragment();
                Bundle bundle = new Bundle();
                bundle.putInt("AppAccountID", accountId);
                bundle.putInt("AppTeacherID", teacherId);
                brilaLinFragment.setArguments(bundle);
            }

            if (pendingFlag) {
                pendingFragment = brilaLinFragment;
                pendingTag = "brilaLinFragment";
            }
        } else if (menuItemIdComp == R.id.nav_change_email) {


            // Shown as a dialog over the current screen, so nothing is staged and the check mark
            // stays. Its bundle keys start in lowercase, appAccountID and appTeacherID, unlike the
            // screen bundles above.
            EmailInputDialog changeEmailFragment =
                    new EmailInputDialog();
            Bundle bundle = new Bundle();
            bundle.putInt("appAccountID", accountId);
            bundle.putInt("appTeacherID", teacherId);

            changeEmailFragment.setArguments(bundle);
            hasChecked = false;
            changeEmailFragment.show(getSupportFragmentManager(), null);
        } else if (menuItemIdComp == R.id.nav_change_password) {
            hasChecked = false;

            // Started from the application context, with the same lowercase keys as the email
            // dialog.
            Intent intent = new Intent(app, AccountChangePasswordActivity.class);
            intent.putExtra("appTeacherID", teacherId);
            intent.putExtra("appAccountID", accountId);

            startActivity(intent);

        } else if (menuItemIdComp == R.id.nav_terms_of_use) {

            if (pendingFlag) {
                if (termsOfUseFragment == null) {
                    termsOfUseFragment = new TermsOfUseFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    termsOfUseFragment.setArguments(bundle);
                }

                pendingFragment = termsOfUseFragment;
                pendingTag = "TermsOfUseFragment";
            }
        } else if (menuItemIdComp == R.id.nav_about_us) {

            if (pendingFlag) {
                if (aboutUsFragment == null) {
                    aboutUsFragment = new AboutUsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppAccountID", accountId);
                    bundle.putInt("AppTeacherID", teacherId);
                    aboutUsFragment.setArguments(bundle);
                }

                pendingFragment = aboutUsFragment;
                pendingTag = "AboutUsFragment";
            }
        } else if (menuItemIdComp == R.id.nav_setting) {
            // Settings open as a separate activity with a sliding animation and are never checked
            // in the drawer.
            hasChecked = false;
            startActivity(new Intent(this, SettingActionBarActivity.class));
            overridePendingTransition(R.anim.right_to_left_in, R.anim.right_to_left_out);
        } else if (menuItemIdComp == R.id.nav_logout) {

            // Log out of current account
            hasChecked = false;
            // Logout asks first; confirm is handled by MainActivityDialogOkListener and cancel by
            // DialogCancelListener, and the dialog cannot be dismissed any other way.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_logout_title);
            builder.setMessage(R.string.alert_logout_message).setCancelable(false)
                    .setPositiveButton(R.string.confirm, new MainActivityDialogOkListener(this))
                    .setNegativeButton(R.string.cancel, new DialogCancelListener(this));
            AlertDialog alert = builder.create();
            alert.show();
        }

        // Only screen items update the check mark and checkedMenuId.
        if (hasChecked) {
            setCheckedMenuItem(menuGroupId, menuItemIdComp);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is only closed here, leaving the staged screen for a later
        // commitPendingFragment call; a closed drawer commits it now.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            commitPendingFragment();
        }

        return hasChecked;
    }

    /**
     * An item id of 0 is replaced by the group's item from FileUtils.getMenuItemId. The id is
     * stored in checkedMenuId before the item is marked, so navigateTo can tell a reselection from
     * a new selection.
     */
    public void setCheckedMenuItem(int menuGroupId, int menuItemId) {
        if(menuItemId == 0) {
            menuItemId = FileUtils.getMenuItemId(menuGroupId);
        }
        checkedMenuId = menuItemId;
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        MenuItem item = navigationView.getMenu().findItem(menuItemId);
        item.setChecked(true);
    }

    @SuppressLint("PrivateResource")
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first and nothing else happens.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            int fmBackStackCount = fragmentManager.getBackStackEntryCount();

            MyApplication.isDebugBuild();

            // Stacked screens are popped by the default handler; only with none left, where home
            // is showing, does the exit logic run.
            if(fmBackStackCount == 0) {

                // A second press within 2000 ms of the last one finishes the activity. Example: a
                // press at time 10000 shows the prompt and records 10000; a press at 11500
                // finishes since 12000 > 11500, while a press at 12500 would show the prompt
                // again.
                if(lastBackPressTime + 2000L > System.currentTimeMillis()) {
                    finish();
                } else {
                    // The snackbar is anchored to the main container, which this cast requires to
                    // be a CoordinatorLayout.
                    CoordinatorLayout coordinatorLayout =
                            (CoordinatorLayout) findViewById(R.id.fl_main_container);
                    Snackbar snackbar = Snackbar.make(coordinatorLayout,
                            R.string.tab_back_to_exit, Snackbar.LENGTH_SHORT);
                    View.OnClickListener onClickListener =
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MainActivity.this.finish();
                                }
                            };

                    // The Exit action finishes the activity at once, without a second back press.
                    snackbar.setAction(snackbar.getContext().getText(R.string.exit), onClickListener);

                    int color = getResources().getColor(R.color.actionbar_color);

                    // The action button is reached through the snackbar's first child, cast to
                    // SnackbarContentLayout, so it can take the actionbar_color.
                    ViewGroup snackbarLayout = (ViewGroup) snackbar.getView();

                    SnackbarContentLayout snackbarContentLayout =
                            (SnackbarContentLayout) snackbarLayout.getChildAt(0);
                    Button button = snackbarContentLayout.getActionView();
                    button.setTextColor(color);
                    snackbar.show();
                }

                // Recorded after either branch, so every press with an empty stack restarts the
                // two-second window.
                lastBackPressTime = System.currentTimeMillis();
            } else {
                super.onBackPressed();
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Drawer taps pass group 0 with the real item id; NavigationView shows the item as
        // selected only when this returns true.
        return navigateTo(0, id);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Pairs with the registration in onCreate.
        unregisterReceiver(closeAppReceiver);
    }

    /**
     * Opens the start-side drawer; a staged screen is not committed here.
     */
    public void openDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START);
    }

    /**
     * The screens call this from their toolbar's home button: an open drawer is closed, a shut one
     * is opened.
     */
    public void closeDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            drawer.openDrawer(Gravity.START);
        }
    }

    /**
     * Names the screens use for setCheckedMenuItem once they are shown.
     */
    public void selectMenuItem(int menuGroupId, int menuItemId) {
        setCheckedMenuItem(menuGroupId, menuItemId);
    }

    /**
     * Same effect as selectMenuItem and setCheckedMenuItem.
     */
    public void selectDrawerItem(int menuGroupId, int menuItemId) {
        setCheckedMenuItem(menuGroupId, menuItemId);
    }

    /**
     * Same effect as selectMenuItem and setCheckedMenuItem.
     */
    public void setSelectedModule(int menuGroupId, int menuItemId) {
        setCheckedMenuItem(menuGroupId, menuItemId);
    }

    /**
     * Commits the screen staged by navigateTo, only when pendingFlag is set and a fragment is
     * staged. All stacked screens are popped first, leaving home as the base, and the staged
     * fragment is added on top with its own back-stack entry unless it is home. Example: with
     * attendance stacked, choosing calendar pops attendance and adds calendar, so one back press
     * returns to home.
     */
    public final void commitPendingFragment() {
        if(pendingFlag && pendingFragment != null) {

            if (fragmentManager.getBackStackEntryCount() > 0) {
                // Popping the first entry with flag 1, POP_BACK_STACK_INCLUSIVE, removes that
                // entry and every entry above it.
                int firstBackStackIndex = fragmentManager.getBackStackEntryAt(0).getId();
                fragmentManager.popBackStack(firstBackStackIndex, 1);
            }

            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Home is never popped, so it is still added: popping the screens above uncovers it.
            if (!pendingFragment.isAdded()) {
                ft.add(R.id.fl_main_container, pendingFragment, pendingTag);
            }
            // Home gets no back-stack entry, so choosing it while it is added only pops the
            // stacked screens.
            if (!pendingTag.equals("HomeFragment")) {
                ft.addToBackStack((String) null);  //this line adds fragments to back stack
            }
            ft.commit();

            // Reset so a later call does not commit the same screen a second time.
            pendingFragment = null;
            pendingTag = "";
            pendingFlag = false;
        }
    }

    /**
     * Static wrapper that reruns the login check on the given activity.
     */
    public static void refreshAccount(MainActivity activity) {
        activity.reloadAccount();
    }

    /**
     * Static wrapper that signs the given activity's account out and opens the login screen.
     */
    public static void logoutAndOpenLogin(MainActivity activity) {
        activity.clearSessionAndLogin();
    }

    /**
     * Static accessors for code that holds a MainActivity reference and needs its application or
     * account id.
     */
    public static MyApplication getApp(MainActivity activity) {
        return activity.app;
    }

    public static int getAccountId(MainActivity activity) {
        return activity.accountId;
    }

    /**
     * Static wrapper for committing the screen staged on the given activity.
     */
    public static void commitPendingFragmentStatic(MainActivity activity) {
        activity.commitPendingFragment();
    }

}
