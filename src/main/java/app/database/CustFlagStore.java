/*
 * Stores and reads user_cust_flag rows in the SQLCipher database. The constructor loads the
 * SQLCipher libraries and hands a new DatabaseHelper to DatabaseManager.initializeInstance2.
 * insertFlags and findUrl rely on that set-up when they open the database by KEY_ALIAS through
 * DatabaseManager.getInstance(). Each of them closes the database again when its work is done.
 */
package app.database;

import android.app.Instrumentation;
import android.content.Context;
import android.view.KeyEvent;

import app.model.ClassCode;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.ArrayList;
import java.util.Iterator;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class CustFlagStore {
    public DatabaseHelper helper;
    public SQLiteDatabase db;
    public static String  KEY_ALIAS;

    static {
        MyApplication.getAesKeyTableName();
        KEY_ALIAS = "AESKEY";
    }

    /**
     * Writes all flags in one multi-row insert-or-replace, each ClassCode giving (grade, code,
     * title) as (AppTeacherID, UrlTitle, Url). For example, two flags build
     * values(3,'a','x'),(3,'b','y'). The grade goes in unquoted, as a number.
     */
    public void insertFlags(ArrayList<ClassCode> array) {
        this.db = DatabaseManager.getInstance().openDatabase(KEY_ALIAS);
        Iterator<ClassCode> iterator = array.iterator();
        long val = (long) array.size();
        int i = 0;
        String sql = "Insert  or replace into user_cust_flag (AppTeacherID,UrlTitle,Url) values";
        while (iterator.hasNext())  {
            ClassCode flag = iterator.next();
            i+=1;

            sql = sql + "(" + flag.grade + ",'" + escape(flag.code) + "','" + escape(flag.title) + "')";

            String testNo = flag.code + "','" + flag.title ;
            // A comma follows every row but the last, because i counts the rows appended so far.
            if (i < val) {
                sql = sql + ",";
            }
        }
        // An empty list runs no statement, though the database is still opened and closed.
        if (val > 0) {
            db.execSQL(sql);
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Returns the Url of the last row read that matches the teacher and title, or null when none
     * matches.
     */
    public String findUrl(int AppTeacherID, String code) {
        String url = null;
        this.db = DatabaseManager.getInstance().openDatabase(KEY_ALIAS);
        Cursor cursor = this.db.rawQuery("select * from user_cust_flag WHERE AppTeacherID =" + AppTeacherID + " AND UrlTitle ='" + escape(code) + "'", null);
        if (cursor.moveToFirst()) {
            do {
                url = cursor.getString(cursor.getColumnIndex("Url"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();
        return url;
    }

    public CustFlagStore(Context context) {
        SQLiteDatabase.loadLibs(context);
        this.helper = new DatabaseHelper(context);
        DatabaseManager.initializeInstance2(this.helper);
    }

    /**
     * Goes back one step, as a press of the Back key would. Instrumentation may not send keys from
     * the main thread, so the key press is sent from a new thread.
     */
    public static void navigateBack() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                new Instrumentation().sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
            }
        }).start();
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal.
    private static String escape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

}
