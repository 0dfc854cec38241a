package schoolserver;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The school calendar, from the data file calendar.json: events dated Day of the month Month
 * months from this one (the day past a short month's end is its last), those with Teachers only
 * for them; and the cycle days, Cycle.Days in turn over the school days (Monday to Friday but
 * public and school holidays, PH and SH) from the 1st of the month Cycle.FromMonth.
 */
public class CalendarCalls {

    static void register(SchoolServer s) {
        s.calls.put("GetSchoolEventForApp", CalendarCalls::events);
    }

    /** The events and cycle days of StartDate..EndDate ("yyyy-MM-dd") for TargetUserID. */
    static JSONObject events(Req r) throws JSONException {
        JSONObject teacher = r.teacher();
        LocalDate from = LeaveCalls.parse(r.request.optString("StartDate"));
        LocalDate to = LeaveCalls.parse(r.request.optString("EndDate"));
        if (teacher == null || teacher.getInt("UserID") != r.request.optInt("TargetUserID") || from == null || to == null) {
            return Req.error(401);
        }
        JSONObject calendar = r.server.data.getJSONObject("calendar");
        JSONArray all = calendar.getJSONArray("Events");
        JSONArray events = new JSONArray();
        Set<LocalDate> holidays = new HashSet<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            LocalDate day = date(e.getInt("Month"), e.getInt("Day"));
            if (e.getString("EventType").equals("PH") || e.getString("EventType").equals("SH")) {
                holidays.add(day);
            }
            JSONArray only = e.optJSONArray("Teachers");
            boolean forTeacher = only == null;
            for (int j = 0; only != null && j < only.length(); j++) {
                forTeacher |= only.getString(j).equals(teacher.getString("UserLogin"));
            }
            if (forTeacher && !day.isBefore(from) && !day.isAfter(to)) {
                JSONObject event = new JSONObject(e.toString()).put("Date", day + " 00:00:00");
                event.remove("Month");
                event.remove("Day");
                event.remove("Teachers");
                events.put(event);
            }
        }
        JSONArray names = calendar.getJSONObject("Cycle").getJSONArray("Days");
        JSONArray cycleDays = new JSONArray();
        int n = 0;
        for (LocalDate day = date(calendar.getJSONObject("Cycle").getInt("FromMonth"), 1); !day.isAfter(to); day = day.plusDays(1)) {
            if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY || holidays.contains(day)) {
                continue;
            }
            if (!day.isBefore(from)) {
                cycleDays.put(new JSONObject().put("Date", day.toString()).put("CycleDay", names.getString(n % names.length())));
            }
            n++;
        }
        return Req.ok(new JSONObject().put("Event", events).put("CycleDay", cycleDays));
    }

    static LocalDate date(int month, int day) {
        LocalDate first = LocalDate.now().withDayOfMonth(1).plusMonths(month);
        return first.withDayOfMonth(Math.min(day, first.lengthOfMonth()));
    }
}
