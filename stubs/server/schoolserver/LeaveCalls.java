package schoolserver;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Staff leave, from the data file leave.json: the reasons for leave (LeaveType 4) and for going out
 * for work (5), the school day's time slots, and each teacher's leave records by UserLogin: one a
 * slot of a day, SlotID 0 for the whole day, dated DayOffset days from today (data) or on Date
 * (applied for: kept in memory, not yet approved). Dates are read as "yyyy-M-d", padded or not.
 */
public class LeaveCalls {
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("y-M-d");

    static void register(SchoolServer s) {
        s.calls.put("GetStaffAttendanceLeaveRecords", LeaveCalls::records);
        s.calls.put("GetStaffAttendanceOneDayLeaveRecords", LeaveCalls::oneDay);
        s.calls.put("UpdateStaffAttendanceApplyLeaveRecords", LeaveCalls::apply);
    }

    /** Every day with leave, in date order: its records, the whole day's first, then by slot. */
    static JSONObject records(Req r) throws JSONException {
        JSONArray mine = mine(r);
        if (mine == null) {
            return Req.error(401);
        }
        TreeMap<LocalDate, List<JSONObject>> days = new TreeMap<>();
        for (int i = 0; i < mine.length(); i++) {
            days.computeIfAbsent(date(mine.getJSONObject(i)), d -> new ArrayList<>()).add(mine.getJSONObject(i));
        }
        JSONArray list = new JSONArray();
        for (LocalDate day : days.keySet()) {
            JSONArray records = new JSONArray();
            days.get(day).sort((a, b) -> a.optInt("SlotID") - b.optInt("SlotID"));
            for (JSONObject rec : days.get(day)) {
                JSONObject slot = slot(r, rec.getInt("SlotID"));
                records.put(new JSONObject().put("IsApproved", rec.getBoolean("IsApproved"))
                        .put("IsFullDay", slot == null).put("LeaveType", rec.getInt("LeaveType"))
                        .put("Reason", reason(r, rec.getInt("LeaveType"), rec.getInt("ReasonID")))
                        .put("Remark", rec.getString("Remark"))
                        .put("SlotName", slot == null ? "" : slot.getString("SlotName"))
                        .put("SlotStart", slot == null ? "" : slot.getString("SlotStart"))
                        .put("SlotEnd", slot == null ? "" : slot.getString("SlotEnd")));
            }
            list.put(new JSONObject().put("RecordDate", day.toString()).put("Records", records));
        }
        return new JSONObject().put("ReturnResult", "Y").put("Result", list);
    }

    /**
     * One day for the form: the reason lists, every slot with its leave ("" when on duty) and the
     * whole day's leave; IsFullDay unless the day has leave by slots.
     */
    static JSONObject oneDay(Req r) throws JSONException {
        JSONArray mine = mine(r);
        LocalDate day = parse(r.request.optString("TargetDate"));
        if (mine == null || day == null) {
            return Req.error(401);
        }
        JSONArray fullDay = new JSONArray();
        JSONArray slots = new JSONArray();
        JSONArray all = leave(r).getJSONArray("TimeSlots");
        for (int i = 0; i < all.length(); i++) {
            JSONObject slot = new JSONObject(all.getJSONObject(i).toString()).put("LeaveType", "").put("ReasonID", "").put("Remark", "");
            slots.put(slot);
        }
        for (int i = 0; i < mine.length(); i++) {
            JSONObject rec = mine.getJSONObject(i);
            if (!date(rec).equals(day)) {
                continue;
            }
            String reasonId = rec.getInt("ReasonID") > 0 ? String.valueOf(rec.getInt("ReasonID")) : "";
            if (rec.getInt("SlotID") == 0) {
                fullDay.put(new JSONObject().put("LeaveType", rec.getInt("LeaveType")).put("ReasonID", reasonId).put("Remark", rec.getString("Remark")));
            }
            for (int j = 0; j < slots.length(); j++) {
                if (slots.getJSONObject(j).getInt("SlotID") == rec.getInt("SlotID")) {
                    slots.getJSONObject(j).put("LeaveType", String.valueOf(rec.getInt("LeaveType"))).put("ReasonID", reasonId)
                            .put("Remark", rec.getString("Remark"));
                }
            }
        }
        boolean bySlots = false;
        for (int j = 0; j < slots.length(); j++) {
            bySlots |= !slots.getJSONObject(j).getString("LeaveType").isEmpty();
        }
        return Req.ok(new JSONObject().put("IsFullDay", !bySlots).put("LeaveReasons", leave(r).getJSONArray("LeaveReasons"))
                .put("OutingReasons", leave(r).getJSONArray("OutingReasons")).put("TimeSlotRecords", slots)
                .put("FullDayRecords", fullDay));
    }

