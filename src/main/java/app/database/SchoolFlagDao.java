/*
 * Stores and reads per-school key/value flag rows in the school_flags table of the encrypted
 * database. Each call opens through DatabaseManager with the key name from MyApplication and
 * closes before returning. The constructor loads SQLCipher's native libraries and registers the
 * helper, so it has to run before either method.
 */
package app.database;

import android.content.Context;

import app.util.FileUtils;

import app.util.AppUtils;

import app.model.TextRecord;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class SchoolFlagDao {

	public SQLiteDatabase database;
	public DatabaseHelper helper;
	/**
	 * Kept as a field because getFlag's parameter named key shadows it, hence this.key there.
	 */
	public String key ;
	
	public SchoolFlagDao(Context context) {
		key = MyApplication.getAesKeyTableName();
		SQLiteDatabase.loadLibs(context);
    	helper = new DatabaseHelper(context);
		DatabaseManager.initializeInstance2(helper);
	}
	
    /**
     * Builds one multi-row INSERT: for three records x runs 1 to 3 and a comma follows rows 1 and
     * 2 only. Rows are appended, never replaced, so repeated saves duplicate SchoolCode/Key pairs.
     */
    public void saveFlags(ArrayList<TextRecord> txtRecord )
    {
		database = DatabaseManager.getInstance().openDatabase(this.key);
	    
		long count = txtRecord.size();
		int x= 0;
        String insertQuery =
        		"Insert " + " into school_flags "+
                        "(SchoolCode"+
                        ",Key"+
                        ",Value)" +
                        " values";
        for(TextRecord record : txtRecord ) {
        	x++;
        insertQuery =
        			insertQuery + 
        			       "('"+ String.valueOf(record.title).replace("'", "''")  + "'"+
                           ",'"+ String.valueOf(record.content).replace("'", "''") + "'"+
                           ",'"+ FileUtils.toDbValue(record.author) + "')";
        MyApplication.isDebugBuild();
        if(x<count) insertQuery = insertQuery +","; 
        }  
 
        MyApplication.isDebugBuild();
        // Guarded because an empty list would leave the statement ending at values, which is not
        // valid SQL.
        if(count>0)database.execSQL(insertQuery);
		DatabaseManager.getInstance().closeDatabase();
    }
    
    public String getFlag(String schoolCode, String key)
    {
    	database = DatabaseManager.getInstance().openDatabase(this.key);
    	Cursor cursor;
    	String output = null;
        String selectQuery = "select * from school_flags " +
        			        		 "WHERE " +
        			        		 " SchoolCode= ?" +
        			        		 " AND Key=?";
        MyApplication.isDebugBuild();
        
        cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(schoolCode), String.valueOf(key) });
        // Returns null when nothing matches; with duplicate pairs the last row the cursor yields
        // wins.
        if (cursor.moveToFirst()) {
            do {
            	output = AppUtils.getColumnString(cursor, "Value");
            } while (cursor.moveToNext());
        }
		DatabaseManager.getInstance().closeDatabase();
        cursor.close();
        return output;
    }
}
