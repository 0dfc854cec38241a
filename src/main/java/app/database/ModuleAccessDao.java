/*
 * Stores and reads a teacher's module access rows in the encrypted module_access_right table,
 * carrying each row as a RoomInfo. Each of the delete, read and save methods opens the database
 * through the shared DatabaseManager with the fixed key string and calls closeConnection before
 * returning. The constructor must run first: it loads the SQLCipher native libraries and hands a
 * new DatabaseHelper to DatabaseManager.initializeInstance2.
 */
package app.database;

import android.content.Context;

import app.model.RoomInfo;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.ArrayList;
import java.util.Iterator;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ModuleAccessDao {
    public DatabaseHelper dbHelper;
    public SQLiteDatabase database;
    public String encryptionKey;

    public ModuleAccessDao(Context context) {
        MyApplication.getAesKeyTableName();
        this.encryptionKey = "AESKEY";
        SQLiteDatabase.loadLibs(context);
        this.dbHelper = new DatabaseHelper(context);
        DatabaseManager.initializeInstance2(this.dbHelper);
    }

    public void closeConnection() {
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes every row whose AppTeacherID equals teacherId; with no match nothing changes.
     */
    public void deleteModuleAccessRights(int teacherId) {
        openDatabase(this.encryptionKey);
        this.database.execSQL("DELETE FROM module_access_right WHERE AppTeacherID = " + teacherId);
        closeConnection();
    }

    public ArrayList<RoomInfo> getModuleAccessRights(int teacherId) {
        openDatabase(this.encryptionKey);
        ArrayList<RoomInfo> arrayList = new ArrayList<>();
        Cursor cur = this.database.rawQuery("Select * from module_access_right where AppTeacherID = " + teacherId, null);
        // When no row matches, moveToFirst is false and an empty list is returned.
        if (cur.moveToFirst()) {
            do {
                // RoomInfo fields come from differently named columns: roomName from ModuleName,
                // floor from RecordStatus and capacity from AppTeacherID, the same mapping
                // saveModuleAccessRights writes.
                String roomName = cur.getString(cur.getColumnIndex("ModuleName"));
                int floor = cur.getInt(cur.getColumnIndex("RecordStatus"));
                int capacity = cur.getInt(cur.getColumnIndex("AppTeacherID"));
                RoomInfo currentRoom = new RoomInfo(roomName, floor, capacity);
                String str = roomName + "; " + floor;
                if (MyApplication.isDebugBuild()) {
                }
                arrayList.add(currentRoom);
            } while (cur.moveToNext());
        }
        cur.close();
        closeConnection();
        return arrayList;
    }

    public void openDatabase(String encryptionKey) {
        this.database = DatabaseManager.getInstance().openDatabase(encryptionKey);
    }

    public void saveModuleAccessRights(ArrayList<RoomInfo> arrayList) {
        openDatabase(this.encryptionKey);
        Iterator it = arrayList.iterator();
        int size = arrayList.size();
        // All rows go into a single multi-row INSERT statement
        String str = "INSERT INTO module_access_right (ModuleName, RecordStatus, AppTeacherID) VALUES ";
        int index = 0;
        while (it.hasNext()) {
            index++;
            RoomInfo room = (RoomInfo) it.next();
            // Single quotes in roomName are doubled so the text stays one SQL literal, e.g. O'Neil
            // becomes 'O''Neil'; a null roomName is written as the text null through
            // String.valueOf.
            str = str + "('" + String.valueOf(room.roomName).replace("'", "''") + "'," + room.floor + ",";
            str = str + room.capacity + ")";
            // A comma follows every tuple but the last: two rooms give VALUES ('A',1,5),('B',0,5).
            if (index < size) {
                str = str + ",";
            }
        }
        // An empty list leaves index at 0, so no statement runs, though the database is still
        // opened and closed.
        if (index > 0) {
            this.database.execSQL(str);
        }
        closeConnection();
    }
}
