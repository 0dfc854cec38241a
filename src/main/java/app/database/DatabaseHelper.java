/*
 * Opens the app's SQLCipher-encrypted database file, creates its tables on first creation, and on
 * a version change reruns table creation and then adds any columns that older copies of five
 * tables lack. Each helper hands a DatabaseKeyHook to the SQLCipher open helper, so every open
 * made through it runs that hook's preKey before the key is applied. The static
 * migrateKdfIteration works on the file directly. It rewrites the file through a temporary copy
 * under a new key-derivation iteration count, then stores the SharedPreferences flag the hook
 * reads. That flag affects only opens that start after it is written.
 */
package app.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper{
	 /**
	  * Stored in the file; when a file's stored version is lower, the helper calls onUpgrade, so
	  * raising this number is what brings new tables and columns to existing installs.
	  */
	 private static final int DATABASE_VERSION = 36;
	 /**
	  * migrateKdfIteration uses the same literal file name, so both must change together.
	  */
	 private static final String DATABASE_NAME = "eclassTeacher.db";
	 
	 public DatabaseHelper(Context context) {
	     // The null argument selects the default cursor factory; the hook keeps the context for
	     // its SharedPreferences lookup.
	     super(context, DATABASE_NAME, null, DATABASE_VERSION, new DatabaseKeyHook(context));
	    }

	/**
	 * Rewrites the database file so it is keyed with newIteration as its KDF iteration count, then
	 * sets KDF_fix; from then on DatabaseKeyHook sets the default iteration to 4000 before each
	 * open through DatabaseHelper. The flag is set whether or not a file existed, so a database
	 * first created later is also keyed under the hook's count. Needs MyApplication.instance to be
	 * set.
	 */
	public static void migrateKdfIteration(int newIteration){

		// Preferences name and key are shared with DatabaseKeyHook.preKey. The flag below is
		// written with commit, which writes synchronously before this method returns.
		SharedPreferences prefs = MyApplication.instance.getSharedPreferences(
				"SQLCipher_fix", Context.MODE_PRIVATE);

		// proceed the following migration:
		// 1. export eclassTeacher.db into an unencrypted newdb.db and delete eclassTeacher.db
		// 2. export newdb.db back into an encrypted eclassTeacher.db
		//          with the specified KDF iteration
		// 3. close and delete newdb.db

		// Step 1.
		File dbOldPath = MyApplication.instance.getDatabasePath("eclassTeacher.db");

		// Only migrate when the database file exists
		if(dbOldPath.isFile()){

			// Opened without the hook and with the same key literal that step 2 uses for the
			// rewritten file, so only the iteration count differs between the old and new file.
			SQLiteDatabase dbOld = SQLiteDatabase.openOrCreateDatabase(dbOldPath,
					"AESKEY", null);

			// Removes a temporary file left by an interrupted earlier run, so the ATTACH below
			// starts from an empty file and the export does not meet tables from that run.
			MyApplication.instance.getDatabasePath("newdb.db").delete();

			File dbNewPath = MyApplication.instance.getDatabasePath("newdb.db");
			dbOld.rawExecSQL("ATTACH DATABASE '" + dbNewPath.getAbsolutePath() +
					"' as newdb KEY '';");
			// sqlcipher_export copies schema and rows from main into the attached newdb; detaching
			// and closing before the delete release both files.
			dbOld.rawExecSQL("SELECT sqlcipher_export('newdb');");
			dbOld.rawExecSQL("DETACH DATABASE newdb;");
			dbOld.close();
			dbOldPath.delete(); // new database in plain text

			// Step 2.
			SQLiteDatabase dbNew = SQLiteDatabase.openOrCreateDatabase(dbNewPath, "", null);
			// The file at this path was deleted in step 1, so the ATTACH below creates it anew
			// instead of writing into old content.
			dbOldPath = MyApplication.instance.getDatabasePath("eclassTeacher.db");
			// set the new iteration before attaching to eclassTeacher.db
			dbNew.rawExecSQL("PRAGMA cipher_default_kdf_iter = " +newIteration+ ";");

			dbNew.rawExecSQL( "ATTACH DATABASE '" + dbOldPath.getAbsolutePath() + "' AS eclassTeacher KEY '" +
					"AESKEY" + "'" );
			// Fills the new eclassTeacher.db from newdb.db, which is now the main database of this
			// connection.
			dbNew.rawExecSQL("select sqlcipher_export('eclassTeacher')");
			dbNew.rawExecSQL("DETACH DATABASE eclassTeacher");
			// Closing first releases newdb.db so step 3 can delete it.
			dbNew.close();

			// Step 3.
			dbNewPath.delete();
		}

		// Record that the migration has been done
		prefs.edit().putBoolean("KDF_fix", true).commit();

	}

    /**
     * Runs on first creation and again from onUpgrade; every statement uses IF NOT EXISTS, so a
     * rerun adds only missing tables and leaves existing tables, columns and rows unchanged. A
     * column added to a statement here therefore never reaches a table that already exists; that
     * needs a matching check in onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
  	  // Tables refer to each other only through plain integer columns such as AppTeacherID and
  	  // AppAccountID, with no declared foreign keys, so creation order does not matter and
  	  // deleting a parent row leaves related rows in place.
  	  String[] sql = 
  				{
  				"CREATE TABLE IF NOT EXISTS general (AESKey varchar(255))"
  				 ,"CREATE TABLE IF NOT EXISTS account_info (AppAccountID integer primary key autoincrement, UserLogin varchar(20), EncryptedPassword VARCHAR(20), AccountType varchar(10), SchoolCode varchar(255), AccountStatus integer)"
  				 ,"CREATE TABLE IF NOT EXISTS school_info (AppSchoolID integer primary key autoincrement, SchoolCode varchar(255), SchoolChineseName varchar(20), SchoolEnglishName varchar(20), SchoolType varchar(20), Region varchar(20), IntranetDomain varchar(100), IntranetURL varchar(100))"
  				 ,"CREATE TABLE IF NOT EXISTS teacher_info (AppTeacherID integer primary key autoincrement, UserID integer, TeacherChineseName varchar(100), TeacherEnglishName varchar(255), AppAccountID integer, SchoolCode varchar(255),ClassNumber varchar(255),ClassLevel varchar(255),UserEmail varchar(255),ClassName varchar(255),TitleEnglish varchar(255),TitleChinese varchar(255), OfficialPhotoPath text)"
  				 ,"CREATE TABLE IF NOT EXISTS device_register_status (AppAccountID integer, IntranetLoginID varchar(30), SchoolCode varchar(255), DeviceID varchar(255), IsRegistered integer)"
  				 ,"CREATE TABLE IF NOT EXISTS school_flags (AppSchoolFlagID integer primary key autoincrement, SchoolCode varchar(255), Key varchar(255), Value varchar(255))"
  				 ,"CREATE TABLE IF NOT EXISTS module_access_right (ModuleName varchar(255),  RecordStatus integer,  AppTeacherID integer)"
  				 ,"CREATE TABLE IF NOT EXISTS date_event (AppEventID integer primary key autoincrement,IntranetEventID integer,AppTeacherID integer,EventType varchar(4),Date datetime,Title varchar(255),Description varchar(255),Venue varchar(100),Nature varchar(100))"
  				 ,"CREATE TABLE IF NOT EXISTS date_cycleday(Date datetime,CycleDay varchar(100),AppTeacherID integer)"
  				 ,"CREATE TABLE IF NOT EXISTS push_message (MessageID integer primary key autoincrement, SchoolCode varchar(255), AppAccountID integer, AppTeacherID integer, IntranetReferenceID integer, Title varchar(50), Content varchar(255), TimeStamp datetime, isRead int, isReadStatusSent int, FromModule varchar(255), ModuleRecordID varchar(255), AttachmentUrl varchar(255))"
  				 ,"CREATE TABLE IF NOT EXISTS user_cust_flag (AppUserCustFlagID integer primary key autoincrement,AppTeacherID integer,UrlTitle varchar(255),Url varchar(255))"
  				 ,"CREATE TABLE IF NOT EXISTS school_annoucement (AppAnnouncementID integer primary key autoincrement,IntranetAnnouncementID integer,AppTeacherID integer,Title varchar(255),ContentURL varchar(255),PosterName varchar(100),TargetGroup varchar(4),PostDate datetime,isRead integer)"
  				 ,"CREATE TABLE IF NOT EXISTS circular (AppNoticeID integer primary key autoincrement,IntranetNoticeID integer,AppTeacherID integer,Title varchar(255),NoticeNumber varchar(255),SignURL varchar(255),DateStart datetime,DateEnd datetime,IsSigned integer,AllowLateSigning integer)"
  				 ,"CREATE TABLE IF NOT EXISTS daily_attendance (TeacherAttendanceID integer primary key autoincrement, RecordDate varchar(20), ArrivalTime VARCHAR(20), LeaveTime VARCHAR(20), ArriveStatus VARCHAR(255), LeaveStatus VARCHAR(255), AppTeacherID integer)"
   				 ,"CREATE TABLE IF NOT EXISTS notices (AppNoticeID integer primary key autoincrement,IntranetNoticeID integer,AppTeacherID integer,Title varchar(255),NoticeNumber varchar(255),SignURL varchar(255),DateStart datetime,DateEnd datetime,AllStudents integer,SignedStudents integer)"
   				 , "CREATE TABLE IF NOT EXISTS powerlesson_classroom (AppClassroomID integer primary key autoincrement,classroomTitle varchar(255),courseID integer,language varchar(255),memberType varchar(255),subjectID integer,userCourseID integer,AppTeacherID integer)"
   				 , "CREATE TABLE IF NOT EXISTS powerlesson_subject (AppSubjectID integer primary key autoincrement,subjectID integer,subjectNameCh varchar(255),subjectNameEn varchar(255),AppTeacherID integer)"
				 , "CREATE TABLE IF NOT EXISTS message_group (AppMessageGroupID integer primary key autoincrement, GroupChineseName varchar(255), GroupEnglishName varchar(255), GroupID integer, LatestMessageDate datetime, AppUserInfoID integer, SchoolCode varchar(255), CommunicationMode integer, GroupType integer, GroupApiVersion integer)"
				 , "CREATE TABLE IF NOT EXISTS group_member (AppGroupMemberID integer primary key autoincrement, MemberType varchar(255), AppUserInfoID integer, AppMessageGroupID integer)"
				 , "CREATE TABLE IF NOT EXISTS group_message (AppGroupMessageID integer primary key autoincrement, MessageID integer, MessageContent text, ReadStatus integer, RecordType varchar(100), dateInput datetime, AppMessageGroupID integer, SenderAppMemberID integer)"
				 , "CREATE TABLE IF NOT EXISTS group_message_user_info (AppUserInfoID integer primary key autoincrement, ChineseName varchar(255), EnglishName varchar(255), TitleChinese varchar(255), TitleEnglish varchar(255), IntranetUserID integer, RecordType varchar(100), AppTeacherID integer, SchoolCode varchar(255))"
				 , "CREATE TABLE IF NOT EXISTS group_message_attachment (AppMessageAttachmentID integer primary key autoincrement, FilePath text, AppGroupMessageID integer)"

				 ,"CREATE TABLE IF NOT EXISTS digital_channel_category (AppDigitalChannelCategoryID integer primary key autoincrement, CategoryID varchar(255), DescriptionChi varchar(255),DescriptionEn varchar(255),NumOfAlbum integer, AppTeacherID integer)"
				 ,"CREATE TABLE IF NOT EXISTS digital_channel_album (AppDigitalChannelAlbumID integer primary key autoincrement, AlbumID integer, CategoryID varchar(255),CoverPhotoPath varchar(255),DateInput varchar(255),Description varchar(255),NumOfPhoto integer,Title varchar(255), AppTeacherID integer,IsUserReadable integer)"
				 ,"CREATE TABLE IF NOT EXISTS digital_channel_photo (AppDigitalChannelPhotoID integer primary key autoincrement, AlbumID integer, CommentTotal integer,FavoriteTotal integer,FilePath varchar(255),OriginalFilePath varchar(255),Description varchar(255),PhotoID integer,Type varchar(255),Title varchar(255),ViewTotal integer, AppTeacherID integer)"
				 ,"CREATE TABLE IF NOT EXISTS digital_channel_photo_type (AppDigitalChannelPhotoTypeID integer primary key autoincrement, PhotoID integer, photoType varchar(255), AppTeacherID integer)"

				 ,"CREATE TABLE IF NOT EXISTS medical_caring (AppValriVoID integer primary key autoincrement, RecordID integer,RecordDate datetime,RecordTime datetime, StatusName varchar(255),Charactor varchar(100), Color varchar(100),BehaviourOne varchar(255),BehaviourTwo varchar(255),Duration varchar(255),url varchar(255),Name varchar(255),Classname varchar(255),AppTeacherID integer)"
				 ,"CREATE TABLE IF NOT EXISTS dc2_category(AppCategoryID integer primary key autoincrement,CategoryID text,DescriptionCh text,DescriptionEn text,IsGeneralCategory integer,OrderIndex integer,AppTeacherID integer)"
				 ,"CREATE TABLE IF NOT EXISTS dc2_album(AppAlbumID integer primary key autoincrement,AlbumID integer,CoverPhotoPath text,DateInput datetime,IsFavoriteAlbum integer,IsRecommendedAlbum integer,IsUserReadable integer,OrderIndex integer,Title text,AppCategoryID integer,AppTeacherID integer)"
				 ,"CREATE TABLE IF NOT EXISTS dc2_photo(AppPhotoID integer primary key autoincrement,CanComment integer,CanFavorite integer,CommentTotal integer,DateInput datetime,FavoriteTotal integer,FilePath text,HideInAlbum integer,OrderIndex integer,OriginalFilePath text,PhotoDescription text,PhotoID Integer,Title text,Type text,ViewTotal integer,AppAlbumID integer,AppTeacherID integer)"
  				} ;    

  	  sql.toString();
  	  MyApplication.isDebugBuild();
      for (String e : sql)
      {
    	 // One statement per call, since execSQL runs a single statement; an exception from one
    	 // stops the remaining ones.
    	 db.execSQL(e);
      }  
    }

    /**
     * Ignores oldVersion and newVersion: it reruns onCreate and then compares the real columns of
     * five tables with the expected ones, adding each missing column. Because it checks the actual
     * schema, any old version, and any rerun, ends with the same result.
     */
    @Override
 	public void onUpgrade(SQLiteDatabase db,
 			int oldVersion, int newVersion) {
    	MyApplication.isDebugBuild();
    	// Must precede the scans: a table missing until now is created here with all its columns,
    	// so its scan below finds every name and adds nothing.
    	onCreate(db);
		// Each flag starts at 1, meaning the column is missing, and drops to 0 when the scan sees
		// that name.
		int needClassNumber = 1;
		int needClassLevel = 1;
		int needUserEmail = 1;
		int needClassName = 1;
		int needTitleEnglish = 1;
		int needTitleChinese = 1;
		int needOfficialPhotoPath = 1;
		// The three bugFor flags are reused for later tables with other columns, so each later
		// scan resets them to 1 first; a missing reset would carry a 0 over and skip an ALTER.
		int bugForNewColumn  = 1;
		int bugForNewtable  = 1;
		int bugForTeacherNamecard  = 1;
		
		Cursor cursor = db.rawQuery("PRAGMA table_info(teacher_info)", null);
		
		// Runs from the last row to the first; the direction does not matter since every row is
		// checked. If the query yields no rows, no ALTER runs.
		if (cursor.moveToLast()) {
		  do{
			  MyApplication.isDebugBuild();
			  if(cursor.getString(1).equals("ClassNumber"))needClassNumber = 0;
			  if(cursor.getString(1).equals("ClassLevel"))needClassLevel = 0;
			  if(cursor.getString(1).equals("UserEmail")) needUserEmail = 0;
			  if(cursor.getString(1).equals("ClassName")) needClassName = 0;
			  if(cursor.getString(1).equals("TitleEnglish")) needTitleEnglish = 0;
			  if(cursor.getString(1).equals("TitleChinese")) needTitleChinese = 0;
			  if(cursor.getString(1).equals("OfficialPhotoPath")) needOfficialPhotoPath = 0;
			  
		  }while(cursor.moveToPrevious());
		  MyApplication.isDebugBuild();
		  // Example: a teacher_info created before OfficialPhotoPath existed has no row with that
		  // name, so needOfficialPhotoPath stays 1 and the column is added as text, NULL in
		  // existing rows.
		  if (needClassNumber == 1) db.execSQL("ALTER TABLE teacher_info ADD  ClassNumber varchar(255);");
		  if (needClassLevel == 1) db.execSQL("ALTER TABLE teacher_info ADD  ClassLevel varchar(255);");
		  if (needUserEmail == 1) db.execSQL("ALTER TABLE teacher_info ADD  UserEmail varchar(255);");
		  if (needClassName == 1) db.execSQL("ALTER TABLE teacher_info ADD ClassName varchar(255);");
		  if (needTitleEnglish == 1) db.execSQL("ALTER TABLE teacher_info ADD TitleEnglish varchar(255);");
		  if (needTitleChinese == 1) db.execSQL("ALTER TABLE teacher_info ADD TitleChinese varchar(255);");
		  if (needOfficialPhotoPath == 1) db.execSQL("ALTER TABLE teacher_info ADD OfficialPhotoPath text;");
		  
		}

		cursor.close();


		// Here bugForNewColumn tracks ArriveStatus and bugForTeacherNamecard tracks LeaveStatus.
		cursor = db.rawQuery("PRAGMA table_info (daily_attendance)", null);
		bugForNewColumn = 1;
		bugForTeacherNamecard = 1;
		if (cursor.moveToLast()) {
		  do{
			  MyApplication.isDebugBuild();
			  if(cursor.getString(1).equals("ArriveStatus"))bugForNewColumn = 0;
			  if(cursor.getString(1).equals("LeaveStatus"))bugForTeacherNamecard = 0;
		  }while(cursor.moveToPrevious());
		  if (bugForNewColumn == 1) db.execSQL("ALTER TABLE daily_attendance ADD ArriveStatus VARCHAR(255);");
		  if (bugForTeacherNamecard == 1) db.execSQL("ALTER TABLE daily_attendance ADD LeaveStatus VARCHAR(255);");
		}

		cursor.close();
		
		// These columns are added with DEFAULT '', so rows stored before the upgrade read an empty
		// string rather than NULL.
		cursor = db.rawQuery( "PRAGMA table_info(push_message)", null );
		bugForNewColumn = 1;
		bugForNewtable = 1;
		bugForTeacherNamecard = 1;
		if (cursor.moveToLast()) {
		  do {
			  if(cursor.getString(1).equals("FromModule"))bugForNewColumn = 0;
			  if(cursor.getString(1).equals("ModuleRecordID"))bugForNewtable = 0;
			  if(cursor.getString(1).equals("AttachmentUrl"))bugForTeacherNamecard = 0;
		  }while(cursor.moveToPrevious());
		  if (bugForNewColumn == 1) db.execSQL("ALTER TABLE push_message Add Column FromModule varchar(255) DEFAULT ''"); 
		  if (bugForNewtable == 1) db.execSQL("ALTER TABLE push_message Add Column ModuleRecordID varchar(255) DEFAULT ''"); 
		  if (bugForTeacherNamecard == 1) db.execSQL("ALTER TABLE push_message Add Column AttachmentUrl varchar(255) DEFAULT ''");   
		}
		 
		 cursor.close();
		 // Pre-upgrade groups read 0 for CommunicationMode and GroupType but 1 for
		 // GroupApiVersion, from the defaults below.
		 cursor = db.rawQuery("PRAGMA table_info (message_group)", null);
		 bugForNewColumn = 1;
		 bugForNewtable  = 1;
		 bugForTeacherNamecard = 1;
		if (cursor.moveToLast()) {
		   do {
			   if (cursor.getString( 1 ).equals( "CommunicationMode" )) bugForNewColumn = 0;
			   if (cursor.getString( 1 ).equals( "GroupType" )) bugForNewtable = 0;
			   if (cursor.getString( 1 ).equals( "GroupApiVersion" )) bugForTeacherNamecard = 0;
		   }while (cursor.moveToPrevious());
		   if (bugForNewColumn == 1) db.execSQL( "ALTER TABLE message_group ADD CommunicationMode integer default 0;" );
		   if (bugForNewtable == 1) db.execSQL( "ALTER TABLE message_group ADD GroupType integer default 0;" );
		   if (bugForTeacherNamecard == 1) db.execSQL( "ALTER TABLE message_group ADD GroupApiVersion integer default 1;" );
		}
		cursor.close();
		// Only two flags are checked for this table, so only those two are reset;
		// bugForTeacherNamecard keeps its message_group value and is unused here.
		cursor = db.rawQuery("PRAGMA table_info (group_message_user_info)", null);
		   bugForNewColumn = 1;
		   bugForNewtable  = 1;
		   if(cursor.moveToLast()) {
			   do {
				   if (cursor.getString( 1 ).equals( "TitleChinese" ))bugForNewColumn = 0;
				   if (cursor.getString( 1 ).equals( "TitleEnglish" ))bugForNewtable = 0;
			   }while (cursor.moveToPrevious());
			   if (bugForNewColumn == 1)
				   db.execSQL("ALTER TABLE group_message_user_info ADD TitleChinese varchar(255) default ''" );
			   if (bugForNewtable == 1)
				   db.execSQL( "ALTER TABLE group_message_user_info ADD TitleEnglish varchar(255) default ''" );
		   }
		   cursor.close();

	}
}
