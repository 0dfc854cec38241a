/*
 * Keeps push messages in the encrypted push_message table, scoped by AppTeacherID, and updates
 * rows of device_register_status. Each data method opens the database through DatabaseManager with
 * the fixed key string, runs its SQL and calls closeConnection before returning. Messages are
 * written either in one batch INSERT or singly with bound arguments, read back newest first as
 * PushMessage objects, and flagged with isReadStatusSent = 1 by markMessagesAsSent. The
 * constructor must run first to load SQLCipher and register a DatabaseHelper with DatabaseManager.
 */
package app.database;

import android.content.Context;
import android.database.Cursor;

import app.util.FileUtils;

import app.model.PushMessage;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class PushMessageDao {
    public DatabaseHelper dbHelper;
    public SQLiteDatabase database;
    public String encryptionKey;

    public PushMessageDao(Context context) {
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
     * Counts rows matching both the IntranetReferenceID and the AppTeacherID mId;
     * simpleQueryForLong returns the single COUNT value, so 0 means no such message is stored yet.
     */
    public long countPushMessages(int referenceId , int mId) {
        openDatabase(this.encryptionKey);
        SQLiteStatement statement = this.database.compileStatement("SELECT COUNT(IntranetReferenceID) FROM push_message WHERE IntranetReferenceID = " + referenceId + " AND AppTeacherID = " + mId);
        long queryForLong = statement.simpleQueryForLong();
        statement.close();
        closeConnection();
        return queryForLong;
    }

    public void openDatabase(String encryptionKey) {
        this.database = DatabaseManager.getInstance().openDatabase(encryptionKey);
    }

    /**
     * All messages go into a single INSERT, each field into its column; label is the Title and detail
     * the Content. isReadStatusSent always starts at 0. With an empty list nothing is executed.
     */
    public void savePushMessages(ArrayList<PushMessage> arrayList) {
        openDatabase(this.encryptionKey);
        String updateQuery = "INSERT INTO push_message(SchoolCode,AppAccountID,AppTeacherID,IntranetReferenceID,Title,Content,TimeStamp,isRead, isReadStatusSent, FromModule, ModuleRecordID, AttachmentUrl) values";
        Iterator it = arrayList.iterator();
        long size = (long) arrayList.size();
        int index = 0;
        while (it.hasNext()) {
            PushMessage message = (PushMessage) it.next();
            index++;

            // Timestamp.toString yields the yyyy-mm-dd hh:mm:ss.fffffffff form, which
            // getPushMessages parses back with Timestamp.valueOf.
            String timeStampStr = message.timestamp.toString();
            String contentStr = message.detail;

            // The builder starts from the whole statement built so far, so each pass appends one
            // parenthesized tuple and the string grows into a single VALUES list.
            StringBuilder strBuilder = new StringBuilder(updateQuery).append("('");
            // SchoolCode, FromModule and ModuleRecordID have single quotes doubled here, while
            // Title, Content and AttachmentUrl go through FileUtils.toDbValue instead.
            strBuilder.append(String.valueOf(message.schoolCode).replace("'", "''"));//SchoolCode
            strBuilder.append("',");
            strBuilder.append(message.accountId);//AppAccountID
            strBuilder.append(",");
            strBuilder.append(message.teacherId);//AppTeacherID
            strBuilder.append(",");
            strBuilder.append(message.referenceId);//IntranetReferenceID
            strBuilder.append(",'");
            strBuilder.append(FileUtils.toDbValue(message.label));//Title
            strBuilder.append("','");
            strBuilder.append(FileUtils.toDbValue(contentStr));//Content
            strBuilder.append("','");
            strBuilder.append(timeStampStr);//TimeStamp
            strBuilder.append("',");
            strBuilder.append(message.isRead);//isRead
            strBuilder.append(",");
            strBuilder.append(0);//isReadStatusSent
            strBuilder.append(",");
            strBuilder.append("'");
            strBuilder.append(String.valueOf(message.fromModule).replace("'", "''"));//FromModule
            strBuilder.append("'");
            strBuilder.append(",");
            strBuilder.append("'");
            strBuilder.append(String.valueOf(message.moduleRecordId).replace("'", "''"));//ModuleRecordID
            strBuilder.append("'");
            strBuilder.append(",");
            strBuilder.append("'");
            strBuilder.append(FileUtils.toDbValue(message.attachmentUrl));//AttachmentUrl
            strBuilder.append("'");
            strBuilder.append(")");
            updateQuery = strBuilder.toString();
            // Only tuples before the last get a trailing comma, so three messages read
            // (...),(...),(...).
            if (((long) index) < size) {
                updateQuery = updateQuery + ",";
            }
        }
        if (size > 0) {
            this.database.execSQL(updateQuery);
        }
        closeConnection();
    }

    /**
     * Sets isReadStatusSent to 1 on each row whose MessageID equals one of the messages' rank
     * values. The list must not be empty: with size 0 the final get(size - 1) asks for index -1
     * and throws IndexOutOfBoundsException.
     */
    public void markMessagesAsSent(ArrayList<PushMessage> messages) {
        openDatabase(this.encryptionKey);
        int size = messages.size();
        // Builds the id list "(id1,id2,...)"
        String updateQuery = "(";
        // All ranks but the last are appended with a comma and the last closes the list, e.g.
        // ranks 4, 7 and 9 give (4,7,9).
        for (int index = 0; index < size - 1; index++) {
            updateQuery = updateQuery + ((PushMessage) messages.get(index)).rank + ",";
        }
        updateQuery = updateQuery + ((PushMessage) messages.get(size - 1)).rank + ")";
        updateQuery = "UPDATE push_message SET isReadStatusSent = 1 WHERE MessageID IN " + updateQuery;
        if (MyApplication.isDebugBuild()) {
        }
        this.database.execSQL(updateQuery);
        closeConnection();
    }

    /**
     * Inserts one message with bound arguments and returns its MessageID, found by looking the row
     * up again by TimeStamp and AppTeacherID.
     */
    public int insertPushMessage(PushMessage msg) {
        openDatabase(this.encryptionKey);
        String contentStr1 = msg.detail;
        // Twelve arguments in column order; isReadStatusSent starts at 0, Title and Content are
        // bound as given, and only AttachmentUrl passes through FileUtils.toDbValue.
        this.database.execSQL("INSERT INTO push_message(SchoolCode, AppAccountID, AppTeacherID, IntranetReferenceID, Title, Content, TimeStamp, isRead, isReadStatusSent, FromModule,ModuleRecordID, AttachmentUrl) values(?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{msg.schoolCode, msg.accountId, msg.teacherId, msg.referenceId, msg.label, contentStr1, msg.timestamp.toString(), msg.isRead, Integer.valueOf(0), msg.fromModule, msg.moduleRecordId, FileUtils.toDbValue(msg.attachmentUrl)});
        int queryResult = 0;
        String timeStamp = msg.timestamp.toString();
        int id = msg.teacherId;
        Cursor c = this.database.rawQuery("SELECT * FROM push_message TP WHERE TimeStamp = '" + FileUtils.toDbValue(timeStamp) + "' AND AppTeacherID = " + id, null);
        // The loop keeps the MessageID of the last row the cursor returns, so when several rows of
        // this teacher share the timestamp the last one wins; with no match the result stays 0.
        if (c.moveToFirst()) {
            do {
                queryResult = c.getInt(c.getColumnIndex("MessageID"));
            } while (c.moveToNext());
        }
        c.close();
        Integer localId = Integer.valueOf(queryResult);
        closeConnection();
        return localId;
    }

    /**
     * Returns all of teacher uId's messages sorted by the TimeStamp text in descending order, or
     * an empty list when none exist.
     */
    public ArrayList<PushMessage> getPushMessages(int uId) {
        openDatabase(this.encryptionKey);
        ArrayList<PushMessage> messages = new ArrayList<>();
        String selectQuery = "SELECT * FROM push_message WHERE AppTeacherID = " + uId + " order by TimeStamp DESC ";
        net.sqlcipher.Cursor c = this.database.rawQuery(selectQuery, null);
        if (c.moveToFirst()) {
            do {
                int messageId = c.getInt(c.getColumnIndex("MessageID"));
                String schoolCode = c.getString(c.getColumnIndex("SchoolCode"));
                int accountId = c.getInt(c.getColumnIndex("AppAccountID"));
                // Title and Content pass through FileUtils.fromDbValue; the other text columns are
                // returned as stored.
                String title = FileUtils.fromDbValue(c.getString(c.getColumnIndex("Title")));
                String content = FileUtils.fromDbValue(c.getString(c.getColumnIndex("Content")));
                // Timestamp.valueOf needs the JDBC escape form yyyy-[m]m-[d]d hh:mm:ss[.f...];
                // stored text in any other form throws IllegalArgumentException.
                Timestamp timeStamp = Timestamp.valueOf(c.getString(c.getColumnIndex("TimeStamp")));
                int isRead = c.getInt(c.getColumnIndex("isRead"));
                int isReadStatusSent = c.getInt(c.getColumnIndex("isReadStatusSent"));
                int referenceId = c.getInt(c.getColumnIndex("IntranetReferenceID"));
                String fromModule = c.getString(c.getColumnIndex("FromModule"));
                String moduleRecordId = c.getString(c.getColumnIndex("ModuleRecordID"));
                String attachmentUrl = c.getString(c.getColumnIndex("AttachmentUrl"));
                // The teacher id comes from uId rather than from the row, which agrees because the
                // query filters on it.
                messages.add(new PushMessage(messageId, accountId, uId, schoolCode, referenceId, title, content, timeStamp, isRead, isReadStatusSent, fromModule, moduleRecordId, attachmentUrl));
            } while (c.moveToNext());
        }

        c.close();
        closeConnection();
        return messages;
    }

    /**
     * Same column mapping as getPushMessages, limited to rows with isRead = 0.
     */
    public ArrayList<PushMessage> getUnreadPushMessages(int uId) {
        openDatabase(this.encryptionKey);
        ArrayList<PushMessage> messages = new ArrayList<>();
        net.sqlcipher.Cursor c = this.database.rawQuery("SELECT * FROM push_message WHERE isRead = 0 AND AppTeacherID = " + uId + " ORDER BY TimeStamp DESC", null);
        if (c.moveToFirst()) {
            do {
                int messageId = c.getInt(c.getColumnIndex("MessageID"));
                String schoolCode = c.getString(c.getColumnIndex("SchoolCode"));
                int accountId = c.getInt(c.getColumnIndex("AppAccountID"));
                int referenceId = c.getInt(c.getColumnIndex("IntranetReferenceID"));
                String title = FileUtils.fromDbValue(c.getString(c.getColumnIndex("Title")));
                String content = FileUtils.fromDbValue(c.getString(c.getColumnIndex("Content")));
                Timestamp timeStamp = Timestamp.valueOf(c.getString(c.getColumnIndex("TimeStamp")));
                int isRead = c.getInt(c.getColumnIndex("isRead"));
                int isReadStatusSent = c.getInt(c.getColumnIndex("isReadStatusSent"));
                String fromModule = c.getString(c.getColumnIndex("FromModule"));
                String moduleRecordId = c.getString(c.getColumnIndex("ModuleRecordID"));
                String attachmentUrl = c.getString(c.getColumnIndex("AttachmentUrl"));
                messages.add(new PushMessage(messageId, accountId, uId, schoolCode, referenceId, title, content, timeStamp, isRead, isReadStatusSent, fromModule, moduleRecordId, attachmentUrl));
            } while (c.moveToNext());
        }
        c.close();
        closeConnection();
        if (messages.equals(null)) {
            messages.add(new PushMessage(0, 0, 0, null, 0, null, null, null, PushMessage.defaultIsRead, PushMessage.defaultIsReadStatusSent, "", "", ""));
        }
        return messages;
    }

    /**
     * Writes dayOfWeek into isRegistered for rows with this AppAccountID and SchoolCode refrence,
     * doubling single quotes in refrence so it stays one literal.
     */
    public void updateRegistrationStatus(int accountId, String refrence, int dayOfWeek) {
        openDatabase(this.encryptionKey);
        this.database.execSQL("UPDATE device_register_status SET isRegistered = " + dayOfWeek + " WHERE AppAccountID = " + accountId + " AND SchoolCode = '" + refrence.replace("'", "''") + "'");
        closeConnection();
    }
}
