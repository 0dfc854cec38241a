/*
 * Exercises AccountDao against a Robolectric database. One test reads back an account written at
 * login, together with its school, then updates it as a repeat login does. The other checks that a
 * new login's clean-up of older accounts also drops their teacher rows. Each test clears the
 * static DatabaseManager first, so no helper from an earlier test is reused.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.model.LeaveRecord;
import app.model.StudentProfile;
import app.model.School;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountDaoTest {
    private AccountDao accounts;

    @Before
    public void open() {
        // Clearing the static singleton makes AccountDao build a new manager for this test's
        // application context.
        DatabaseManager.instance = null;
        accounts = new AccountDao(RuntimeEnvironment.getApplication());
    }

    /** LoginTask, new login. */
    private int login(String user) {
        LeaveRecord account = new LeaveRecord(user, "pw", "T", "SC01");
        // days is set explicitly, so the read-back compares a value that was actually written.
        account.setDays(1);
        // The returned int is the new row's id. The assertions below find it again in the record's
        // status field.
        return accounts.insertAccount(account, false);
    }

    @Test
    public void storedAccountLeadsToItsSchool() {
        School school = new School("SC01", "Sunny School", "陽光學校", "P", "HK", "https://sc01.example/");
        // The school row goes in with raw SQL on the DAO's own handle. That handle is opened with
        // the key first and closed again before login uses the DAO.
        accounts.openDatabase(AccountDao.dbKey); // LoadingActivity.handleSchoolList
        accounts.db.execSQL("INSERT INTO school_info (SchoolCode, SchoolChineseName, SchoolEnglishName, SchoolType, Region, IntranetURL) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{school.schoolCode, school.chineseName, school.englishName, school.schoolType, school.region, school.intranetUrl});
        accounts.closeDatabase();
        int id = login("t1");

        // The first listed account is the one just stored. The check below shows the column
        // mapping: status holds the id, reference the user name, title the password.
        LeaveRecord latest = accounts.getAccounts(false).get(0); // LoadingActivity.proceedToLogin
        assertEquals(Arrays.asList(id, "t1", "pw", 1), Arrays.asList(latest.status, latest.reference, latest.title, latest.days));
        // endDate carries the school code given at login, so it serves as the key for
        // getSchoolByCode.
        School read = accounts.getSchoolByCode(latest.endDate);
        assertEquals(Arrays.asList(school.schoolCode, school.englishName, school.chineseName, school.intranetUrl), Arrays.asList(read.schoolCode, read.englishName, read.chineseName, read.intranetUrl));

        latest.title = "new"; // LoginTask, login again with a stored account
        accounts.updateAccount(latest);
        assertEquals("new", accounts.getAccount(id).title);
    }

    @Test
    public void newLoginRemovesTheOtherAccountsAndTheirTeachers() {
        TeacherDao teachers = new TeacherDao(RuntimeEnvironment.getApplication());
        int old = login("t1");
        teachers.saveTeacher(new StudentProfile("陳", "Chan", 7, old, "SC01", "", "", "", "", "", "", ""));
        int now = login("t2");

        ArrayList<LeaveRecord> others = accounts.getAccountsExcept(now); // LoginTask's clean-up
        assertEquals(old, others.get(0).status);
        // After its status becomes 5, the old account no longer appears in getAccounts(false),
        // which then counts only t2.
        accounts.updateAccountStatus(others.get(0), 5);
        assertEquals(1, accounts.getAccounts(false).size());
        // Deleting the other accounts also removes the teacher saved under the old account's id,
        // which the null lookup confirms.
        accounts.deleteAccounts(others);
        assertNull(teachers.getTeacherByAccountId(old));
        assertEquals(now, accounts.getAccounts(true).get(0).status);
        assertEquals(1, accounts.getAccounts(true).size());
    }
}
