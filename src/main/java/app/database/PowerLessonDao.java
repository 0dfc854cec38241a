/*
 * Replaces a teacher's stored PowerLesson classrooms and subjects in the encrypted database. Each
 * save method opens the database through DatabaseManager, deletes all rows for the given
 * AppTeacherID, inserts one row per list entry with bound arguments, then closes the database. The
 * constructor loads the SQLCipher libraries and registers a DatabaseHelper with DatabaseManager,
 * so it must run before either save.
 */
package app.database;

import android.content.Context;

import app.model.Subject;
import app.model.CourseCredit;

import com.ralravik.eclassteacher.includes.MyApplication;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class PowerLessonDao
{
    public DatabaseHelper dbHelper;
    public SQLiteDatabase database;
    public String encryptionKey;

    public PowerLessonDao(Context paramContext)
    {
        MyApplication.getAesKeyTableName();
        this.encryptionKey = "AESKEY";
        SQLiteDatabase.loadLibs(paramContext);
        this.dbHelper = new DatabaseHelper(paramContext);
        DatabaseManager.initializeInstance2(this.dbHelper);
    }

    /**
     * paramInt is the AppTeacherID; deleting first makes the table hold exactly the passed list
     * for that teacher, and an empty list just clears it. No transaction wraps the steps, so a
     * failure partway keeps the delete and any inserts already done.
     */
    public void saveClassrooms(ArrayList<Subject> paramArrayOfSubject, int paramInt)
    {
        String str = this.encryptionKey;
        this.database = DatabaseManager.getInstance().openDatabase(str);
        this.database.execSQL("DELETE FROM powerlesson_classroom WHERE AppTeacherID = " + paramInt);

        for (int i = 0; i < paramArrayOfSubject.size(); i++)
        {
            Subject subject = (Subject) paramArrayOfSubject.get(i);
            // Array slots follow the placeholder order: code to classroomTitle, count to courseID,
            // title to language, owner to memberType, year to subjectID, term to userCourseID and
            // paramInt to AppTeacherID.
            Object[] arrayOfObject = new Object[7];
            arrayOfObject[0] = subject.code;
            arrayOfObject[1] = Integer.valueOf(subject.count);
            arrayOfObject[2] = subject.title;
            arrayOfObject[3] = subject.owner;
            arrayOfObject[4] = Integer.valueOf(subject.year);
            arrayOfObject[5] = Integer.valueOf(subject.term);
            arrayOfObject[6] = Integer.valueOf(paramInt);
            this.database.execSQL("INSERT INTO powerlesson_classroom(classroomTitle,courseID,language,memberType,subjectID,userCourseID,AppTeacherID) values(?,?,?,?,?,?,?)", arrayOfObject);
        }
        DatabaseManager.getInstance().closeDatabase();
    }

    public void saveSubjects(ArrayList<CourseCredit> paramArrayOfCourseCredit, int paramInt)
    {
        String str = this.encryptionKey;
        this.database = DatabaseManager.getInstance().openDatabase(str);
        // The same delete-then-insert order as saveClassrooms, applied to powerlesson_subject.
        this.database.execSQL("DELETE FROM powerlesson_subject WHERE AppTeacherID = " + paramInt);

        for (int i = 0; i < paramArrayOfCourseCredit.size(); i++)
        {
            CourseCredit courseCredit = (CourseCredit) paramArrayOfCourseCredit.get(i);
            // Slots match the placeholders: credit to subjectID, code to subjectNameCh, name to
            // subjectNameEn and paramInt to AppTeacherID.
            Object[] arrayOfObject = new Object[4];
            arrayOfObject[0] = Integer.valueOf(courseCredit.credit);
            arrayOfObject[1] = courseCredit.code;
            arrayOfObject[2] = courseCredit.name;
            arrayOfObject[3] = Integer.valueOf(paramInt);
            this.database.execSQL("INSERT INTO powerlesson_subject(subjectID,subjectNameCh,subjectNameEn,AppTeacherID) values(?,?,?,?)", arrayOfObject);
        }
        DatabaseManager.getInstance().closeDatabase();
    }
}
