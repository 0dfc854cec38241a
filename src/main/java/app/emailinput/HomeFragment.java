/*
 * Runs the home screen: a swipe-to-refresh list of sectioned cards, built from stored data and
 * refreshed from the school's server. onCreate reads the account and teacher IDs from the
 * arguments and builds the cipher, the DAOs and the current account, teacher and school, which
 * every later method relies on. onCreateView builds the list and sets the per-module access flags.
 * Cards are always drawn by HomeDataLoader, first from onViewCreated and later from loadHomeData.
 * A refresh posts one encrypted request; handleHomeResponse decrypts the reply, replaces the
 * stored attendance, circulars, school news, lanteRo notices, valriVo records and push messages,
 * and then reloads the cards.
 */
package app.emailinput;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.model.BehaviourRecord;
import app.model.Circular;
import app.model.LeaveRecord;
import app.model.PushMessage;
import app.model.Notice;
import app.model.ParentContact;
import app.model.RoomInfo;
import app.model.ScheduleEntry;
import app.model.StudentProfile;
import app.model.School;

import app.api.request.EClassRequestBuilder;
import app.api.request.ResponseParser;
import app.crypto.AesJsonCipher;
import app.database.AccountDao;
import app.database.AnnouncementDao;
import app.database.CircularDao;
import app.database.CustFlagStore;
import app.database.DatabaseHelper;
import app.database.DatabaseManager;
import app.database.ValriVoDao;
import app.database.ModuleAccessDao;
import app.database.NoticeDao;
import app.database.PushMessageDao;
import app.database.TeacherDao;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import app.util.AppUtils;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;

