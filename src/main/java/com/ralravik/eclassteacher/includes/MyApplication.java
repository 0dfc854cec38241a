package com.ralravik.eclassteacher.includes;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.webkit.WebView;

import app.database.DatabaseHelper;
import app.database.DatabaseManager;
import app.data.queue.VolleyManager;

import com.android.volley.RequestQueue;

import androidx.multidex.MultiDex;
import app.util.FileUtils;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class MyApplication extends Application {

    public static SharedPreferences prefs;
    public static MyApplication instance;
    public String aesKey = null;

    //encryption VARIABLES
    public static String encryptionSeed = "YOUR_ENCRYPTION_SEED";

    // The APIKey of the eClass API, set by the API version check at login and sent with each request.
    public static String apiKey;

    // Debug switch, always off
    public static boolean isDebugBuild() {

        return false;

    }

    // The debug-log calls of the screens; like isDebugBuild they do nothing in this build.
    public static boolean logDebug() {
        return isDebugBuild();
    }

    public static boolean isDebugMode() {
        return isDebugBuild();
    }

    public static boolean debugLog() {
        return isDebugBuild();
    }

    public static boolean getLogTag() {
        return isDebugBuild();
    }

    public MyApplication() {
        // The static instance is set at construction, before onCreate, so it can be read during
        // startup; a later instance would overwrite it.
        instance = this;

    }

    public void setSessionCookie(String sessionCookie) {
    }

    public RequestQueue getRequestQueue() {
        return VolleyManager.getInstance(this).getRequestQueue();
    }

    public static String getPrefsFileName(){
         final String prefsFileName = "MyPrefsFile";
        return prefsFileName;
    }

    public static String getAesKeyTableName(){
        final String aesKeyTableName = "AESKEY";
        return aesKeyTableName;
    }

    /**
     * Also stores the preferences in the static prefs field. The key is "SessionID" plus the user
     * ID, e.g. 42 gives "SessionID42"; null if no session has been saved.
     */
    public static String getSessionId(int userInfoId, Context c) {
        prefs = c.getSharedPreferences(
                getPrefsFileName(), Context.MODE_PRIVATE);

        //Retrieve the value of sessionId from shared prefs
        return prefs.getString("SessionID" + userInfoId, null);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate(){
        super.onCreate();

        // Create and destroy a WebView once on API 24 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            new WebView(this).destroy();
        }
        FileUtils.applyLocale(MyApplication.this);

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FileUtils.applyLocale(MyApplication.this);
    }

    /**
     * This callback is called when the overall system is running low on memory, and
     * would like actively running processes to tighten their belts.  While the exact point at
     * which this will be called is not defined, generally it will happen when all background
     * process have been killed.  That is, before reaching the point of killing processes hosting
     * service and foreground UI that we would like to avoid killing.
     *
     * <p>Applications that want to be nice can implement this method to release
     * any caches or other unnecessary resources they may be holding on to.
     * The system will perform a gc for you after returning from this method.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    public String getAesKey() {
        // The key is read from the database only once and then kept in memory. With no rows, temp
        // keeps its initial value and that value is cached, so the table is not queried again.
        if (this.aesKey == null) {
            Context c = getApplicationContext();
            SQLiteDatabase.loadLibs(c);
            DatabaseHelper instance = new DatabaseHelper(c);
            DatabaseManager.initializeInstance2(instance);

            SQLiteDatabase db = DatabaseManager.getInstance().openDatabase("AESKEY");
            String rawQuery = "SELECT * FROM general";
            Cursor rs = db.rawQuery(rawQuery, null);

            String temp = "";
            if (rs.moveToFirst()) {
                // Every row is visited and the last one's value wins.
                do {
                    temp = rs.getString(rs.getColumnIndex("AESKey"));

                } while (rs.moveToNext());
            }

            rs.close(); // 在结束的时候记得close
            DatabaseManager.getInstance().closeDatabase();

            this.aesKey = temp;
        }
        return this.aesKey;
    }

    public void setAesKey(String aesKey) {
        // The cache is updated before the database write, so later reads in this process see the
        // new key even if the write fails.
        this.aesKey = aesKey;

        Context con = getApplicationContext();
        SQLiteDatabase.loadLibs(con);
        DatabaseHelper instance = new DatabaseHelper(con);
        DatabaseManager.initializeInstance2(instance);

        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase("AESKEY");
        // Deleting before inserting keeps the table at one row, the row getAesKey reads.
        String rawQuery = "DELETE FROM general";
        db.execSQL(rawQuery);
        DatabaseManager.getInstance().closeDatabase();

        // The database is closed and reopened between the delete and the insert; the two
        // statements are not in one transaction.
        SQLiteDatabase db2 = DatabaseManager.getInstance().openDatabase("AESKEY");
        String rawQuery2 = "INSERT INTO general ('AESKey') VALUES (?)";
        db2.execSQL(rawQuery2, new Object[]{aesKey});
        DatabaseManager.getInstance().closeDatabase();
    }

}
