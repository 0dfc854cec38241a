/*
 * Reads the AUTOINCREMENT counter that SQLite keeps for a table in SQLITE_SEQUENCE, opening the
 * encrypted database through DatabaseManager for the single query and closing it afterwards. The
 * constructor prepares SQLCipher and the shared DatabaseHelper first.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;

import com.ralravik.eclassteacher.includes.MyApplication;

import net.sqlcipher.database.SQLiteDatabase;

public class SequenceDao {
    public SQLiteDatabase database;
    public DatabaseHelper helper;
    public String encryptionKey;

    public void openDatabase(String encryptionKey) {
        database = DatabaseManager.getInstance().openDatabase(encryptionKey);
    }

    public SequenceDao(Context context) {
        MyApplication.getAesKeyTableName();
        encryptionKey = "AESKEY";
        SQLiteDatabase.loadLibs(context);
        helper = new DatabaseHelper(context);
        DatabaseManager.initializeInstance2(helper);
    }

    public void closeDatabase() {
        DatabaseManager.getInstance().closeDatabase();
    }

    // doubles single quotes so the value can sit inside an SQL string literal
    private static String escapeSql(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * Returns the stored seq for the named table, or -1 when SQLITE_SEQUENCE has no row for it.
     */
    public int getSequenceValue(String table) {
        openDatabase(encryptionKey);

            int max = -1;
            // The table name is quoted as an SQL literal, with its quotes doubled by escapeSql.
            String query = "SELECT seq FROM SQLITE_SEQUENCE WHERE name = '" + escapeSql(table) + "'";
            Cursor cursor = database.rawQuery(query, null);
            // If several rows matched, the last one read would win, since max is overwritten on
            // each row.
            if (cursor.moveToFirst()) {
                do {
                            int seq = cursor.getInt(cursor.getColumnIndex("seq"));
                            max = seq;
                } while (cursor.moveToNext());
            }
            cursor.close();

        closeDatabase();
        return max;
    }


}
