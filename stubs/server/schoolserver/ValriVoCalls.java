package schoolserver;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Medical caring (valriVo), from the data file valrivo.json: each teacher's records by UserLogin,
 * dated DayOffset days from today, each with the address of its page on the school's server.
 */
public class ValriVoCalls {

    static void register(SchoolServer s) {
        s.calls.put("GetValriVoForTeacherApp", ValriVoCalls::records);
    }

    /** The records of the session's teacher, who must be IntranetUserID (else ErrorCode 5). */
    static JSONObject records(Req r) throws JSONException {
        JSONObject teacher = r.teacher();
        if (teacher == null || teacher.getInt("UserID") != r.request.optInt("IntranetUserID")) {
            return Req.error(5);
        }
        JSONArray mine = r.server.data.getJSONObject("valrivo").getJSONObject("Records").optJSONArray(teacher.getString("UserLogin"));
        JSONArray list = new JSONArray();
        for (int i = 0; mine != null && i < mine.length(); i++) {
            JSONObject rec = new JSONObject(mine.getJSONObject(i).toString());
            rec.put("RecordDate", LocalDate.now().plusDays((Integer) rec.remove("DayOffset")).toString());
            rec.put("url", r.server.schoolUrl() + "home/eClassApp/teacherApp/medicalCaring/record.php?RecordID=" + rec.getInt("RecordID"));
            list.put(rec);
        }
        return Req.ok(new JSONObject().put("ValriVo", list));
    }
}
