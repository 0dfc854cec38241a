/*
 * Keeps a teacher's circulars in the encrypted local database. replaceCirculars deletes that
 * teacher's rows and writes the given list back as multi-row INSERT statements, and the two load
 * methods read rows back into Circular objects through circularsOf. Every public operation opens
 * the database through DatabaseManager, runs its SQL on the shared database field and closes it
 * again. The constructor loads the SQLCipher libraries and hands a DatabaseHelper to
 * DatabaseManager, so it has to run before any of them. Text values are spliced into SQL after
 * escapeSql doubles their quotes, while numbers and dates are concatenated as they are.
 */
package app.database;

import android.content.Context;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.sql.Timestamp;
import java.util.ArrayList;

import app.model.Circular;
import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class CircularDao {
    /**
     * Reassigned by every openDatabase call and read by the SQL steps that follow it until
     * closeDatabase.
     */
    public SQLiteDatabase database;
    public DatabaseHelper helper;
    public String encryptionKey;

    /**
     * Deletes every row whose AppTeacherID equals teacherId, then inserts the list in statements
     * of at most 300 rows. Each inserted row takes its AppTeacherID from circular.sequence rather
     * than from teacherId, its IntranetNoticeID from circularId and its IsSigned from count.
     */
    public void replaceCirculars(ArrayList<Circular> circulars, int teacherId) {
        openDatabase(encryptionKey);
        database.execSQL("DELETE FROM circular WHERE AppTeacherID = " + teacherId);
            long circularCount = circulars.size();
            int is300Exceed = 300;
            // Number of full 300-row batches, found by integer division of the long count; for 650
            // circulars this is 2.
            int groupSize = (int) Math.floor(circularCount / is300Exceed);
            int i = 0;
            if (groupSize >= 1) { // at least 300 rows: insert them in batches of 300
                while (i < groupSize) {
                    String queryLoop = "INSERT INTO circular (Title, NoticeNumber, AppTeacherID, IntranetNoticeID,  DateStart, DateEnd, SignURL, IsSigned, AllowLateSigning) VALUES ";
                    // This for reuses i, so when it ends i equals groupSize and the enclosing
                    // while runs only once; with 650 rows the batches cover indexes 0–299 and
                    // 300–599.
                    for (i = 0; i < groupSize; i++) {
                        for (int m = i * is300Exceed; m < (i + 1) * is300Exceed; m++) {
                            Circular circular = circulars.get(m);
                            // The first row of each batch gets no leading comma, and every later
                            // row is preceded by a comma.
                            if (m == i * is300Exceed) {
                            } else {
                                queryLoop += ", ";
                            }
                            queryLoop += "('";
                            queryLoop += escapeSql(circular.label) + "', '";
                            queryLoop += escapeSql(circular.circularNumber) + "', ";
                            queryLoop += circular.sequence + ", ";
                            queryLoop += circular.circularId + ", '";
                            queryLoop += circular.startDate + "', '";
                            queryLoop += circular.endDate + "', '";
                            queryLoop += escapeSql(circular.signUrl) + "', ";
                            queryLoop += circular.count + ", ";
                            queryLoop += circular.allowLateSigning + ")";
                        }
                        // One statement per batch, after which the prefix is reset for the next
                        // batch.
                        database.execSQL(queryLoop);
                        queryLoop = "INSERT INTO circular (Title, NoticeNumber, AppTeacherID, IntranetNoticeID,  DateStart, DateEnd, SignURL, IsSigned, AllowLateSigning) VALUES ";
                    }
                }
                // insert the rows left over after the full batches
                int s = i * is300Exceed;
                // s is groupSize * 300 here, so the remainder starts after the last full batch;
                // with 650 rows, indexes 600–649 go into one more statement, and with exactly 600
                // rows this test is false and nothing more is written.
                if (circularCount > groupSize * is300Exceed) {
                    String query = "INSERT INTO circular (Title, NoticeNumber, AppTeacherID, IntranetNoticeID,  DateStart, DateEnd, SignURL, IsSigned, AllowLateSigning) VALUES ";
                    for (int m = s; m < circularCount; m++) {
                        Circular circular = circulars.get(m);
                        if (m == s) {
                        } else {
                            query += ", ";
                        }
                        query += "('" + escapeSql(circular.label);
                        query += "', '" + escapeSql(circular.circularNumber);
                        query += "', " + circular.sequence + ", ";
                        query += circular.circularId + ", '";
                        query += circular.startDate + "', '";
                        query += circular.endDate + "', '";
                        query += escapeSql(circular.signUrl) + "', ";
                        query += circular.count + ", ";
                        query += circular.allowLateSigning + ")";
                    }
                    database.execSQL(query);
                }
            } else {
                // Fewer than 300 rows: all of them go into a single statement.
                String queryLoop = "INSERT INTO circular (Title, NoticeNumber, AppTeacherID, IntranetNoticeID,  DateStart, DateEnd, SignURL, IsSigned, AllowLateSigning) VALUES ";
                for (int m = 0; m < circularCount; m++) {
                    Circular circular = circulars.get(m);
                    if (m == 0) {
                    } else {
                        queryLoop += ", ";
                    }
                    queryLoop += "('" + escapeSql(circular.label);
                    queryLoop += "', '" + escapeSql(circular.circularNumber);
                    queryLoop += "', " + circular.sequence + ", ";
                    queryLoop += circular.circularId + ", '";
                    queryLoop += circular.startDate + "', '";
                    queryLoop += circular.endDate + "', '";
                    queryLoop += escapeSql(circular.signUrl) + "', ";
                    queryLoop += circular.count + ", ";
                    queryLoop += circular.allowLateSigning + ")";
                }
                // For an empty list the VALUES list stays empty, so nothing runs and only the
                // delete takes effect.
                if (circularCount > 0) {
                    database.execSQL(queryLoop);
                }
            }
        closeDatabase();
    }

    // doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        // String.valueOf turns null into the four-letter text null, which is then stored as that
        // word; O'Brien becomes O''Brien.
        return String.valueOf(value).replace("'", "''");
    }

    public void openDatabase(String encryptionKey) {
        database = DatabaseManager.getInstance().openDatabase(encryptionKey);
    }

    /**
     * loadLibs has to run before SQLCipher can open the file, and initializeInstance2 gives
     * DatabaseManager the helper that later openDatabase calls go through; the key set here is the
     * one every method passes to openDatabase.
     */
    public CircularDao(Context context) {
        MyApplication.getAesKeyTableName();
        encryptionKey = "AESKEY";
        SQLiteDatabase.loadLibs(context);
        helper = new DatabaseHelper(context);
        DatabaseManager.initializeInstance2(helper);
    }

    public void closeDatabase() {
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * status is compared with isSigned, and a limit of -1 adds no LIMIT clause; a limit of 20
     * gives at most the 20 latest rows by DateStart, with ties sorted by Title.
     */
    public ArrayList<Circular> loadCirculars(int teacherId, int status, int limit) {
        openDatabase(encryptionKey);
            String query = "SELECT * FROM circular WHERE AppTeacherID = " + teacherId;
            query += " AND isSigned = " + status + " ORDER BY DateStart DESC, Title ASC";
            query += limit == -1 ? "" : " LIMIT " + limit + " ";
            Cursor cursor = database.rawQuery(query, null);
            ArrayList<Circular> circulars = circularsOf(cursor);
        closeDatabase();
        return circulars;
    }

    /**
     * Same as loadCirculars for every IsSigned value and with no limit.
     */
    public ArrayList<Circular> loadAllCirculars(int teacherId) {
        openDatabase(encryptionKey);
        // teacherId is bound as a query argument here instead of being concatenated into the SQL.
        Cursor cursor = database.rawQuery("SELECT * FROM circular WHERE AppTeacherID = ? ORDER BY DateStart DESC, Title ASC",
                new String[]{String.valueOf(teacherId)});
        ArrayList<Circular> circulars = circularsOf(cursor);
        closeDatabase();
        return circulars;
    }

    /** The circulars of the cursor's rows; the cursor is closed. */
    private ArrayList<Circular> circularsOf(Cursor cursor) {
        ArrayList<Circular> circulars = new ArrayList<>();
        // moveToFirst is false on an empty result, which leaves the list empty.
        if (cursor.moveToFirst()) {
            do {
                // AppNoticeID is not among the inserted columns, so its value is supplied by the
                // table.
                int circularId = cursor.getInt(cursor.getColumnIndex("AppNoticeID"));
                int intranetNoticeId = cursor.getInt(cursor.getColumnIndex("IntranetNoticeID"));
                int teacherIdDb = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));
                String title = cursor.getString(cursor.getColumnIndex("Title"));
                String noticeNumber = cursor.getString(cursor.getColumnIndex("NoticeNumber"));
                String signUrl = cursor.getString(cursor.getColumnIndex("SignURL"));
                // Timestamp.valueOf throws IllegalArgumentException on a null column or on text
                // not of the form yyyy-mm-dd hh:mm:ss with optional fractional seconds.
                Timestamp dateStart = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("DateStart")));
                Timestamp dateEnd = Timestamp.valueOf(cursor.getString(cursor.getColumnIndex("DateEnd")));
                int isSigned = cursor.getInt(cursor.getColumnIndex("IsSigned"));
                int allowLateSigning = cursor.getInt(cursor.getColumnIndex("AllowLateSigning"));
                circulars.add(new Circular(circularId, title, noticeNumber, teacherIdDb, intranetNoticeId, dateStart, dateEnd, signUrl, isSigned, allowLateSigning));
            } while (cursor.moveToNext());
        }
        // The cursor is closed here, before the callers close the database.
        cursor.close();
        return circulars;
    }
}
