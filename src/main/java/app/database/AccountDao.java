/*
 * Stores and reads account rows in account_info and school rows in school_info, and inserts
 * daily_attendance rows, all in an SQLCipher database. Every data method brackets its work with
 * openDatabase and closeDatabase on the shared, reference-counted DatabaseManager connection.
 * Because of that counting, insertAccount can call getAccountsExcept and deleteAccounts, each with
 * its own open and close, without closing the connection it is still using. The constructor must
 * run before any other method, because it loads the native libraries and registers a helper with
 * DatabaseManager. When writing, a LeaveRecord's status field supplies AppAccountID and its
 * reference, title, startDate, endDate and days fields fill the other columns.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;

import app.model.LeaveRecord;
import app.model.ParentContact;
import app.model.School;
import app.util.FileUtils;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class AccountDao {
    public DatabaseHelper helper;
    public SQLiteDatabase db;
    /**
     * Static key handed to every openDatabase call in this class; the static initializer sets it
     * once, when the class loads.
     */
    public static String dbKey;

    static {
        MyApplication.getAesKeyTableName();
        dbKey = "AESKEY";
    }

    /**
     * SQLCipher's native libraries must be loaded before any database is opened.
     * initializeInstance2 keeps only the first helper it is ever given, so helpers built by later
     * DAO instances are not used by the manager.
     */
    public AccountDao(Context context) {
        SQLiteDatabase.loadLibs(context);
        helper = new DatabaseHelper(context);
        DatabaseManager.initializeInstance2(helper);
    }

    /**
     * Each call must be matched by one closeDatabase, since the manager opens the file only on the
     * first outstanding open and closes it only when the count returns to zero.
     */
    public void openDatabase(String dbKey) {
        db = DatabaseManager.getInstance().openDatabase(dbKey);
    }

    public void closeDatabase() {
        DatabaseManager.getInstance().closeDatabase();
    }

    /**
     * Inserts one account and returns its new row id, narrowed to int. With removeCurrent set,
     * every other account and its teacher_info rows are removed. For example, inserting id 7 when
     * ids 3 and 5 exist leaves only row 7.
     */
    public int insertAccount(LeaveRecord account, boolean removeCurrent) {
        openDatabase(dbKey);
        ContentValues values = new ContentValues();
        values.put("UserLogin", FileUtils.toDbValue(account.reference));
        values.put("EncryptedPassword", FileUtils.toDbValue(account.title));
        values.put("AccountType", FileUtils.toDbValue(account.startDate));
        values.put("SchoolCode", FileUtils.toDbValue(account.endDate));
        values.put("AccountStatus", account.days);

        int returnInsert = (int) db.insertOrThrow("account_info", null, values);
        if (returnInsert != -1 && removeCurrent){
            // getAccountsExcept and deleteAccounts each open and close again, but the open count
            // is already at least one here, so the connection stays open for the closeDatabase
            // below.
            deleteAccounts(getAccountsExcept(returnInsert));
        }
        closeDatabase();
        return returnInsert;
    }

    /**
     * Rewrites all five data columns of the row whose AppAccountID equals account.status. Zero
     * rows change if no such id exists.
     */
    public void updateAccount(LeaveRecord account) {
        openDatabase(dbKey);
        ContentValues values = new ContentValues();
        values.put("UserLogin", FileUtils.toDbValue(account.reference));
        values.put("EncryptedPassword", FileUtils.toDbValue(account.title));
        values.put("AccountType", FileUtils.toDbValue(account.startDate));
        values.put("SchoolCode", FileUtils.toDbValue(account.endDate));
        values.put("AccountStatus", account.days);
        int i = db.update("account_info", values, "AppAccountID = ?", new String[]{"" + account.status});
        String ss = "" + i;
        closeDatabase();
    }

    /**
     * Changes only AccountStatus. A status of 5 hides the row from getAccounts(false).
     */
    public void updateAccountStatus(LeaveRecord account, int status) {
        openDatabase(dbKey);
        ContentValues values = new ContentValues();
        values.put("AccountStatus", status);
        int i = db.update("account_info", values, "AppAccountID = ?", new String[]{"" + account.status});
        String ss = "AppAccountID = " + account.status;
        MyApplication.isDebugBuild();
        closeDatabase();
    }

    public void updatePassword(int id, String password) {
        openDatabase(dbKey);
        // Single quotes are doubled so they stay inside the SQL literal; for example, a'b is
        // written as 'a''b'.
        String updateSQL = "update account_info set EncryptedPassword='" + password.replace("'", "''") + "' where AppAccountID=" + id + "";
        db.execSQL(updateSQL);
        closeDatabase();
    }

    /**
     * Deletes the listed accounts from both account_info and teacher_info, matching on each
     * record's status field as AppAccountID.
     */
    public void deleteAccounts(ArrayList<LeaveRecord> accounts) {
        openDatabase(dbKey);
        String appAccountIDsStr = "";
        for (int i = 0; i < accounts.size(); i++) {
            LeaveRecord account = accounts.get(i);
            appAccountIDsStr += account.status;
            // The separator is added only between items, so statuses 3 and 5 give "3, 5" and
            // produce IN (3, 5).
            if (i != accounts.size() - 1)
                appAccountIDsStr += ", ";
        }
        String deleteAccountSQL = "DELETE FROM account_info WHERE AppAccountID in (" + appAccountIDsStr + ")";
        String deleteTeacherSQL = "DELETE FROM teacher_info WHERE AppAccountID in (" + appAccountIDsStr + ")";
        db.execSQL(deleteAccountSQL);
        db.execSQL(deleteTeacherSQL);
        closeDatabase();
    }

    /**
     * Returns null when no row has this id. If several rows match, each pass overwrites account,
     * so the last row read wins.
     */
    public LeaveRecord getAccount(int accountId) {
        openDatabase(dbKey);
        LeaveRecord account = null;
        String selectQuery = "SELECT * FROM account_info WHERE AppAccountID = " + accountId;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                int accountID = cursor.getInt(cursor.getColumnIndex("AppAccountID"));
                String userLogin = cursor.getString(cursor.getColumnIndex("UserLogin"));
                String accountPass = cursor.getString(cursor.getColumnIndex("EncryptedPassword"));
                String accountSchoolCode = cursor.getString(cursor.getColumnIndex("SchoolCode"));
                String accountTitle = cursor.getString(cursor.getColumnIndex("AccountType"));
                int status = cursor.getInt(cursor.getColumnIndex("AccountStatus"));
                account = new LeaveRecord(accountID, userLogin, accountPass, accountTitle, accountSchoolCode, status);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        return account;
    }


    /**
     * getAll true returns every account; false drops rows whose AccountStatus is 5. The argument
     * is a Boolean and is unboxed, so passing null throws a NullPointerException.
     */
    public ArrayList<LeaveRecord> getAccounts(Boolean getAll) {
        openDatabase(dbKey);
        ArrayList<LeaveRecord> accounts = new ArrayList<>();
        // The always-true "where 1" lets the optional "and" clause be appended without a separate
        // branch. Results come back in ascending id order.
        String selectQuery = "select * from account_info where 1 " + (getAll ? "" : " and AccountStatus != '5'") + " order by AppAccountID ASC";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                int accountID = cursor.getInt(cursor.getColumnIndex("AppAccountID"));
                String userLogin = cursor.getString(cursor.getColumnIndex("UserLogin"));
                String accountPass = cursor.getString(cursor.getColumnIndex("EncryptedPassword"));
                String accountSchoolCode = cursor.getString(cursor.getColumnIndex("SchoolCode"));
                String accountTitle = cursor.getString(cursor.getColumnIndex("AccountType"));
                int status = cursor.getInt(cursor.getColumnIndex("AccountStatus"));
                LeaveRecord account = new LeaveRecord(accountID, userLogin, accountPass, accountTitle, accountSchoolCode, status);
                accounts.add(account);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        return accounts;
    }

    /**
     * Looks up a school by exact code, doubling quotes as in updatePassword. It returns null when
     * nothing matches, and the last row wins if several do. A null code throws at replace.
     */
    public School getSchoolByCode(String accountSchoolCode) {
        openDatabase(dbKey);
        accountSchoolCode = accountSchoolCode.replace("'", "''");
        School account = null;
        String selectQuery = "SELECT * FROM school_info WHERE SchoolCode = '" + accountSchoolCode + "'";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                String schoolCode = cursor.getString(cursor.getColumnIndex("SchoolCode"));
                String schoolChineseName = cursor.getString(cursor.getColumnIndex("SchoolChineseName"));
                String schoolEnglishName = cursor.getString(cursor.getColumnIndex("SchoolEnglishName"));
                String schoolType = cursor.getString(cursor.getColumnIndex("SchoolType"));
                String region = cursor.getString(cursor.getColumnIndex("Region"));
                String intranetURL = cursor.getString(cursor.getColumnIndex("IntranetURL"));
                // The School constructor receives the English name before the Chinese name, which
                // is not the column read order above.
                account = new School(schoolCode, schoolEnglishName, schoolChineseName, schoolType, region, intranetURL);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        return account;
    }

    /**
     * Same lookup pattern as getSchoolByCode, matching on the exact Chinese name.
     */
    public School getSchoolByChineseName(String accountSchoolChineseName) {
        openDatabase(dbKey);
        accountSchoolChineseName = accountSchoolChineseName.replace("'", "''");
        School account = null;
        String selectQuery = "SELECT * FROM school_info WHERE SchoolChineseName = '" + accountSchoolChineseName + "'";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                String schoolCode = cursor.getString(cursor.getColumnIndex("SchoolCode"));
                String schoolChineseName = cursor.getString(cursor.getColumnIndex("SchoolChineseName"));
                String schoolEnglishName = cursor.getString(cursor.getColumnIndex("SchoolEnglishName"));
                String schoolType = cursor.getString(cursor.getColumnIndex("SchoolType"));
                String region = cursor.getString(cursor.getColumnIndex("Region"));
                String intranetURL = cursor.getString(cursor.getColumnIndex("IntranetURL"));
                account = new School(schoolCode, schoolEnglishName, schoolChineseName, schoolType, region, intranetURL);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        return account;
    }

    /**
     * Same lookup pattern as getSchoolByCode, matching on the exact English name.
     */
    public School getSchoolByEnglishName(String accountSchoolEnglishName) {
        openDatabase(dbKey);
        accountSchoolEnglishName = accountSchoolEnglishName.replace("'", "''");
        School account = null;
        String selectQuery = "SELECT * FROM school_info WHERE SchoolEnglishName = '" + accountSchoolEnglishName + "'";
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                String schoolCode = cursor.getString(cursor.getColumnIndex("SchoolCode"));
                String schoolChineseName = cursor.getString(cursor.getColumnIndex("SchoolChineseName"));
                String schoolEnglishName = cursor.getString(cursor.getColumnIndex("SchoolEnglishName"));
                String schoolType = cursor.getString(cursor.getColumnIndex("SchoolType"));
                String region = cursor.getString(cursor.getColumnIndex("Region"));
                String intranetURL = cursor.getString(cursor.getColumnIndex("IntranetURL"));
                account = new School(schoolCode, schoolEnglishName, schoolChineseName, schoolType, region, intranetURL);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        return account;
    }

    /**
     * Returns every account except the given id, in no stated order. insertAccount uses this list
     * to delete the older accounts.
     */
    public ArrayList<LeaveRecord> getAccountsExcept(int appAccountID) {
        openDatabase(dbKey);
        ArrayList<LeaveRecord> accounts = new ArrayList<>();
        String selectQuery = "select * from account_info where AppAccountID != " + appAccountID;
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                int accountID = cursor.getInt(cursor.getColumnIndex("AppAccountID"));
                String userLogin = cursor.getString(cursor.getColumnIndex("UserLogin"));
                String accountPass = cursor.getString(cursor.getColumnIndex("EncryptedPassword"));
                String accountSchoolCode = cursor.getString(cursor.getColumnIndex("SchoolCode"));
                String accountTitle = cursor.getString(cursor.getColumnIndex("AccountType"));
                int accountStatus = cursor.getInt(cursor.getColumnIndex("AccountStatus"));
                LeaveRecord account = new LeaveRecord(accountID, userLogin, accountPass, accountTitle, accountSchoolCode, accountStatus);
                accounts.add(account);
            } while (cursor.moveToNext());
        }
        cursor.close();
        closeDatabase();
        return accounts;
    }

    /**
     * The bound values go in positional order: name fills RecordDate, relation ArrivalTime, email
     * LeaveTime, mobile ArriveStatus, address LeaveStatus, and priority AppTeacherID.
     */
    public void insertDailyAttendance(ParentContact contact) {
        openDatabase(dbKey);
        String sql = "Insert into daily_attendance(RecordDate, ArrivalTime, LeaveTime, ArriveStatus, LeaveStatus, AppTeacherID) values(?,?,?,?,?,?)";
        db.execSQL(sql, new Object[]{
                FileUtils.toDbValue(contact.name),
                FileUtils.toDbValue(contact.relation),
                FileUtils.toDbValue(contact.email),
                FileUtils.toDbValue(contact.mobile),
                FileUtils.toDbValue(contact.address),
                contact.priority});
        closeDatabase();
    }
}
