/*
 * Keeps a per-teacher, per-target-group set of announcements in school_annoucement.
 * replaceAnnouncements deletes the existing rows for a teacher id and group, then inserts the
 * given entries. getAnnouncements reads those rows back as ScheduleEntry objects, parsing PostDate
 * into a Timestamp. The constructor loads SQLCipher and registers a helper with DatabaseManager,
 * so it must run before either method, and both methods open and close the shared
 * reference-counted connection.
 */
package app.database;

import android.content.Context;

import app.model.ScheduleEntry;
import app.util.FileUtils;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class AnnouncementDao {
    public DatabaseHelper helper;
    public SQLiteDatabase db;
    /**
     * Per-instance key passed to openDatabase, set to the same literal in the constructor.
     */
    public String dbKey;

    public void openDatabase(String dbKey) {
        db = DatabaseManager.getInstance().openDatabase(dbKey);
    }

    public void closeDatabase() {
        DatabaseManager.getInstance().closeDatabase();
    }

    public AnnouncementDao(Context context) {
        MyApplication.getAesKeyTableName();
        dbKey = "AESKEY";
        SQLiteDatabase.loadLibs(context);
        helper = new DatabaseHelper(context);
        DatabaseManager.initializeInstance2(helper);
    }

    /**
     * The delete uses the studentId argument, but each inserted row's AppTeacherID comes from the
     * entry's lessonNo. The rows are therefore found again by getAnnouncements only when those two
     * values agree.
     */
    public void replaceAnnouncements(ArrayList<ScheduleEntry> scheduleEntries, int studentId, String targetGroup) {
        openDatabase(dbKey);
        String deleteSQL = "DELETE FROM school_annoucement WHERE AppTeacherID = " + studentId + " AND TargetGroup = ?";
        db.execSQL(deleteSQL, new Object[]{targetGroup});
        if (MyApplication.isDebugBuild()) {
            String s = "deleteSQL:" + deleteSQL;
        }
        Iterator<ScheduleEntry> iterator = scheduleEntries.iterator();
        // Each entry is inserted with its own parameterized INSERT statement
        String insertSQL = "INSERT INTO school_annoucement (IntranetAnnouncementID, AppTeacherID, Title, ContentURL, PosterName,TargetGroup, PostDate, isRead ) values (?,?,?,?,?,?,?,?)";
        while (iterator.hasNext()) {
            ScheduleEntry scheduleEntry = iterator.next();
            // The values map in positional order: roomId fills IntranetAnnouncementID, subjectCode
            // Title, teacherCode ContentURL, startTime PosterName, eventTime PostDate and capacity
            // isRead. String.valueOf turns a null object into the text "null".
            db.execSQL(insertSQL, new Object[]{
                    scheduleEntry.roomId,
                    scheduleEntry.lessonNo,
                    String.valueOf(scheduleEntry.subjectCode),
                    String.valueOf(scheduleEntry.teacherCode),
                    String.valueOf(FileUtils.toDbValue(scheduleEntry.startTime)),
                    targetGroup,
                    String.valueOf(scheduleEntry.eventTime),
                    scheduleEntry.capacity});
        }
        closeDatabase();
    }

    public ArrayList<ScheduleEntry> getAnnouncements(int studentId, String targetGroup, int limit) {
        openDatabase(dbKey);
        ArrayList<ScheduleEntry> scheduleEntries = new ArrayList<>();
        String selectQuery = "SELECT * FROM school_annoucement WHERE AppTeacherID = " + studentId + " AND TargetGroup = ?";
        // A limit of -1 means no limit. Any other value is appended, so 10 gives " LIMIT 10 " and
        // the query returns at most ten rows in no stated order.
        selectQuery += limit == -1 ? "" : " LIMIT " + limit + " ";
        Cursor cursor = db.rawQuery(selectQuery, new String[]{targetGroup});
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("AppAnnouncementID"));
                int intranetID = cursor.getInt(cursor.getColumnIndex("IntranetAnnouncementID"));
                String title = cursor.getString(cursor.getColumnIndex("Title"));
                String contentURL = cursor.getString(cursor.getColumnIndex("ContentURL"));
                String posterName = cursor.getString(cursor.getColumnIndex("PosterName"));
                String dateString = cursor.getString(cursor.getColumnIndex("PostDate"));
                // PostDate must match yyyy-MM-dd HH:mm:ss. If it does not, the stack trace is
                // printed and the entry is built with a null postDate rather than being skipped.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Timestamp postDate = null;
                try {
                    Date parsedDate = sdf.parse(dateString);
                    postDate = new Timestamp(parsedDate.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                int isRead = cursor.getInt(cursor.getColumnIndex("isRead"));
                // The teacher id and target group come from the arguments, not from the row.
                ScheduleEntry scheduleEntry = new ScheduleEntry(id, intranetID, studentId, title, contentURL, posterName, targetGroup, postDate, isRead);
                scheduleEntries.add(scheduleEntry);
            } while (cursor.moveToNext());
        } else {
            if (MyApplication.isDebugBuild()) {
                String s = "Student " + studentId + "'s announcements is null targetGroup is:" + targetGroup;
            }
        }
        cursor.close();
        closeDatabase();
        return scheduleEntries;
    }

}
