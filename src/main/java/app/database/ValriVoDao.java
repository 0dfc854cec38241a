/*
 * Stores and reads BehaviourRecord rows in the encrypted medical_caring table, scoped by
 * AppTeacherID. Each data method opens the database through DatabaseManager with the fixed key
 * string and closes it via closeConnection when done. saveValriVo writes a whole list inside one
 * transaction with a reused compiled INSERT OR REPLACE, while the two readers select either
 * today's RecordDate or an inclusive date range and map each column back into a BehaviourRecord.
 * The constructor loads SQLCipher and registers a DatabaseHelper with DatabaseManager, so it must
 * run before any other call.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;

import app.model.BehaviourRecord;

import app.util.FileUtils;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class ValriVoDao
{
    public DatabaseHelper dbHelper;
    public SQLiteDatabase database;
    public String encryptionKey;

    public ValriVoDao(Context paramContext)
    {
        MyApplication.getAesKeyTableName();
        this.encryptionKey = "AESKEY";
        SQLiteDatabase.loadLibs(paramContext);
        this.dbHelper = new DatabaseHelper(paramContext);
        DatabaseManager.initializeInstance2(this.dbHelper);
    }

    public void closeConnection()
    {
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Removes every medical_caring row whose AppTeacherID equals paramInt.
     */
    public void deleteValriVo(int paramInt)
    {
        openDatabase(this.encryptionKey);
        this.database.execSQL("DELETE FROM medical_caring where AppTeacherID=" + paramInt);
        closeConnection();
    }

    public ArrayList<BehaviourRecord> getValriVo(int paramInt)
    {
        openDatabase(this.encryptionKey);
        ArrayList localArrayList = new ArrayList();
        // Today's date is formatted as yyyy-MM-dd in the device's default time zone and matched
        // exactly against the RecordDate text, so only rows stored in that same format are found.
        String str2 = "select * from medical_caring WHERE  AppTeacherID=" + paramInt +  " AND RecordDate='"+ new SimpleDateFormat("yyyy-MM-dd").format(new Date()) +"'" + " ORDER BY RecordDate DESC";

        Cursor cur=database.rawQuery(str2, null);
        if (cur.moveToFirst()){
            do{
                // AppValriVoID is read into studentId. This mirrors saveValriVo, which
                // binds studentId to that column.
                int studentId = cur.getInt(cur.getColumnIndex("AppValriVoID"));
                int recordId = cur.getInt(cur.getColumnIndex("RecordID"));
                String recordDate=cur.getString(cur.getColumnIndex("RecordDate"));
                String recordTime = cur.getString(cur.getColumnIndex("RecordTime"));
                String statusName= cur.getString(cur.getColumnIndex("StatusName"));
                String characteristic= cur.getString(cur.getColumnIndex("Charactor"));
                String color= cur.getString(cur.getColumnIndex("Color"));
                String behaviourOne=cur.getString(cur.getColumnIndex("BehaviourOne"));
                String behaviourTwo=cur.getString(cur.getColumnIndex("BehaviourTwo"));
                String duration=cur.getString(cur.getColumnIndex("Duration"));
                String url= cur.getString(cur.getColumnIndex("url"));
                String studentName =cur.getString(cur.getColumnIndex("Name"));
                String studentClass =cur.getString(cur.getColumnIndex("Classname"));

                // The last argument is paramInt, the teacher id used in the query, not a value
                // read from the row.
                BehaviourRecord behaviourRecord= new BehaviourRecord(studentId,recordId,recordDate,recordTime,statusName,characteristic,color,behaviourOne,
                        behaviourTwo,duration,url,studentName,studentClass,paramInt);
                localArrayList.add(behaviourRecord);
            }while(cur.moveToNext());
        }
        cur.close();
        closeConnection();

        String str1 = "b_medicalCaringstoday:" +localArrayList.size();
        if (MyApplication.isDebugBuild()) {}
        return localArrayList;
    }

    /**
     * Same as getValriVo, for the RecordDate range from startDate to endDate (both yyyy-MM-dd,
     * both included) instead of today.
     */
    public ArrayList<BehaviourRecord> getValriVoWithStartDateAndEndDate(int teacherId, String startDate, String endDate)
    {
        openDatabase(this.encryptionKey);
        ArrayList<BehaviourRecord> records = new ArrayList<BehaviourRecord>();
        // Text comparison on RecordDate gives date order only because zero-padded yyyy-MM-dd sorts
        // the same way as the dates; the dates are bound arguments, so quotes in them need no
        // escaping.
        Cursor cur = database.rawQuery("select * from medical_caring WHERE AppTeacherID = ? AND RecordDate >= ? AND RecordDate <= ? ORDER BY RecordDate DESC",
                new String[]{String.valueOf(teacherId), startDate, endDate});
        if (cur.moveToFirst()){
            do{
                int studentId = cur.getInt(cur.getColumnIndex("AppValriVoID"));
                int recordId = cur.getInt(cur.getColumnIndex("RecordID"));
                String recordDate = cur.getString(cur.getColumnIndex("RecordDate"));
                String recordTime = cur.getString(cur.getColumnIndex("RecordTime"));
                String statusName = cur.getString(cur.getColumnIndex("StatusName"));
                String characteristic = cur.getString(cur.getColumnIndex("Charactor"));
                String color = cur.getString(cur.getColumnIndex("Color"));
                String behaviourOne = cur.getString(cur.getColumnIndex("BehaviourOne"));
                String behaviourTwo = cur.getString(cur.getColumnIndex("BehaviourTwo"));
                String duration = cur.getString(cur.getColumnIndex("Duration"));
                String url = cur.getString(cur.getColumnIndex("url"));
                String studentName = cur.getString(cur.getColumnIndex("Name"));
                String studentClass = cur.getString(cur.getColumnIndex("Classname"));

                records.add(new BehaviourRecord(studentId, recordId, recordDate, recordTime, statusName, characteristic, color, behaviourOne,
                        behaviourTwo, duration, url, studentName, studentClass, teacherId));
            }while(cur.moveToNext());
        }
        cur.close();
        closeConnection();
        return records;
    }

    public void openDatabase(String paramString)
    {
        this.database = DatabaseManager.getInstance().openDatabase(paramString);
    }

    public void saveValriVo(List<BehaviourRecord> paramArrayOfa)
    {
        openDatabase(this.encryptionKey);
        // All inserts share one transaction: if any step throws before setTransactionSuccessful,
        // endTransaction in the finally block rolls the whole list back.
        this.database.beginTransaction();
        SQLiteStatement statement = null;
        try {
        // INSERT OR REPLACE makes a row that conflicts on a UNIQUE or PRIMARY KEY constraint
        // replace the stored one instead of failing; the statement is compiled once and rebound
        // for each record.
        statement = this.database.compileStatement("INSERT  or replace into medical_caring(AppValriVoID,RecordID,RecordDate,RecordTime,StatusName,             Charactor,Color,BehaviourOne,BehaviourTwo,Duration,url,Name,Classname,AppTeacherID) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        for (int i = 0; i < paramArrayOfa.size(); i++){
            BehaviourRecord behaviourRecord=paramArrayOfa.get(i);
            // Null entries in the list are skipped without error.
            if (behaviourRecord !=null){
                // A studentId of zero or less is stored as NULL in AppValriVoID.
                if(behaviourRecord.studentId>0){
                    statement.bindLong(1,behaviourRecord.studentId);
                }else{
                    statement.bindNull(1);
                }
                statement.bindLong(2, behaviourRecord.recordId);
                // RecordDate and RecordTime are bound as given, while the remaining text fields
                // pass through FileUtils.toDbValue.
                statement.bindString(3, behaviourRecord.recordDate);
                statement.bindString(4, behaviourRecord.recordTime);
                statement.bindString(5, FileUtils.toDbValue(behaviourRecord.statusName));
                statement.bindString(6, FileUtils.toDbValue(behaviourRecord.characteristic));
                statement.bindString(7, FileUtils.toDbValue(behaviourRecord.colour));
                statement.bindString(8, FileUtils.toDbValue(behaviourRecord.behaviourOne));
                statement.bindString(9, FileUtils.toDbValue(behaviourRecord.behaviourTwo));
                statement.bindString(10, FileUtils.toDbValue(behaviourRecord.duration));
                statement.bindString(11, FileUtils.toDbValue(behaviourRecord.url));
                statement.bindString(12, FileUtils.toDbValue(behaviourRecord.studentName));
                statement.bindString(13, FileUtils.toDbValue(behaviourRecord.className));
                // sortOrder fills AppTeacherID, so the readers find a saved record only when its
                // sortOrder equals the teacher id they query.
                statement.bindLong(14,behaviourRecord.sortOrder);
                statement.execute();
            }
        }
        this.database.setTransactionSuccessful();
        } finally {
            // The statement is closed and the transaction ended before closeConnection, since both
            // need the database still open; this runs whether or not the inserts succeeded.
            if (statement != null) {
                statement.close();
            }
            this.database.endTransaction();
            closeConnection();
        }
    }
}
