/*
 * Replaces a teacher's rows in the notices table of the encrypted local database with a given
 * list. replaceNotices opens the database through DatabaseManager, deletes by AppTeacherID,
 * inserts the list as multi-row INSERT statements of at most 300 rows and closes the database
 * again. The constructor loads the SQLCipher libraries and registers a DatabaseHelper with
 * DatabaseManager, so it must run before replaceNotices. Text fields pass through escapeSql, and
 * numbers and dates are concatenated directly.
 */
package app.database;

import android.content.Context;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.ArrayList;

import app.model.Notice;
import net.sqlcipher.database.SQLiteDatabase;

public class NoticeDao {
    public SQLiteDatabase database;
    public DatabaseHelper helper;
    public String encryptionKey;

    /**
     * The delete uses teacherId, but each inserted row takes its AppTeacherID from notice.sequence
     * and its IntranetNoticeID from noticeId.
     */
    public void replaceNotices(ArrayList<Notice> notices, int teacherId) {

        openDatabase(encryptionKey);
        database.execSQL("DELETE FROM notices WHERE AppTeacherID = " + teacherId);
        long circularCount = notices.size();
        int is300Exceed = 300;
        // Count of full 300-row batches by integer division; 301 notices give 1.
        int groupSize = (int) Math.floor(circularCount / is300Exceed);
        int i = 0;
            if (groupSize >= 1) { // at least 300 rows: insert them in batches of 300
                while (i < groupSize) {
                    String queryLoop = "INSERT INTO notices (Title, NoticeNumber, AppTeacherID, IntranetNoticeID,  DateStart, DateEnd, SignURL, AllStudents, SignedStudents) VALUES ";
                    // Reusing i means the while body runs once and leaves i equal to groupSize, so
                    // 301 notices give one batch of indexes 0–299.
                    for (i = 0; i < groupSize; i++) {
                        for (int m = i * is300Exceed; m < (i + 1) * is300Exceed; m++) {
                            Notice notice = notices.get(m);
                            if (m == i * is300Exceed) {
                            } else {
                                queryLoop += ", ";
                            }
                            queryLoop += "('";
                            queryLoop += escapeSql(notice.label) + "', '";
                            queryLoop += escapeSql(notice.noticeNumber) + "', ";
                            queryLoop += notice.sequence + ", ";
                            queryLoop += notice.noticeId + ", '";
                            queryLoop += notice.startDate + "', '";
                            queryLoop += notice.endDate + "', '";
                            queryLoop += escapeSql(notice.signUrl) + "', ";
                            queryLoop += notice.allStudents + ", ";
                            queryLoop += notice.signedStudents + ")";
                        }
                        database.execSQL(queryLoop);
                        queryLoop = "INSERT INTO notices (Title, NoticeNumber, AppTeacherID, IntranetNoticeID,  DateStart, DateEnd, SignURL, AllStudents, SignedStudents) VALUES ";
                    }
                }
                // insert the rows left over after the full batches
                int s = i * is300Exceed;
                // Rows past the last full batch go into one more statement; with 301 notices that
                // is index 300 alone, and with exactly 300 nothing more is written.
                if (circularCount > groupSize * is300Exceed) {
                    String query = "INSERT INTO notices (Title, NoticeNumber, AppTeacherID, IntranetNoticeID,  DateStart, DateEnd, SignURL, AllStudents, SignedStudents) VALUES ";
                    for (int m = s; m < circularCount; m++) {
                        Notice notice = notices.get(m);
                        if (m == s) {
                        } else {
                            query += ", ";
                        }
                        query += "('" + escapeSql(notice.label);
                        query += "', '" + escapeSql(notice.noticeNumber);
                        query += "', " + notice.sequence + ", ";
                        query += notice.noticeId + ", '";
                        query += notice.startDate + "', '";
                        query += notice.endDate + "', '";
                        query += escapeSql(notice.signUrl) + "', ";
                        query += notice.allStudents + ", ";
                        query += notice.signedStudents + ")";
                    }
                    database.execSQL(query);
                }
            } else {
                String queryLoop = "INSERT INTO notices (Title, NoticeNumber, AppTeacherID, IntranetNoticeID,  DateStart, DateEnd, SignURL, AllStudents, SignedStudents) VALUES ";
                for (int m = 0; m < circularCount; m++) {
                    Notice notice = notices.get(m);
                    if (m == 0) {
                    } else {
                        queryLoop += ", ";
                    }
                    queryLoop += "('" + escapeSql(notice.label);
                    queryLoop += "', '" + escapeSql(notice.noticeNumber);
                    queryLoop += "', " + notice.sequence + ", ";
                    queryLoop += notice.noticeId + ", '";
                    queryLoop += notice.startDate + "', '";
                    queryLoop += notice.endDate + "', '";
                    queryLoop += escapeSql(notice.signUrl) + "', ";
                    queryLoop += notice.allStudents + ", ";
                    queryLoop += notice.signedStudents + ")";
                }
                // An empty list builds only the prefix, which is not run, so the call just deletes
                // the teacher's notices.
                if (circularCount > 0) {
                    database.execSQL(queryLoop);
                }
            }

        closeDatabase();

    }

    // doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        // A null value becomes the text null, and each single quote is doubled so it cannot end
        // the literal.
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * SQLCipher's native libraries must be loaded before the database can be opened, which is why
     * loadLibs precedes the helper setup.
     */
    public NoticeDao(Context context) {
        MyApplication.getAesKeyTableName();
        encryptionKey = "AESKEY";
        SQLiteDatabase.loadLibs(context);
        helper = new DatabaseHelper(context);
        DatabaseManager.initializeInstance2(helper);
    }

    public void closeDatabase() {
        DatabaseManager.getInstance().closeDatabase();
    }

    public void openDatabase(String encryptionKey) {
        database = DatabaseManager.getInstance().openDatabase(encryptionKey);
    }
}
