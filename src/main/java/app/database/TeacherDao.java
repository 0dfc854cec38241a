/*
 * Writes and reads teacher_info rows, mapping them to and from StudentProfile objects. Each public
 * method opens the connection through openDatabase, which replaces the database field, and
 * releases it through DatabaseManager before returning. saveTeacher upserts by the UserID and
 * SchoolCode pair; the two getters build a profile from the last matching row, or return null.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;

import app.util.FileUtils;

import app.util.AppUtils;

import app.model.StudentProfile;

import com.ralravik.eclassteacher.includes.MyApplication;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class TeacherDao {

	public SQLiteDatabase database;
	public DatabaseHelper helper;
	/**
	 * Initialized once when the class loads, so MyApplication must be able to supply the key name
	 * before TeacherDao is first used.
	 */
	public static String databaseKey = MyApplication.getAesKeyTableName() ;
	
	public TeacherDao(Context context) {
		// SQLCipher's native libraries are loaded before the helper is built and handed to
		// DatabaseManager, which the open calls below depend on.
		SQLiteDatabase.loadLibs(context);
    	helper = new DatabaseHelper(context);
		DatabaseManager.initializeInstance2(helper);
	}
	
	public void releaseConnection(){
    	DatabaseManager.getInstance().closeDatabase();
	}
	
    /**
     * Returns the new AppTeacherID only when a row is inserted; when an existing row is updated
     * the result stays -1. Example: grade 12 and room S1 already stored updates that row and
     * returns -1.
     */
    public int saveTeacher(StudentProfile teacher  )
    {
		openDatabase(databaseKey);
		ContentValues value = new ContentValues();
		value.put("TeacherChineseName", FileUtils.toDbValue(teacher.name));
		value.put("TeacherEnglishName", FileUtils.toDbValue(teacher.code));
		// The update below matches on these same grade and room values, written here to UserID and
		// SchoolCode.
		value.put("UserID", teacher.grade);
		value.put("AppAccountID", teacher.sequence);
		value.put("SchoolCode", FileUtils.toDbValue(teacher.room));
		value.put("ClassNumber", teacher.className);
		value.put("ClassLevel", teacher.endTime);
		value.put("UserEmail", teacher.date);
		value.put("ClassName", FileUtils.toDbValue(teacher.startTime));
		value.put("TitleEnglish", FileUtils.toDbValue(teacher.teacherName));
		value.put("TitleChinese", FileUtils.toDbValue(teacher.subject));
		value.put("OfficialPhotoPath", FileUtils.toDbValue(teacher.remark));
		int appTeacherID = -1;
		// update returns the number of rows changed; zero means no row for that pair, so the row
		// is inserted, and replaceOrThrow throws instead of returning -1 on failure.
		if(database.update("teacher_info", 
								value,
								"UserID = ? " +
								"and " +
								"SchoolCode = ?", 
								new String[] { teacher.grade+"", teacher.room})==0)
			{
			 appTeacherID = (int)database.replaceOrThrow("teacher_info", null, value);
		}
		releaseConnection();
		return appTeacherID;
    }
    
    /**
     * AppTeacherID is the primary key, so at most one row matches and the loop runs once or not at
     * all; returns null for an unknown id.
     */
    public StudentProfile getTeacherById(int appTeacherId){
    	MyApplication.isDebugBuild();
		openDatabase(databaseKey);
    	MyApplication.isDebugBuild();
    	String query = "SELECT * FROM teacher_info WHERE AppTeacherID = " + appTeacherId;
        Cursor cursor = database.rawQuery(query, null);
        StudentProfile teacher = null;
        if (cursor.moveToFirst()) {
            do {
               	MyApplication.isDebugBuild();
               	int APTeacherId = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));
				int UserID = cursor.getInt(cursor.getColumnIndex("UserID"));
				int AppAccountID = cursor.getInt(cursor.getColumnIndex("AppAccountID"));
				String SchoolCode = AppUtils.getColumnString(cursor, "SchoolCode");
				String TeacherChineseName = AppUtils.getColumnString(cursor,"TeacherChineseName");
				String TeacherEnglishName =AppUtils.getColumnString(cursor, "TeacherEnglishName");
				String userEmail = AppUtils.getColumnString(cursor, "UserEmail");
				String className = AppUtils.getColumnString(cursor, "ClassName");
				String classNumber = AppUtils.getColumnString(cursor, "ClassNumber");
				String classLvl = AppUtils.getColumnString(cursor, "ClassLevel");
				String teacherNamecardTitleEng = AppUtils.getColumnString(cursor, "TitleEnglish");
				String teacherNamecardTitleChi = AppUtils.getColumnString(cursor, "TitleChinese");
				String officialPhotoPath = AppUtils.getColumnString(cursor, "OfficialPhotoPath");

				teacher = new StudentProfile(
						   APTeacherId,
						   TeacherChineseName,
						   TeacherEnglishName,
				           UserID,
				           AppAccountID,
				           SchoolCode,
						   classNumber,
						   classLvl,
						   className,
						   userEmail,
						   teacherNamecardTitleEng,
						   teacherNamecardTitleChi,
						   officialPhotoPath
				 );
				MyApplication.isDebugBuild();
            } while (cursor.moveToNext());
        }  
       	MyApplication.isDebugBuild();
        cursor.close();
        releaseConnection();
       	MyApplication.isDebugBuild();
        return teacher;
    }
    
    /**
     * AppAccountID is not unique, so when several rows match the profile comes from the last one.
     * Only the six-argument constructor is used, so class, email, title and photo columns are not
     * loaded here.
     */
    public StudentProfile getTeacherByAccountId(int appAccountId){
		openDatabase(databaseKey);
    	String query = "SELECT * FROM teacher_info WHERE AppAccountID = " + appAccountId;
        Cursor cursor = database.rawQuery(query, null);
   
        StudentProfile teacher = null;
        if (cursor.moveToFirst()) {
            do {
               	int APTeacherId = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));
				int UserID = cursor.getInt(cursor.getColumnIndex("UserID"));
				String SchoolCode = AppUtils.getColumnString(cursor, "SchoolCode");
				String TeacherChineseName = AppUtils.getColumnString(cursor, "TeacherChineseName");
				String TeacherEnglishName = AppUtils.getColumnString(cursor, "TeacherEnglishName");

					teacher = new StudentProfile(
							APTeacherId,
							TeacherChineseName,
							TeacherEnglishName,
							UserID,
							appAccountId,
							SchoolCode
							);
            }
            while (cursor.moveToNext());
        }  
        cursor.close();
        releaseConnection();
        return teacher;
    }
    
	public void openDatabase(String key)
	{
		
		database = DatabaseManager.getInstance().openDatabase(key);
	}
    
}
