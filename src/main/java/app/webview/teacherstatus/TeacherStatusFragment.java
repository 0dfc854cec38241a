package app.webview.teacherstatus;

import app.webview.FlagWebFragment;

import com.ralravik.eClassTeacherTW.R;

/**
 * The teacher status drawer screen: the "teacherStatusUrl" flag URL.
 */
public class TeacherStatusFragment extends FlagWebFragment {
    public TeacherStatusFragment() {
        super("teacherStatusUrl", R.string.teacher_status, 13);
    }
}
