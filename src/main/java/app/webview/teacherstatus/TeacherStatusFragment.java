package app.webview.teacherstatus;

import app.webview.FlagWebFragment;

import com.ralravik.eClassTeacherTW.R;

/**
 * The teacher status drawer screen: the "teacherStatusUrl" flag URL.
 */
public class TeacherStatusFragment extends FlagWebFragment {
    public TeacherStatusFragment() {
        // Flag name chosen here, after StudentStatusFragment's "teacherStatusURL" log line (README, stand-in)
        super("teacherStatusUrl", R.string.teacher_status, 13);
    }
}