    /**
     * Whole days StartDate..EndDate (LeaveType absent: on duty, i.e. no leave), or the slots of
     * TargetDate, take the place of the leave those days had. result false, and nothing changed,
     * when the dates, a slot or a reason do not fit.
     */
    static JSONObject apply(Req r) throws JSONException {
        JSONArray mine = mine(r);
        JSONObject q = r.request;
        List<JSONObject> added = new ArrayList<>();
        LocalDate from;
        LocalDate to;
        if (q.getInt("IsFullDay") == 1) {
            from = parse(q.getString("StartDate"));
            to = parse(q.getString("EndDate"));
            int type = q.optInt("LeaveType");
            for (LocalDate d = from; type != 0 && to != null && d != null && !d.isAfter(to); d = d.plusDays(1)) {
                added.add(record(d, 0, type, q.optInt("ReasonID"), q.getString("Remark")));
            }
        } else {
            from = parse(q.getString("TargetDate"));
            to = from;
            for (int type : new int[] {4, 5}) {
                String kind = type == 4 ? "Leave" : "Outing";
                JSONArray ids = q.getJSONArray(kind + "SlotIDAry");
                for (int i = 0; i < ids.length(); i++) {
                    String id = String.valueOf(ids.get(i));
                    added.add(record(from, Integer.parseInt(id), type,
                            q.getJSONObject(kind + "SlotIDToReasonIDAry").optInt(id), q.getJSONObject(kind + "SlotIDToRemarkAry").optString(id)));
                }
            }
        }
        boolean fits = mine != null && from != null && to != null && !to.isBefore(from);
        for (JSONObject rec : added) {
            int type = rec.getInt("LeaveType");
            fits &= (type == 4 || type == 5) && (rec.getInt("SlotID") == 0 || slot(r, rec.getInt("SlotID")) != null)
                    && (rec.getInt("ReasonID") == 0 || reason(r, type, rec.getInt("ReasonID")) != null);
        }
        if (fits) {
            for (int i = mine.length() - 1; i >= 0; i--) {
                if (!date(mine.getJSONObject(i)).isBefore(from) && !date(mine.getJSONObject(i)).isAfter(to)) {
                    mine.remove(i);
                }
            }
            added.forEach(mine::put);
        }
        return Req.ok(new JSONObject().put("result", fits));
    }

    static JSONObject record(LocalDate day, int slotId, int type, int reasonId, String remark) throws JSONException {
        return new JSONObject().put("Date", day == null ? null : day.toString()).put("SlotID", slotId).put("LeaveType", type)
                .put("ReasonID", reasonId).put("Remark", remark).put("IsApproved", false);
    }

    /** The leave records of the session's teacher, if StaffID is that teacher's; else null. */
    static JSONArray mine(Req r) throws JSONException {
        JSONObject teacher = r.teacher();
        if (teacher == null || teacher.getInt("UserID") != r.request.optInt("StaffID")) {
            return null;
        }
        JSONObject records = leave(r).getJSONObject("Records");
        if (!records.has(teacher.getString("UserLogin"))) {
            records.put(teacher.getString("UserLogin"), new JSONArray());
        }
        return records.getJSONArray(teacher.getString("UserLogin"));
    }

    static JSONObject leave(Req r) throws JSONException {
        return r.server.data.getJSONObject("leave");
    }

    static LocalDate date(JSONObject rec) throws JSONException {
        return rec.has("Date") ? LocalDate.parse(rec.getString("Date")) : LocalDate.now().plusDays(rec.getInt("DayOffset"));
    }

    static LocalDate parse(String date) {
        try {
            return LocalDate.parse(date, DAY);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** The time slot with this id, or null. */
    static JSONObject slot(Req r, int slotId) throws JSONException {
        JSONArray slots = leave(r).getJSONArray("TimeSlots");
        for (int i = 0; i < slots.length(); i++) {
            if (slots.getJSONObject(i).getInt("SlotID") == slotId) {
                return slots.getJSONObject(i);
            }
        }
        return null;
    }

    /** The text of a reason of this leave type's list ("" for none), or null when the list has no such id. */
    static String reason(Req r, int type, int reasonId) throws JSONException {
        if (reasonId == 0) {
            return "";
        }
        JSONArray reasons = leave(r).getJSONArray(type == 4 ? "LeaveReasons" : "OutingReasons");
        for (int i = 0; i < reasons.length(); i++) {
            if (reasons.getJSONObject(i).getInt("ReasonID") == reasonId) {
                return reasons.getJSONObject(i).getString("Reason");
            }
        }
        return null;
    }
}
