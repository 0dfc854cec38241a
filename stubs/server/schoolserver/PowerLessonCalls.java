package schoolserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The flipped channel (PowerLesson), from the data file powerlesson.json: the school's subjects,
 * each teacher's classrooms by UserLogin (PowerLesson ones or not), and the lesson plans made
 * (kept in memory). Plain calls, to eclassappapi (subjects) and webserviceapi (classrooms, lesson
 * plans); a SessionID the server does not know is answered ReturnResult Y with ErrorCode "5".
 */
public class PowerLessonCalls {

    static void register(SchoolServer s) {
        s.calls.put("GetSubjectListForApp", PowerLessonCalls::subjects);
        s.calls.put("AppGetClassroom", PowerLessonCalls::classrooms);
        s.calls.put("AppCreateLessonPlanWithVideoKey", PowerLessonCalls::createLessonPlan);
    }

    static JSONObject subjects(Req r) throws JSONException {
        if (r.teacher() == null) {
            return expired();
        }
        return Req.ok(new JSONObject().put("SubjectList", data(r).getJSONArray("Subjects")));
    }

    /** The teacher's classrooms; with PowerLessonOnly "1" only the PowerLesson ones. */
    static JSONObject classrooms(Req r) throws JSONException {
        JSONObject teacher = r.teacher();
        if (teacher == null) {
            return expired();
        }
        if (teacher.getInt("UserID") != r.request.optInt("userID")) {
            return Req.error(401);
        }
        JSONArray list = new JSONArray();
        JSONArray mine = classrooms(r, teacher);
        for (int i = 0; i < mine.length(); i++) {
            JSONObject room = new JSONObject(mine.getJSONObject(i).toString());
            if ((Boolean) room.remove("PowerLesson") || !"1".equals(r.request.optString("PowerLessonOnly"))) {
                list.put(room);
            }
        }
        return Req.ok(new JSONObject().put("Classrooms", new JSONObject().put("Classroom", list)));
    }

    /**
     * A lesson plan for one of the teacher's classrooms (CourseID) with the video VideoKey; the
     * titles come Base64-encoded. Kept with its LessonPlanID, which the reply gives.
     */
    static JSONObject createLessonPlan(Req r) throws JSONException {
        JSONObject teacher = r.teacher();
        if (teacher == null) {
            return expired();
        }
        JSONArray rooms = classrooms(r, teacher);
        boolean own = false;
        for (int i = 0; i < rooms.length(); i++) {
            own |= rooms.getJSONObject(i).getInt("CourseID") == r.request.optInt("CourseID");
        }
        if (!own || teacher.getInt("UserID") != r.request.optInt("TeacherUserID") || r.request.optString("VideoKey").isEmpty()) {
            return Req.error(401);
        }
        JSONArray plans = data(r).getJSONArray("LessonPlans");
        JSONObject plan = new JSONObject().put("LessonPlanID", plans.length() + 1).put("CourseID", r.request.getInt("CourseID"))
                .put("VideoKey", r.request.getString("VideoKey"))
                .put("LessonPlanTitle", text(r.request.getString("LessonPlanTitle")))
                .put("VideoTitle", text(r.request.getString("VideoTitle")));
        plans.put(plan);
        return Req.ok(new JSONObject().put("LessonPlanID", plan.getInt("LessonPlanID")));
    }

    static JSONObject expired() throws JSONException {
        return Req.ok(new JSONObject().put("Error", new JSONObject().put("ErrorCode", "5")));
    }

    static JSONArray classrooms(Req r, JSONObject teacher) throws JSONException {
        JSONArray mine = data(r).getJSONObject("Classrooms").optJSONArray(teacher.getString("UserLogin"));
        return mine != null ? mine : new JSONArray();
    }

    static JSONObject data(Req r) throws JSONException {
        return r.server.data.getJSONObject("powerlesson");
    }

    static String text(String base64) {
        return new String(Base64.getMimeDecoder().decode(base64), UTF_8);
    }
}
