/*
 * Holds one process-wide SQLCipher connection shared by all the DAOs. openDatabase opens it on the
 * first outstanding request, and closeDatabase closes it once every open has been matched by a
 * close. initializeInstance2 must run before getInstance, which otherwise throws. Only the first
 * helper passed in is kept.
 */
package app.database;

import android.content.Context;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.concurrent.atomic.AtomicInteger;

import net.sqlcipher.database.SQLiteDatabase;

public class DatabaseManager {

    public static DatabaseManager instance;
    /**
     * Static helper, set only by the first initializeInstance2 call; later helpers are ignored.
     */
    public static DatabaseHelper helper;
    public SQLiteDatabase mDatabase;
    /**
     * Count of opens not yet matched by a close. The connection is live while this count is above
     * zero.
     */
    public AtomicInteger mOpenCounter = new AtomicInteger();

    public static synchronized void initializeInstance2(DatabaseHelper helper2) {
        if (instance == null) {
            instance = new DatabaseManager();
            helper = helper2;

            // Runs the SQLCipher KDF migration unless the KDF_fix flag is already set
            boolean changeKdf = MyApplication.instance.getSharedPreferences("SQLCipher_fix", Context.MODE_PRIVATE).getBoolean("KDF_fix", false);
            if (!changeKdf){
                helper.getWritableDatabase("AESKEY").close();
                DatabaseHelper.migrateKdfIteration(4000);
            }
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    /**
     * Only the call that raises the count from 0 to 1 opens the file. Later callers get the same
     * mDatabase, and their dbKey is not used. Both methods are synchronized, so the count and
     * mDatabase change together.
     */
    public synchronized SQLiteDatabase openDatabase(String dbKey) {
        if (mOpenCounter.incrementAndGet() == 1) {
            // Opening new database
            try {
                mDatabase = helper.getWritableDatabase(dbKey);
            } catch (RuntimeException e) {
                // If opening fails, the count is rolled back so the next call tries to open again
                // rather than returning a closed or null connection.
                mOpenCounter.decrementAndGet();
                throw e;
            }
            if (MyApplication.isDebugBuild()) {
                String s = "openDB time" + System.currentTimeMillis() + "; mOpenCounter: " + mOpenCounter.get();
            }
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        if (MyApplication.isDebugBuild()) {
            String s = "closeDB time" + System.currentTimeMillis() + "; mOpenCounter: " + mOpenCounter.get();
        }
        // For example, after two opens the first close brings the count to 1 and leaves the
        // connection open; the second close brings it to 0 and closes it.
        if (mOpenCounter.decrementAndGet() == 0) {
            // Closing database
            mDatabase.close();

        }
    }
}
