/*
 * Covers DatabaseHelper's schema and the two start-up paths that rewrite an existing file. The
 * tests count the tables created, run a key-derivation migration triggered by a missing preference
 * flag, and upgrade an older teacher table. Each test clears DatabaseManager's static instance so
 * the helper is rebuilt for that test's state.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import app.model.LeaveRecord;
import app.model.StudentProfile;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshManager() {
        DatabaseManager.instance = null; // static: would keep the previous test's helper
    }

    @Test
    public void createsEveryTable() {
        // The file has no tables yet, so opening it writable with the passphrase runs the helper's
        // create path.
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase("AESKEY");
        // SQLite's internal tables and Android's metadata table are excluded, so only the app's
        // own tables are counted.
        Cursor c = db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null);
        c.moveToFirst();
        // Adding or dropping a table in the helper's schema changes this count.
        assertEquals(30, c.getInt(0));
        c.close();
        db.close();
    }

    @Test
    public void kdfMigrationAtStartKeepsTheRowsAndSetsTheFlag() {
        SharedPreferences fix = app.getSharedPreferences("SQLCipher_fix", Context.MODE_PRIVATE);
        AccountDao accounts = new AccountDao(app);
        int id = accounts.insertAccount(new LeaveRecord("t1", "pw", "T", "SC01"), false);
        // commit is synchronous, so the flag is already gone when the next manager checks it.
        fix.edit().remove("KDF_fix").commit(); // a file written before the fix, at the next start
        // A fresh manager makes the next AccountDao rerun the start-up check, which finds the flag
        // missing and migrates the file.
        DatabaseManager.instance = null;
        accounts = new AccountDao(app);
        assertTrue(fix.getBoolean("KDF_fix", false));
        assertEquals("t1", accounts.getAccount(id).reference);
        // After the migration the row written before it is still readable, and the migration's
        // extra file no longer exists.
        assertFalse(app.getDatabasePath("newdb.db").exists());
    }

    @Test
    public void upgradeAddsTheNewTeacherColumns() {
        File file = app.getDatabasePath("eclassTeacher.db");
        file.getParentFile().mkdirs();
        // The platform's plain SQLite writes a version-1 file whose teacher table lacks the later
        // columns. Opening it through TeacherDao then makes the helper upgrade it.
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE teacher_info (AppTeacherID integer primary key autoincrement, UserID integer, TeacherChineseName varchar(100), TeacherEnglishName varchar(255), AppAccountID integer, SchoolCode varchar(255))");
        old.setVersion(1);
        old.close();
        TeacherDao teachers = new TeacherDao(app);
        int id = teachers.saveTeacher(new StudentProfile("陳", "Chan", 7, 1, "SC01", "12", "P3", "3A", "c@sc01.hk", "Mr", "先生", "photo.jpg"));
        // remark comes from the profile's last constructor argument; reading it back shows the
        // upgrade added a column to hold it.
        assertEquals("photo.jpg", teachers.getTeacherById(id).remark);
    }
}