import io.github.luizgrp.sectionedrecyclerviewadapter.Section;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public ResponseParser responseParser;
    public MyApplication app;
    public AesJsonCipher cipher;
    public SwipeRefreshLayout swipeRefresh;
    public CircularDao circularDao;
    public AnnouncementDao announcementDao;
    public NoticeDao noticeDao;
    public ValriVoDao valriVoDao;
    public AccountDao accountDao;
    public PushMessageDao pushMessageDao;
    public TeacherDao teacherDao;
    public CustFlagStore custFlagStore;
    /**
     * Both come from the fragment arguments in onCreate and stay 0 when no arguments were given.
     */
    public int accountId, teacherId;
    public EClassRequestBuilder requestBuilder;

    public View rootView;
    public SectionedRecyclerViewAdapter adapter;
    /**
     * Set in onCreateView from the module access rights. HomeDataLoader and the refresh request
     * read them to decide what to load.
     */
    public boolean hasECircular, hasSchoolNews, hasLanteRo, hasStaffAttendance, hasValriVo;
    public AttendanceCardAdapter attendanceAdapter;
    public CardClickHandler moreClickHandler;
    public CardLongClickHandler itemClickHandler;
    public School school;
    public LeaveRecord account;
    public StudentProfile teacher;
    /**
     * True until the first HomeDataLoader finishes. Its value is passed as initialLoad, so only
     * that first load chains into onRefresh.
     */
    public Boolean initial = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_home_new, container, false);
        // Set the adapter
        RecyclerView mRecyclerView = rootView.findViewById(R.id.recycler_view);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh_layout);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // The sectioned adapter holds the "header section" plus the cards keyed "1", "5" and "3"
        // that HomeDataLoader adds and removes.
        adapter = new SectionedRecyclerViewAdapter();
        mRecyclerView.setAdapter(adapter);
        mRecyclerView.addOnScrollListener(new ListScrollListener(this));
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.loading_color_1, R.color.loading_color_2,
                R.color.loading_color_3, R.color.loading_color_4);

        // Check user authorization to each module
        ModuleAccessDao moduleAccessDao = new ModuleAccessDao(app);
        // Each record pairs a module name in roomName with floor. Only floor 1 counts as
        // authorized, and names not listed below are ignored.
        ArrayList<RoomInfo> authRecords = moduleAccessDao.getModuleAccessRights(teacherId);

        // Loop module access rights
        hasSchoolNews = hasECircular = hasLanteRo = hasStaffAttendance = hasValriVo = false;
        for (RoomInfo r : authRecords) {
            String moduleName = r.roomName;
            if (r.floor == 1) {
                // authorized
                if (moduleName.equals("schoolNews")) {
                    hasSchoolNews = true;
                } else if (moduleName.equals("eCircular")) {
                    hasECircular = true;
                } else if (moduleName.equals("lanteRoS")) {
                    hasLanteRo = true;
                } else if (moduleName.equals("staffAtt")) {
                    hasStaffAttendance = true;
                } else if (moduleName.equals("valriVo")) {
                    hasValriVo = true;
                }
            }
        }

        // Shows the header without attendance until HomeDataLoader supplies today's record. It
        // must run after the flags are set, because the layout depends on hasStaffAttendance.
        setHeaderAttendance(null);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle b = getArguments();
        // Without arguments the IDs stay 0, and the account and teacher lookups below run with 0.
        if (b != null) {
            accountId = b.getInt("AppAccountID");
            teacherId = b.getInt("AppTeacherID");
        }

        // getActivity() is non-null in onCreate; the cast requires the application class to be
        // MyApplication.
        app = (MyApplication) getActivity().getApplicationContext();
        String aesKey = app.getAesKey();
        // The cipher is built from the application's AES key and is used both to encrypt the
        // request in onRefresh and to decrypt the reply in handleHomeResponse.
        cipher = new AesJsonCipher(aesKey);
        accountDao = new AccountDao(app);
        teacherDao = new TeacherDao(app);
        pushMessageDao = new PushMessageDao(getActivity());
        announcementDao = new AnnouncementDao(getActivity());
        circularDao = new CircularDao(getActivity());
        noticeDao = new NoticeDao(getActivity());
        valriVoDao = new ValriVoDao(getActivity());
        FragmentActivity mContext = getActivity();
        // SQLCipher's native libraries must be loaded before any encrypted database is opened, and
        // the account, teacher and school lookups below read from the database.
        SQLiteDatabase.loadLibs(mContext);
        DatabaseManager.initializeInstance2(new DatabaseHelper(mContext));
        requestBuilder = new EClassRequestBuilder();
        responseParser = new ResponseParser();

        // get current account
        account = accountDao.getAccount(accountId);

        // get current teacher
        teacher = teacherDao.getTeacherById(teacherId);

        // get school
        school = accountDao.getSchoolByCode(account.endDate);

        // item click listeners
        moreClickHandler = new CardClickHandler();
        itemClickHandler = new CardLongClickHandler();

    }

    @Override
    public void onRefresh() {
        // Turns the spinner on even when HomeDataLoader calls this instead of a swipe; the next
        // non-initial HomeDataLoader turns it off.
        swipeRefresh.setRefreshing(true);
        String token = MyApplication.getSessionId(accountId, app);

        // Getting last retrieve time of push messages
        SharedPreferences settings = app.getSharedPreferences("MyPrefsFile", 0);
        // The preference key is account.reference followed by account.endDate, Base64-encoded from
        // UTF-8, so each account keeps its own last push retrieval time. Base64.DEFAULT ends the
        // text with a newline, which becomes part of the key; handleHomeResponse builds the same
        // key.
        String encodedId = account.reference + account.endDate;
        try {
            encodedId = Base64.encodeToString(encodedId.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Null when this account has never stored a retrieval time.
        String recentNotifyDateTime = settings.getString("PushMessageLatestRetrieveTime" + encodedId, null);
        // The session token, module flags and last retrieval time go into the request body built
        // by requestBuilder.
        JSONObject jsonObject = requestBuilder.getMultipleRequestResultRequest(teacher, token, account,
                recentNotifyDateTime, hasECircular, hasSchoolNews, hasLanteRo, hasValriVo);

        JSONObject encrypted = cipher.encryptRequest(jsonObject.toString());

        String path = "eclassappapi/index.php";
        // The path is appended directly after intranetUrl with nothing in between.
        String url = new StringBuilder().append(school.intranetUrl).append(path).toString();

        JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, url,
                encrypted, new AccountResponseListener(this), new AccountErrorListener(this));
        // Timeout is 60 seconds with one retry. Volley grows the timeout by itself times the
        // multiplier, so the retry waits up to 120 seconds.
        jsonRequest.setRetryPolicy(new DefaultRetryPolicy(60 * 1000, 1, 1.0f));
        AppUtils.addToRequestQueue(app, jsonRequest);

        // Save dashboard refreshed time
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = pref.edit();
        // The time is saved when the request is sent, whether or not it later succeeds.
        editor.putLong("homeLastRefreshTime", System.currentTimeMillis());
        editor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        MainActivity mainActivity = (MainActivity) getActivity();
        // The cast requires the fragment to be hosted by MainActivity.
        mainActivity.setCheckedMenuItem(0, 0);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // onCreateView has already run, so adapter and flags exist. Passing initial means only the
        // first view creation chains into onRefresh.
        new HomeDataLoader(this, initial).execute();
    }

    /*
     * Set up the attendance header card and add it to the adapter.
     */
    public final void setHeaderAttendance(ParentContact attendance) {
        int headerID = R.layout.home_fragment_header_no_attendance;
        // Without the staff attendance module, the no-attendance layout is used whatever
        // attendance holds.
        if (hasStaffAttendance)
            headerID = R.layout.home_fragment_header;
        attendanceAdapter = new AttendanceCardAdapter((AppCompatActivity) getActivity(), app, headerID,
                teacher, school, account, attendance);
        // Removing an existing "header section" before adding keeps a single header after each
        // reload.
        Section headerSection = adapter.getSection("header section");
        if (headerSection != null) {
            adapter.removeSection("header section");
        }
        adapter.addSection("header section", attendanceAdapter);
    }

    /**
     * Save new notifications, and update the "last retrieved time"
     */
    public final void storeNotifications(int length, JSONArray jsonArray, String lastRetrieveTime) {
        try {
            // Parsing uses account.status, teacher.studentId, account.endDate and the push message
            // DAO.
            ArrayList<PushMessage> pushMessages = responseParser.parseNotifications
                    (account.status, teacher.studentId, account.endDate, jsonArray, pushMessageDao);
            // Saving happens only when parsing produced messages, but the retrieval time below is
            // updated either way.
            if (!pushMessages.isEmpty())
                pushMessageDao.savePushMessages(pushMessages);
            // Updating the last retrieved time
            String latestNotifyDateTime = jsonArray.getJSONObject(length - 1).getString("notifyDateTime");
            MyApplication.getPrefsFileName();
            // The newest time is read from the array's last element, at length - 1; callers pass
            // length at least 1. lastRetrieveTime is the preference key, not a time. commit writes
            // synchronously, here on handleHomeResponse's background thread.
            app.getSharedPreferences("MyPrefsFile", 0).edit()
                    .putString(lastRetrieveTime, latestNotifyDateTime)
                    .commit();
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Parse JSON response from the server
     *
     * @param response JSON
     */
    public final void handleHomeResponse(JSONObject response) {
        // Decrypting and the database writes run in doInBackground; the cards are reloaded on the
        // UI thread in onPostExecute.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // These defaults only matter for the statuses. If the arrive status is missing, both
            // statuses stay empty; if only the leave status is missing, only that one stays empty.
            String inTime = "---", outTime = "---", arriveStatus = "", leaveStatus = "";
            @Override
            protected Void doInBackground(Void... params) {
                JSONObject plain = cipher.decryptResponse(response);
                try {
                    plain.toString();
                    MyApplication.isDebugBuild();
                    // Any ReturnResult other than "Y" skips all storing. A missing ReturnResult or
                    // Result throws into the outer catch. In both cases onPostExecute still
                    // reloads the cards from what is stored.
                    if (!plain.getString("ReturnResult").equals("Y"))
                        return null;
                    JSONObject data = plain.getJSONObject("Result");
                    // Parse staff attendance
                    try {
                        JSONObject attendanceObj = data.getJSONObject("GetStaffAttendanceTodayRecord");
                        // A missing InTime or OutTime throws and skips the whole attendance block,
                        // leaving the stored attendance unchanged.
                        inTime = attendanceObj.getString("InTime");
                        outTime = attendanceObj.getString("OutTime");
                        try {
                            arriveStatus = attendanceObj.getString("AttendanceStatusArrive");
                            leaveStatus = attendanceObj.getString("AttendanceStatusLeave");
                        } catch (JSONException exception) {
                            exception.printStackTrace();
                        }
                        attendanceObj.toString();
                        MyApplication.isDebugBuild();

                        Date date = new Date();
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                        // Uses the same yyyy-MM-dd form that HomeDataLoader queries with, so the
                        // record inserted below is the one it finds for today.
                        String currentDate = sdf.format(date);

                        ParentContact attendance = new ParentContact(currentDate, inTime, outTime, arriveStatus,
                                leaveStatus, teacherId);
                        // Replace the stored daily attendance of this teacher
                        accountDao.openDatabase(AccountDao.dbKey);
                        // Every stored day for this teacher is deleted before today's record is
                        // inserted, so old days do not pile up.
                        accountDao.db.execSQL("DELETE FROM daily_attendance WHERE AppTeacherID = " + teacherId);
                        accountDao.closeDatabase();
                        accountDao.insertDailyAttendance(attendance);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // Parse circular
                    try {
                        JSONArray circularArray = data.getJSONObject("GeteCircularForApp")
                                .getJSONArray("eCircular");
                        // Parse posts into Notice objects
                        ArrayList<Circular> circulars = new ArrayList<>();
                        // One bad element throws before replaceCirculars, so the stored circulars
                        // are kept unchanged rather than half replaced.
                        for (int i = 0; i < circularArray.length(); ++i) {
                            JSONObject obj = circularArray.getJSONObject(i);
                            Circular circular = new Circular(teacherId, obj);
                            circulars.add(circular);
                        }
                        circularDao.replaceCirculars(circulars, teacherId);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // Parse school news
                    try {
                        JSONArray jsonArray = data.getJSONObject("GetAnnouncementListForApp")
                                .getJSONArray("Announcement");
                        // Parse posts into Notice objects
                        ArrayList<ScheduleEntry> schoolNewsList = new ArrayList<>();

                        schoolNewsList = responseParser.parseAnnouncements(teacherId, jsonArray);
                        // The announcements are stored under type "S", the same type
                        // HomeDataLoader reads school news with.
                        announcementDao.replaceAnnouncements(schoolNewsList, teacherId, "S");
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // Parse lanteRo
                    try {
                        JSONArray jsonArray = data.getJSONObject("GeteNoticeSForApp")
                                .getJSONArray("lanteRoS");
                        custFlagStore = new CustFlagStore(app);
                        // The NoticeBilingualDisplay flag for this teacher is passed into each
                        // Notice.
                        String flag = custFlagStore.findUrl(teacherId, "NoticeBilingualDisplay");
                        // Parse posts into Notice objects
                        ArrayList<Notice> noticeList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            Notice n = new Notice(teacherId, obj, flag);
                            noticeList.add(n);
                        }
                        noticeDao.replaceNotices(noticeList, teacherId);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // parse medical caring
                    try {
                        JSONArray jsonArray = data.getJSONObject("GetValriVoForTeacherApp")
                                .getJSONArray("ValriVo");
                        // Parse medical caring records into objects
                        ArrayList<BehaviourRecord> list = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject obj = jsonArray.getJSONObject(i);
                            BehaviourRecord b = new BehaviourRecord(teacherId, obj);
                            list.add(b);
                        }

                        // Saving into the database
                        valriVoDao.deleteValriVo(teacherId);
                        valriVoDao.saveValriVo(list);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // save push messages
                    try {
                        // data is reassigned here, so this block must stay last, or later blocks
                        // would look up their keys inside the push data.
                        data = data.getJSONObject("GetLatestPushNotificationDataByTs");
                        data.toString();
                        MyApplication.isDebugBuild();
                        JSONArray pushMessages = data.getJSONArray("pushNotificationAry");
                        // Getting last retrieve time of push messages
                        String encodedId = account.reference + account.endDate;
                        try {
                            encodedId = Base64.encodeToString(encodedId.getBytes("UTF-8"), Base64.DEFAULT);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        // Same key as in onRefresh, so the next request sends the time stored
                        // here.
                        String lastRetrieveTime = "PushMessageLatestRetrieveTime" + encodedId;
                        int len = pushMessages.length();
                        // An empty array leaves the stored time unchanged and keeps
                        // storeNotifications from reading index -1.
                        if (len > 0) {
                            storeNotifications(len, pushMessages, lastRetrieveTime);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs even when nothing was stored. false means the loader stops the spinner
                // instead of refreshing again.
                loadHomeData(false);
            }
        };
        task.execute();
    }

    public class CardLongClickHandler implements HomeCardAdapter.ItemClickListener {
        /**
         * Holds only a reference to the enclosing fragment; HomeDataLoader sets it as each card's
         * itemClickListener.
         */
        public final HomeFragment fragment = HomeFragment.this;
    }

    /**
     * Handle "more" click event of each card.
     */
    public class CardClickHandler implements HomeCardAdapter.MoreClickListener {
        /**
         * Holds only a reference to the enclosing fragment; HomeDataLoader sets it as each card's
         * moreClickListener.
         */
        public final HomeFragment fragment = HomeFragment.this;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle toolbar item clicks here
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // The Up/Home button closes MainActivity's drawer; any other item returns false so
                // other handlers can take it.
                MainActivity activity = (MainActivity) getActivity();
                activity.closeDrawer();
                return true;
        }
        return false;
    }

    public final void loadHomeData(boolean refresh) {
        // refresh becomes the loader's initialLoad, so true would make it call onRefresh after
        // drawing; handleHomeResponse passes false.
        new HomeDataLoader(this, refresh).execute();
    }
}
