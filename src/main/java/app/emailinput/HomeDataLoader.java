/*
 * Reads the home screen's data off the UI thread, then rebuilds its cards on the UI thread. In the
 * background it loads today's row from daily_attendance for the owner's teacherId and the unread
 * push messages. When the owner's module flags allow, it also loads school news, sorted by
 * TimestampComparator and cut to five, and circulars. Each result goes into its own field.
 * AsyncTask runs onPostExecute afterwards, which reads those fields, hands the attendance to the
 * owner's header card and replaces the sections keyed "1", "5" and "3" in the owner's adapter.
 */
package app.emailinput;

import android.os.AsyncTask;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import app.database.AccountDao;
import app.model.BaseRecord;
import app.model.ParentContact;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;

/**
 * Loads the necessary data to display in the home screen
 */
public class HomeDataLoader extends AsyncTask<String, Void, String> {
    /**
     * Today's attendance row, or null when no row matches this teacher and today's date; set at
     * the end of doInBackground.
     */
    public ParentContact attendance;
    public final HomeFragment owner;
    /**
     * When true, onPostExecute starts a server refresh after showing the stored data; when false,
     * it only stops the refresh spinner.
     */
    public final boolean initialLoad;
    public ArrayList<BaseRecord> pushMessages = new ArrayList<>();
    public ArrayList<BaseRecord> schoolNewsList = new ArrayList<>();
    /**
     * A subList view over the first at most five entries of schoolNewsList, not a copy; it stays
     * empty when school news is not permitted.
     */
    public List<BaseRecord> schoolNewsTop = new ArrayList<>();
    public ArrayList<BaseRecord> lanteRoList = new ArrayList<>();

    public HomeDataLoader(HomeFragment owner, boolean initialLoad) {
        this.owner = owner;
        this.initialLoad = initialLoad;
    }

    @Override
    protected String doInBackground(String... params) {
        // Grab attendance data
        AccountDao accountDao = owner.accountDao;

        int id = owner.teacherId;
        Date date = new Date();

        // The database is opened with AccountDao.dbKey only for the attendance query and is closed
        // again before the other DAOs are used.
        accountDao.openDatabase(AccountDao.dbKey);

        ParentContact todayAttendance = null;
        // The date is formatted as yyyy-MM-dd in the device's default time zone, the same form
        // handleHomeResponse stores, so only today's stored record matches.
        String selectRecordsSQL = "SELECT * FROM daily_attendance WHERE AppTeacherID = " + id
                + " AND RecordDate = '"
                + new SimpleDateFormat("yyyy-MM-dd").format(date)
                + "'";

        MyApplication.isDebugBuild();

        Cursor cursor = accountDao.db.rawQuery(selectRecordsSQL, null);

        // Each row overwrites todayAttendance, so when several rows match, the last one the cursor
        // returns wins; with no rows it stays null.
        if (cursor.moveToFirst()) {
            do {
                int staffDailyRecordId = cursor.getInt(cursor
                        .getColumnIndex("TeacherAttendanceID"));
                String recordDate = cursor.getString(cursor.getColumnIndex("RecordDate"));
                String arrivalTime = cursor.getString(cursor.getColumnIndex("ArrivalTime"));
                String leaveTime = cursor.getString(cursor.getColumnIndex("LeaveTime"));
                String arriveStatus = cursor.getString(cursor.getColumnIndex("ArriveStatus"));
                String leaveStatus = cursor.getString(cursor.getColumnIndex("LeaveStatus"));
                // Creating Object
                todayAttendance = new ParentContact(staffDailyRecordId, recordDate, arrivalTime, leaveTime, arriveStatus, leaveStatus, id);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before closeDatabase so it is never read from a closed database.
        cursor.close();

        accountDao.closeDatabase();
        attendance = todayAttendance;

        pushMessages.addAll(owner.pushMessageDao.getUnreadPushMessages(owner.teacherId));

        // school news are loaded only if the module is permitted
        if (owner.hasSchoolNews) {
            MyApplication.isDebugBuild();
            schoolNewsList.addAll(owner.announcementDao.getAnnouncements(owner.teacherId, "S", 5));
            // Sorting comes before the cut, so the five kept items are the first five in
            // TimestampComparator order.
            Collections.sort(schoolNewsList, new TimestampComparator());
            // Example: with 3 items this takes subList(0, 3) and with 8 it takes subList(0, 5);
            // subList(0, 5) on 3 items would throw IndexOutOfBoundsException.
            schoolNewsTop = schoolNewsList.size() <= 5 ?
                    schoolNewsList.subList(0, schoolNewsList.size()) :
                    schoolNewsList.subList(0, 5);
        }

        if (owner.hasECircular) {
            MyApplication.isDebugBuild();
            // Circulars fill lanteRoList. They are shown under the lantero title with key "3".
            lanteRoList.addAll(owner.circularDao.loadCirculars(owner.teacherId, 0, 5));
        }
        // The String result carries nothing; onPostExecute reads the fields instead.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // (Re)set up the header attendance card
        owner.setHeaderAttendance(attendance);

        // Display if there is any push message
        // Each card is removed by key before it is added, so a reload replaces the card instead of
        // duplicating it, and a card whose list is now empty goes.
        owner.adapter.removeSection("1");
        if (!pushMessages.isEmpty()) {
            String title = owner.app.getString(R.string.push_message);
            HomeCardAdapter header = new HomeCardAdapter(owner.app, owner.getContext(),
                    title, R.drawable.icon_pushmessage, pushMessages, 0);
            header.moreClickListener = owner.moreClickHandler;
            header.itemClickListener = owner.itemClickHandler;

            owner.adapter.addSection("1", header);
        }

        // Display school news
        owner.adapter.removeSection("5");
        if (!schoolNewsTop.isEmpty()) {
            String title = owner.app.getString(R.string.school_news);
            HomeCardAdapter header = new HomeCardAdapter(owner.app,
                    owner.getContext(), title, R.drawable.icon_annoucement,
                    schoolNewsTop, 1);
            header.moreClickListener = owner.moreClickHandler;
            header.itemClickListener = owner.itemClickHandler;
            owner.adapter.addSection("5", header);
        }

        // Display circulars
        owner.adapter.removeSection("3");
        if (!lanteRoList.isEmpty()) {
            String title = owner.app.getString(R.string.lantero);
            HomeCardAdapter header = new HomeCardAdapter(owner.app, owner.getContext(),
                    title, R.drawable.icon_ecircular, lanteRoList, 2);
            header.moreClickListener = owner.moreClickHandler;
            header.itemClickListener = owner.itemClickHandler;
            owner.adapter.addSection("3", header);
        }
        // Cards displayed.
        owner.adapter.notifyDataSetChanged();

        // On the first load the stored cards appear at once, then onRefresh asks the server. Its
        // reply ends in loadHomeData(false), so this branch does not repeat.
        if (initialLoad) {
            owner.onRefresh();
            owner.initial = false;
        } else {
            // Stops the spinner that onRefresh turned on.
            owner.swipeRefresh.setRefreshing(false);
        }
    }
}
