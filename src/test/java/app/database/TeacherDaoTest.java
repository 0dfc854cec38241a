/*
 * Checks that TeacherDao stores every StudentProfile field of a teacher and reads them back. It
 * also checks that saving the same teacher a second time updates the existing row instead of
 * inserting a new one. In that case the sequence table supplies the id the second save does not
 * return.
 */
package app.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.model.StudentProfile;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TeacherDaoTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private TeacherDao teachers;

    @Before
    public void open() {
        DatabaseManager.instance = null;
        teachers = new TeacherDao(app);
    }

    /** As LoginTask builds it from the login reply. */
    private static StudentProfile teacher(String chineseName) {
        return new StudentProfile(chineseName, "Chan Tai Man", 7, 3, "SC01", "12", "P3", "3A",
                "chan@sc01.hk", "Class Teacher", "班主任", "https://sc01.example/photo.jpg");
    }

    /**
     * Lists the twelve stored fields in a fixed order, so one equality check covers them all.
     * studentId is left out because the database assigns it.
     */
    private static List<Object> fields(StudentProfile p) {
        return Arrays.asList(p.name, p.code, p.grade, p.sequence, p.room, p.className, p.endTime,
                p.startTime, p.date, p.teacherName, p.subject, p.remark);
    }

    @Test
    public void teacherRowReadsBackEveryField() {
        StudentProfile saved = teacher("陳大文");
        int id = teachers.saveTeacher(saved);
        StudentProfile read = teachers.getTeacherById(id);
        assertEquals(id, read.studentId);
        assertEquals(fields(saved), fields(read));
    }

    @Test
    public void repeatLoginUpdatesTheRowAndTheSequenceGivesItsId() {
        int id = teachers.saveTeacher(teacher("陳大文"));
        // The second save matches the first on UserID 7 and school SC01, so it updates that row
        // and returns -1 instead of an id.
        assertEquals(-1, teachers.saveTeacher(teacher("陳小文"))); // same UserID and school
        // Only one row was ever inserted, so SequenceDao's value for teacher_info equals that
        // row's id.
        assertEquals(id, new SequenceDao(app).getSequenceValue("teacher_info")); // LoginTask's fall-back
        // Looked up by account id 3, the row now carries the second name, so the update replaced
        // the stored values.
        assertEquals("陳小文", teachers.getTeacherByAccountId(3).name);
    }
}
