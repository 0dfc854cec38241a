/*
 * Removes all of one teacher's rows from date_event and from date_cycleday, each method in its own
 * open and close of the shared DatabaseManager connection. The constructor must run first, since
 * it loads SQLCipher and registers the helper.
 */
package app.database;

import android.content.Context;

import com.ralravik.eclassteacher.includes.MyApplication;

import net.sqlcipher.database.SQLiteDatabase;

public class CalendarDao {
    public DatabaseHelper helper;
    public SQLiteDatabase db;
    public String dbKey;

    public void openDatabase(String dbKey) {
        db = DatabaseManager.getInstance().openDatabase(dbKey);
    }

    public void closeDatabase() {
        DatabaseManager.getInstance().closeDatabase();
    }

    public CalendarDao(Context context) {
        MyApplication.getAesKeyTableName();
        dbKey = "AESKEY";
        SQLiteDatabase.loadLibs(context);
        helper = new DatabaseHelper(context);
        DatabaseManager.initializeInstance2(helper);
    }
    /**
     * Clears the events for this teacher. Nothing else in this class reads or rewrites them.
     */
    public void deleteEvents(int appTeacherID) {
        openDatabase(dbKey);
        String deleteSQL = "DELETE FROM date_event WHERE AppTeacherID = '" + appTeacherID + "';";
        db.execSQL(deleteSQL);
        closeDatabase();
    }
    /**
     * Clears the cycle-day rows for this teacher, using the same pattern as deleteEvents.
     */
    public void deleteCycleDays(int appTeacherID) {
        openDatabase(dbKey);
        String deleteSQL = "DELETE FROM date_cycleday WHERE AppTeacherID = '" + appTeacherID + "';";
        db.execSQL(deleteSQL);
        closeDatabase();
    }
}
