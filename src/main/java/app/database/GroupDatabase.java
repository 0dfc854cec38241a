/*
 * Stores and reads chat groups, user-info records, group members, group messages and message
 * attachments in an SQLCipher-encrypted SQLite database. Each data method opens the database
 * through the shared DatabaseManager with the key held in dbKey, runs one statement or query, and
 * closes it again, so no connection stays open between calls and the database field is only
 * meaningful inside the method that just opened it. Rows are mapped to and from MessageGroup,
 * Activity2, Assessment and GroupMessage objects. Dates are stored as "yyyy-MM-dd HH:mm:ss" text
 * by formatDate and turned back into Date by parseDate. Single-row lookups return null when
 * nothing matches and keep the last row read when several match.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.util.FileUtils;

import app.model.MessageGroup;
import app.model.Assessment;
import app.model.Activity2;
import app.model.GroupMessage;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

public class GroupDatabase {

	/**
	 * Helper built in the constructor and handed to DatabaseManager; the manager, not this class,
	 * opens databases from it.
	 */
	public DatabaseHelper dbHelper;
	/**
	 * Handle assigned by openDatabase at the start of every data method; closeDatabase does not
	 * clear it, so it must not be used outside an open/close pair.
	 */
	public SQLiteDatabase database;
	/**
	 * Key passed to openDatabase by every data method; it is set once in the constructor and not
	 * changed anywhere in this class.
	 */
	public String dbKey;
	
	/**
	 * SQLCipher's native libraries must be loaded before any encrypted database is created, so
	 * loadLibs runs before the helper is built. The helper is then registered with
	 * DatabaseManager, and openDatabase relies on DatabaseManager.getInstance() having been set up
	 * by this step.
	 */
	public GroupDatabase(Context context) {
		MyApplication.getAesKeyTableName();
		dbKey = "AESKEY";
        SQLiteDatabase.loadLibs(context);
		dbHelper = new DatabaseHelper(context);
		DatabaseManager.initializeInstance2(dbHelper);
	}
	
	/**
	 * The parameter shadows the field of the same name; every caller in this class passes the
	 * field. The returned handle replaces whatever the field held before.
	 */
	public void openDatabase(String dbKey) {
		database = DatabaseManager.getInstance().openDatabase(dbKey);
	}

	public void closeDatabase() {
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * Inserts one group row and returns its new rowid narrowed to int. insertOrThrow throws an
	 * SQLException on a failed insert instead of returning -1. The model's name goes to
	 * GroupChineseName and description to GroupEnglishName. A null latestMessageDate is stored as
	 * an empty string by formatDate.
	 */
	public int insertMessageGroup(MessageGroup chatroomInfo) {
		this.openDatabase(dbKey);
		
		int rvValue;
		ContentValues newGroupDetails = new ContentValues();
		newGroupDetails.put("GroupChineseName", chatroomInfo.name);
		newGroupDetails.put("GroupEnglishName", chatroomInfo.description);
		newGroupDetails.put("GroupID", chatroomInfo.groupId);
		newGroupDetails.put("LatestMessageDate", formatDate(chatroomInfo.latestMessageDate));
		newGroupDetails.put("AppUserInfoID", chatroomInfo.userId);
		newGroupDetails.put("SchoolCode", chatroomInfo.schoolCode);
		newGroupDetails.put("CommunicationMode", chatroomInfo.communicationMode);
		newGroupDetails.put("GroupType", chatroomInfo.type);
		newGroupDetails.put("GroupApiVersion", chatroomInfo.apiVersion);
		rvValue = (int) database.insertOrThrow("message_group", null, newGroupDetails);
		
		this.closeDatabase();
		return rvValue;
		
	}
	
	/**
	 * Rewrites all nine columns, GroupID included, of the row whose AppMessageGroupID equals the
	 * model's recordId. If no row has that id, nothing changes and no error is raised.
	 */
	public void updateMessageGroup(MessageGroup chatroomInfo) {
		this.openDatabase(dbKey);
		
		ContentValues groupDetails = new ContentValues();
		groupDetails.put("GroupChineseName", chatroomInfo.name);
		groupDetails.put("GroupEnglishName", chatroomInfo.description);
		groupDetails.put("GroupID", chatroomInfo.groupId);
		groupDetails.put("LatestMessageDate", formatDate(chatroomInfo.latestMessageDate));
		groupDetails.put("AppUserInfoID", chatroomInfo.userId);
		groupDetails.put("SchoolCode", chatroomInfo.schoolCode);
		groupDetails.put("CommunicationMode", chatroomInfo.communicationMode);
		groupDetails.put("GroupType", chatroomInfo.type);
		groupDetails.put("GroupApiVersion", chatroomInfo.apiVersion);
		// The id is bound as a string through the placeholder, which SQLite compares against the
		// stored integer key.
		database.update("message_group", groupDetails, "AppMessageGroupID = ?", new String[] { chatroomInfo.recordId+"" });
		
		this.closeDatabase();
		
	}
	
	/**
	 * Deletes every group whose local id is absent from groupIds. For [3, 7] the statement ends
	 * "NOT IN ('3','7')". An empty list yields "NOT IN ()", which SQLite accepts and treats as
	 * true for every row, so all groups are removed.
	 */
	public void deleteMessageGroupsExcept(ArrayList<Integer> groupIds) {
		this.openDatabase(dbKey);
		String sql = "delete from message_group where AppMessageGroupID NOT IN (";
		int index = 0;
		for (int groupId : groupIds) {
			index++;
			sql += "'" + groupId + "'";
			// index counts the ids already appended, so a comma follows each id except the last.
			if (index < groupIds.size()) {
				sql += ",";
			}
		}
		sql += ")";

		MyApplication.isDebugBuild();
		database.execSQL(sql);	
		this.closeDatabase();
	}
	
	/**
	 * Lists a user's groups of one type, newest latest-message first. strftime('%s', ...) turns
	 * the stored text into epoch seconds for sorting. A date stored as an empty string becomes
	 * NULL there, and since SQLite sorts NULL lowest, such groups come last in DESC order.
	 */
	public ArrayList<MessageGroup> getMessageGroups(int userId, int type) {
		this.openDatabase(dbKey);
		String query = "SELECT * FROM message_group WHERE AppUserInfoID = '" + userId + "' AND GroupType = '" + type +"' ORDER BY strftime('%s', LatestMessageDate) DESC";
		
		ArrayList<MessageGroup> chatroomInfos = new ArrayList<MessageGroup>();
		Cursor cursor = database.rawQuery(query, null);
		// moveToFirst is false when no row matches, so the loop is skipped and an empty list is
		// returned.
		if (cursor.moveToFirst()) {
			do {
				int recordId = cursor.getInt(cursor.getColumnIndex("AppMessageGroupID"));
				String groupChineseName = cursor.getString(cursor.getColumnIndex("GroupChineseName"));
				String groupEnglishName = cursor.getString(cursor.getColumnIndex("GroupEnglishName"));
				int groupId = cursor.getInt(cursor.getColumnIndex("GroupID"));
				String strLatestMessageDate = cursor.getString(cursor.getColumnIndex("LatestMessageDate"));
				// parseDate yields null for an empty or malformed stored date instead of throwing.
				Date latestMessageDate = parseDate(strLatestMessageDate);
				String strSchoolCode = cursor.getString(cursor.getColumnIndex("SchoolCode"));
				int communication_mode = cursor.getInt(cursor.getColumnIndex("CommunicationMode"));
				int groupType = cursor.getInt(cursor.getColumnIndex("GroupType"));
				int groupApiVersion = cursor.getInt(cursor.getColumnIndex("GroupApiVersion"));
				MyApplication.isDebugBuild();
				// The userId argument, not the row's AppUserInfoID column, is stored in the model;
				// both are equal because the WHERE clause filters on it.
				MessageGroup chatroom = new MessageGroup(recordId, groupChineseName, groupEnglishName, groupId, latestMessageDate, userId, strSchoolCode,communication_mode,groupType,groupApiVersion);
				chatroomInfos.add(chatroom);
			} while (cursor.moveToNext());
		}
		// The cursor is closed before the database, because its rows come from the connection that
		// closeDatabase releases.
		cursor.close();
		this.closeDatabase();
		return chatroomInfos;
	}
	
	/**
	 * Finds a group by its GroupID, school code and owning user. The school code is quote-escaped
	 * before it is placed in the literal. The GroupID, school code and user id in the result come
	 * from the arguments; the other fields come from the row.
	 */
	public MessageGroup getMessageGroupByGroup(int groupId, String schoolCode, int userId) {
		this.openDatabase(dbKey);
		MessageGroup chatroom = null;
		
		String query = "SELECT * FROM message_group WHERE GroupID = '" + groupId + "' AND SchoolCode = '" + escapeSql(schoolCode) + "' AND AppUserInfoID = '" + userId + "'";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				int recordId = cursor.getInt(cursor.getColumnIndex("AppMessageGroupID"));
				String groupChineseName = cursor.getString(cursor.getColumnIndex("GroupChineseName"));
				String groupEnglishName = cursor.getString(cursor.getColumnIndex("GroupEnglishName"));
				String strLatestMessageDate = cursor.getString(cursor.getColumnIndex("LatestMessageDate"));
				Date latestMessageDate = parseDate(strLatestMessageDate);
				int communication_mode = cursor.getInt(cursor.getColumnIndex("CommunicationMode"));
				int groupType = cursor.getInt(cursor.getColumnIndex("GroupType"));
				int groupApiVersion = cursor.getInt(cursor.getColumnIndex("GroupApiVersion"));
				chatroom = new MessageGroup(recordId, groupChineseName, groupEnglishName, groupId, latestMessageDate, userId, schoolCode,communication_mode,groupType,groupApiVersion);
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.closeDatabase();	
		
		return chatroom;
	}
	
	/**
	 * Looks a group up by its local AppMessageGroupID. The argument becomes the model's recordId;
	 * all other fields come from the row.
	 */
	public MessageGroup getMessageGroupById(int messageGroupId) {
		this.openDatabase(dbKey);
		MessageGroup chatroom = null;
		
		String query = "SELECT * FROM message_group WHERE AppMessageGroupID = '" + messageGroupId + "'";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				String groupChineseName = cursor.getString(cursor.getColumnIndex("GroupChineseName"));
				String groupEnglishName = cursor.getString(cursor.getColumnIndex("GroupEnglishName"));
				int groupId = cursor.getInt(cursor.getColumnIndex("GroupID"));
				String strLatestMessageDate = cursor.getString(cursor.getColumnIndex("LatestMessageDate"));
				Date latestMessageDate = parseDate(strLatestMessageDate);
				int userId = cursor.getInt(cursor.getColumnIndex("AppUserInfoID"));
				String strSchoolCode = cursor.getString(cursor.getColumnIndex("SchoolCode"));
				int communication_mode = cursor.getInt(cursor.getColumnIndex("CommunicationMode"));
				int groupType = cursor.getInt(cursor.getColumnIndex("GroupType"));
				int groupApiVersion = cursor.getInt(cursor.getColumnIndex("GroupApiVersion"));
				
				chatroom = new MessageGroup(messageGroupId, groupChineseName, groupEnglishName, groupId, latestMessageDate, userId, strSchoolCode,communication_mode,groupType,groupApiVersion);
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.closeDatabase();	
		
		return chatroom;
	}
	
	/**
	 * Inserts one user-info row with no AppUserInfoID, so the database assigns it, and returns
	 * that rowid narrowed to int.
	 */
	public int insertUserInfo(Activity2 userInfo) {
		this.openDatabase(dbKey);
		
		int rvValue;
		ContentValues values = new ContentValues();
		// The mapping is name to ChineseName, description to EnglishName, level to
		// IntranetUserID, category to RecordType, count to AppTeacherID and owner to SchoolCode.
		values.put("ChineseName", userInfo.name);
		values.put("EnglishName", userInfo.description);
		values.put("IntranetUserID", userInfo.level);
		values.put("RecordType", userInfo.category);
		values.put("AppTeacherID", userInfo.count);
		values.put("SchoolCode", userInfo.owner);
		rvValue = (int) database.insertOrThrow("group_message_user_info", null,	values);
		
		this.closeDatabase();
		return rvValue;
	}
	
	/**
	 * REPLACE INTO first removes any existing row that clashes on a primary or unique key and then
	 * inserts this one. Unlike insertUserInfo, it writes the caller's recordId as AppUserInfoID.
	 * Values are bound as arguments, and the text fields pass through FileUtils.toDbValue first.
	 */
	public void replaceUserInfo(Activity2 userInfo) {
		this.openDatabase(dbKey);
		
		database.execSQL("replace into group_message_user_info(AppUserInfoID, ChineseName, EnglishName, IntranetUserID, RecordType, AppTeacherID, SchoolCode) values(?,?,?,?,?,?,?)", new Object[]{
			userInfo.recordId, FileUtils.toDbValue(userInfo.name), FileUtils.toDbValue(userInfo.description), userInfo.level, FileUtils.toDbValue(userInfo.category), userInfo.count, FileUtils.toDbValue(userInfo.owner)
		});
		MyApplication.isDebugBuild();
		this.closeDatabase();
	}
	
	/**
	 * Nothing is executed for an empty list, because the statement would end at "values " with no
	 * rows. For two users, the SQL has the form "values
	 * ('a','b',1,'c',5,'s'),('d','e',2,'f',6,'t')". Only owner is passed through
	 * FileUtils.toDbValue before it is escaped.
	 */
	public void insertUserInfos(ArrayList<Activity2> userInfos) {
		this.openDatabase(dbKey);
		// Writes every row in one multi-row INSERT. Text values go in quoted and escaped;
		// level and count go in as bare numbers.
		String sql = "Insert into group_message_user_info (ChineseName, EnglishName, IntranetUserID, RecordType, AppTeacherID, SchoolCode) values ";
		int index = 0;
		for (Activity2 userInfo : userInfos) {
			index++;
			sql += "('";
			sql += escapeSql(userInfo.name) + "','";
			sql += escapeSql(userInfo.description) + "',";
			sql += userInfo.level+",";
			sql += "'"+escapeSql(userInfo.category) + "',";
			sql += userInfo.count+",";
			sql += "'"+escapeSql(FileUtils.toDbValue(userInfo.owner)) + "')";
			// A comma separates the row tuples, and none follows the last one.
			if (index < userInfos.size()) {
				sql += ",";
			}
		}
		MyApplication.isDebugBuild();
		if (userInfos.size() > 0) {
			database.execSQL(sql);
		}
		this.closeDatabase();
	}
	
	/**
	 * Matches the categoryId argument against IntranetUserID and the school code against
	 * SchoolCode. The school code is escaped before it enters the quoted literal. Both arguments
	 * are copied into the result rather than read back from the row.
	 */
	public Activity2 getUserInfoBySchoolCode(int categoryId, String schoolCode) {
		this.openDatabase(dbKey);
		Activity2 userInfo = null;
		
		String query = "SELECT * FROM group_message_user_info WHERE IntranetUserID = '" + categoryId + "' AND SchoolCode = '" + escapeSql(schoolCode) + "'";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				int recordId = cursor.getInt(cursor.getColumnIndex("AppUserInfoID"));
				String chineseName = cursor.getString(cursor.getColumnIndex("ChineseName"));
				String englishName = cursor.getString(cursor.getColumnIndex("EnglishName"));
				String titleChinese = cursor.getString(cursor.getColumnIndex("TitleChinese"));
				String titleEnglish = cursor.getString(cursor.getColumnIndex("TitleEnglish"));
				// RecordType is read as text into the local named level and passed to the
				// Activity2 constructor in that position.
				String level = cursor.getString(cursor.getColumnIndex("RecordType"));
				int count = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));
				
				userInfo = new Activity2(recordId, chineseName, englishName, titleChinese, titleEnglish, categoryId, level,count,schoolCode);
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.closeDatabase();
		
		return userInfo;
	}
	
	/**
	 * Looks up a user-info row by AppTeacherID. The number is appended unquoted, and the argument
	 * is passed on as the model's teacher id.
	 */
	public Activity2 getUserInfoByTeacherId(int teacherId) {
		this.openDatabase(dbKey);
		Activity2 userInfo = null;
		
		String query = "SELECT * FROM group_message_user_info WHERE AppTeacherID = " + teacherId;
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				int recordId = cursor.getInt(cursor.getColumnIndex("AppUserInfoID"));
				String chineseName = cursor.getString(cursor.getColumnIndex("ChineseName"));
				String englishName = cursor.getString(cursor.getColumnIndex("EnglishName"));
				String titleChinese = cursor.getString(cursor.getColumnIndex("TitleChinese"));
				String titleEnglish = cursor.getString(cursor.getColumnIndex("TitleEnglish"));
				int categoryId = cursor.getInt(cursor.getColumnIndex("IntranetUserID"));
				String schoolCode = cursor.getString(cursor.getColumnIndex("SchoolCode"));
				String level = cursor.getString(cursor.getColumnIndex("RecordType"));
					
				userInfo = new Activity2(recordId, chineseName, englishName, titleChinese, titleEnglish, categoryId, level,teacherId, schoolCode);
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.closeDatabase();
		
		return userInfo;
	}
	
	/**
	 * Looks up a user-info row by its AppUserInfoID. The argument becomes the model's record id;
	 * every other field comes from the row.
	 */
	public Activity2 getUserInfoByUserId(int userId) {
		this.openDatabase(dbKey);
		Activity2 userInfo = null;
		
		String query = "SELECT * FROM group_message_user_info WHERE AppUserInfoID = " + userId;
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				String chineseName = cursor.getString(cursor.getColumnIndex("ChineseName"));
				String englishName = cursor.getString(cursor.getColumnIndex("EnglishName"));
				String titleChinese = cursor.getString(cursor.getColumnIndex("TitleChinese"));
				String titleEnglish = cursor.getString(cursor.getColumnIndex("TitleEnglish"));
				int categoryId = cursor.getInt(cursor.getColumnIndex("IntranetUserID"));
				String schoolCode = cursor.getString(cursor.getColumnIndex("SchoolCode"));
				String level = cursor.getString(cursor.getColumnIndex("RecordType"));
				int teacherId = cursor.getInt(cursor.getColumnIndex("AppTeacherID"));
				
				userInfo = new Activity2(userId, chineseName, englishName, titleChinese, titleEnglish, categoryId, level,teacherId, schoolCode);
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.closeDatabase();
		
		return userInfo;
	}
	
	/**
	 * Stores the model's name as MemberType, score as AppUserInfoID and rank as AppMessageGroupID.
	 * It returns the new rowid narrowed to int.
	 */
	public int insertGroupMember(Assessment groupMember) {
		this.openDatabase(dbKey);
		
		int rvValue;
		ContentValues values = new ContentValues();
		values.put("MemberType", groupMember.name);
		values.put("AppUserInfoID", groupMember.score);
		values.put("AppMessageGroupID",groupMember.rank);
		rvValue = (int) database.insertOrThrow("group_member", null,	values);
		
		this.closeDatabase();
		return rvValue;
	}
	
	/**
	 * Limits the delete to one group. For groupId 4 and ids [10, 12], the SQL is "where
	 * AppMessageGroupID = '4' AND AppGroupMemberID NOT IN ('10','12')". An empty list removes
	 * every member of that group and leaves other groups untouched.
	 */
	public void deleteGroupMembersExcept(ArrayList<Integer> groupMemberIds, int groupId) {
		this.openDatabase(dbKey);
		String sql = "delete from group_member where AppMessageGroupID = '" + groupId
				+ "' AND AppGroupMemberID NOT IN (";
		int index = 0;
		for (int groupMemberId : groupMemberIds) {
			index++;
			sql += "'" + groupMemberId + "'";
			if (index < groupMemberIds.size()) {
				sql += ",";
			}
		}
		sql += ")";
		MyApplication.isDebugBuild();
		database.execSQL(sql);		
		this.closeDatabase();
	}
	
	/**
	 * Uses the same field-to-column mapping as insertGroupMember and targets the row whose
	 * AppGroupMemberID equals the model's recordId.
	 */
	public void updateGroupMember(Assessment groupMember) {
		this.openDatabase(dbKey);
		ContentValues values = new ContentValues();
		values.put("MemberType", groupMember.name);
		values.put("AppUserInfoID", groupMember.score);
		values.put("AppMessageGroupID", groupMember.rank);
		database.update("group_member", values, "AppGroupMemberID = ?", new String[] { groupMember.recordId + "" });
		this.closeDatabase();
	}
	
	/**
	 * Looks up a member by AppGroupMemberID. The argument is reused as the model's record id.
	 */
	public Assessment getGroupMemberById(int memberId) {
		this.openDatabase(dbKey);
		Assessment groupMember = null;
		
		String query = "SELECT * FROM group_member WHERE AppGroupMemberID = '" + memberId + "'";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				String type = cursor.getString(cursor.getColumnIndex("MemberType"));
				int userInfoId = cursor.getInt(cursor.getColumnIndex("AppUserInfoID"));
				int appMessageGroupId = cursor.getInt(cursor.getColumnIndex("AppMessageGroupID"));
				
				groupMember = new Assessment(memberId, type, userInfoId, appMessageGroupId);
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.closeDatabase();		
		
		return groupMember;
	}
	
	/**
	 * Looks up the membership row linking one user to one group. Both arguments are copied into
	 * the result.
	 */
	public Assessment getGroupMemberByUser(int groupId, int userId) {
		this.openDatabase(dbKey);
		Assessment groupMember = null;
		
		String query = "SELECT * FROM group_member WHERE AppMessageGroupID = '" + groupId + "' AND AppUserInfoID = '" + userId +"'";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				int recordId = cursor.getInt(cursor.getColumnIndex("AppGroupMemberID"));
				String type = cursor.getString(cursor.getColumnIndex("MemberType"));
				
				groupMember = new Assessment(recordId, type, userId, groupId);
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.closeDatabase();		
		
		return groupMember;
	}
	
	/**
	 * When excludeOwner is true, the member whose AppUserInfoID equals ownerId is filtered out;
	 * otherwise ownerId is ignored. Rows are sorted by the MemberType text, ascending.
	 */
	public ArrayList<Assessment> getGroupMembers(int groupId, boolean excludeOwner, int ownerId) {
		this.openDatabase(dbKey);
		ArrayList<Assessment> groupMembers = new ArrayList<Assessment>();
		String query = "SELECT * FROM group_member WHERE AppMessageGroupID = '" + groupId + "' " + (excludeOwner?(" AND AppUserInfoID != '" + ownerId + "' "):"") + " ORDER BY MemberType ASC";

		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				int recordId = cursor.getInt(cursor.getColumnIndex("AppGroupMemberID"));
				String type = cursor.getString(cursor.getColumnIndex("MemberType"));
				int userId = cursor.getInt(cursor.getColumnIndex("AppUserInfoID"));
				
				Assessment groupMember = new Assessment(recordId, type, userId, groupId);
				groupMembers.add(groupMember);
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.closeDatabase();
		MyApplication.isDebugBuild();
		return groupMembers;
	}
	
	/**
	 * Matches the message by group and MessageID, which is a separate column from the local
	 * AppGroupMessageID. The sender column SenderAppMemberID becomes the model's user id.
	 */
	public GroupMessage getMessageById(int groupId, int messageId) {
		this.openDatabase(dbKey);
		GroupMessage groupMessage = null;
		
		String query = "SELECT * FROM group_message WHERE AppMessageGroupID = '" + groupId + "' AND MessageID = '" + messageId + "'";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				int recordId = cursor.getInt(cursor.getColumnIndex("AppGroupMessageID"));
				String content = cursor.getString(cursor.getColumnIndex("MessageContent"));
				int status = cursor.getInt(cursor.getColumnIndex("ReadStatus"));
				String type = cursor.getString(cursor.getColumnIndex("RecordType"));
				String strCreationDate = cursor.getString(cursor.getColumnIndex("dateInput"));
				Date creationDate = parseDate(strCreationDate);
				int userId = cursor.getInt(cursor.getColumnIndex("SenderAppMemberID"));
				
				groupMessage = new GroupMessage(recordId, messageId, content, status, type, creationDate, userId, groupId);
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.closeDatabase();
		
		return groupMessage;
	}
	
	/**
	 * Pages backwards through a group's messages. With oldestMessageId 0 it takes the newest
	 * `limit` rows by local id. Otherwise it takes only rows whose MessageID is below
	 * oldestMessageId. A negative limit is treated by SQLite as no limit.
	 */
	public ArrayList<GroupMessage> getMessages(int groupId, int oldestMessageId, int limit) {
		this.openDatabase(dbKey);
		ArrayList<GroupMessage> messages = new ArrayList<GroupMessage>();
		
		String query = "";
		if (oldestMessageId == 0) {
			query = "SELECT * FROM group_message WHERE AppMessageGroupID = '" + groupId + "' ORDER BY AppGroupMessageID DESC limit " + limit;
		} else {
			query = "SELECT * FROM group_message WHERE AppMessageGroupID = '" + groupId + "' AND MessageID < '" + oldestMessageId + "' ORDER BY AppGroupMessageID DESC limit " + limit;
		}
		
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				int recordId = cursor.getInt(cursor.getColumnIndex("AppGroupMessageID"));
				int messageId = cursor.getInt(cursor.getColumnIndex("MessageID"));
				String content = cursor.getString(cursor.getColumnIndex("MessageContent"));
				int status = cursor.getInt(cursor.getColumnIndex("ReadStatus"));
				String type = cursor.getString(cursor.getColumnIndex("RecordType"));
				String strCreationDate = cursor.getString(cursor.getColumnIndex("dateInput"));
				Date creationDate = parseDate(strCreationDate);
				int userId = cursor.getInt(cursor.getColumnIndex("SenderAppMemberID"));
				
				GroupMessage groupMessage = new GroupMessage(recordId, messageId, content, status, type, creationDate, userId, groupId);
				// Rows arrive newest first and each one is put at index 0, so the list comes back
				// oldest first: reading local ids 9, 8, 7 yields [7, 8, 9].
				messages.add(0, groupMessage);
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.closeDatabase();
		
		return messages;
	}
	
	/**
	 * Picks the row with the highest MessageID in the group rather than the highest local id. It
	 * returns null when the group has no messages.
	 */
	public GroupMessage getLatestMessage(int groupId) {
		this.openDatabase(dbKey);
		GroupMessage groupMessage = null;		
		String query = "SELECT * FROM group_message WHERE AppMessageGroupID = '" + groupId + "' ORDER BY MessageID DESC LIMIT 1";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				int recordId = cursor.getInt(cursor.getColumnIndex("AppGroupMessageID"));
				int messageId = cursor.getInt(cursor.getColumnIndex("MessageID"));
				String content = cursor.getString(cursor.getColumnIndex("MessageContent"));
				int status = cursor.getInt(cursor.getColumnIndex("ReadStatus"));
				String type = cursor.getString(cursor.getColumnIndex("RecordType"));
				String strCreationDate = cursor.getString(cursor.getColumnIndex("dateInput"));
				Date creationDate = parseDate(strCreationDate);
				int userId = cursor.getInt(cursor.getColumnIndex("SenderAppMemberID"));
				
				groupMessage = new GroupMessage(recordId, messageId, content, status, type, creationDate, userId, groupId);
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.closeDatabase();
		
		return groupMessage;
	}
	
	// Returns the file path of the last attachment row for the message, or null if none
	public String getAttachmentPath(int groupMessageId) {
		this.openDatabase(dbKey);
		String attachmentPath = null;
		
		String query = "SELECT * FROM group_message_attachment WHERE AppGroupMessageID = '" + groupMessageId + "'";
		Cursor cursor = database.rawQuery(query, null);
		if (cursor.moveToFirst()) {
			do {
				attachmentPath = cursor.getString(cursor.getColumnIndex("FilePath"));
			} while (cursor.moveToNext());
		}
		cursor.close();
		this.closeDatabase();
		
		return attachmentPath;
	}
	
	/**
	 * Sets the path on every attachment row of the message; AppGroupMessageID is rewritten with
	 * the value it already holds. If the message has no attachment row, nothing is inserted.
	 */
	public void updateAttachmentPath(String attachmentPath, int groupMessageId) {
		this.openDatabase(dbKey);
		ContentValues values = new ContentValues();
		values.put("FilePath", attachmentPath);
		values.put("AppGroupMessageID", groupMessageId);
		database.update("group_message_attachment", values,  "AppGroupMessageID = ?", new String[] { groupMessageId+"" });
		this.closeDatabase();
	}
	
	/**
	 * Sets ReadStatus to 1 on every group_message row whose AppMessageGroupID equals recordId.
	 * That is the same column countUnreadMessages filters on, so after this call the count for the
	 * same value is 0.
	 */
	public void markMessageRead(int recordId) {
		this.openDatabase(dbKey);
		ContentValues values = new ContentValues();
		values.put("ReadStatus", 1);
		database.update("group_message", values,  "AppMessageGroupID = ?", new String[] { recordId+"" });
		this.closeDatabase();
	}
	
	// Messages of the group (AppMessageGroupID) whose ReadStatus is still 0.
	public int countUnreadMessages(int groupId) {
		this.openDatabase(dbKey);
		int count = 0;
		// COUNT(*) always yields exactly one row, so moveToFirst succeeds even when no message
		// matches and the count is read as 0. The group id is bound as an argument here instead of
		// being concatenated.
		Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM group_message WHERE AppMessageGroupID = ? AND ReadStatus = 0", new String[] { groupId+"" });
		if (cursor.moveToFirst()) {
			count = cursor.getInt(0);
		}
		cursor.close();
		this.closeDatabase();
		return count;
	}
	
	/*** Convenient functions ***/
	public String formatDate(Date date) {
		// A null date becomes an empty string, which parseDate later reads back as null. A new
		// formatter is made on each call in the default time zone, with a 24-hour clock and second
		// precision, so milliseconds are dropped.
		if (date == null) {
			return "";
		}
		String dateFormatStr = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormatStr);
		String strDate = formatter.format(date);
		return strDate;
	}
	
	/**
	 * Parses with the same pattern and the default time zone that formatDate uses. A
	 * ParseException is printed and swallowed, so the caller gets null for an empty or badly
	 * formed string.
	 */
	public Date parseDate(String strDate) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = null;
		try {
			date  = formatter.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	// Doubles single quotes so the value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// For example, it's becomes it''s. A null value is returned unchanged.
		return value == null ? null : value.replace("'", "''");
	}
}
