package schoolserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * eCircular, student notices (lanteRoS) and school news, from the data file notices.json: each
 * teacher's circulars and notices by UserLogin, and the school's announcements with the group they
 * are for. A circular's DayStart and DayEnd are days from today (its sign state depends on today);
 * the pages (SignURL, ContentURL) are kept relative to the school's address. The calls answer only
 * the teacher of the session, for TargetUserID that teacher's UserID.
 */
public class NoticeCalls {

    static void register(SchoolServer s) {
        s.calls.put("GeteCircularForApp", r -> list(r, "eCircular"));
        s.calls.put("GeteNoticeSForApp", r -> list(r, "lanteRoS"));
        s.calls.put("GetAnnouncementListForApp", NoticeCalls::announcements);
        s.calls.put("GetNoticeUrlForApp", NoticeCalls::noticeUrl);
    }

    /** The teacher's circulars (eCircular) or notices (lanteRoS), as the app reads them. */
    static JSONObject list(Req r, String module) throws JSONException {
        JSONArray mine = mine(r, module);
        if (mine == null) {
            return Req.error(401);
        }
        JSONArray list = new JSONArray();
        for (int i = 0; i < mine.length(); i++) {
            list.put(record(r, mine.getJSONObject(i)));
        }
        return Req.ok(new JSONObject().put(module, list));
    }

    /** The school's announcements for the TargetGroup asked for, newest first. */
    static JSONObject announcements(Req r) throws JSONException {
        if (teacher(r) == null) {
            return Req.error(401);
        }
        JSONArray all = notices(r).getJSONArray("Announcement");
        List<JSONObject> news = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("TargetGroup").equals(r.request.getString("TargetGroup"))) {
                news.add(record(r, all.getJSONObject(i)));
            }
        }
        news.sort((a, b) -> b.optString("AnnouncementDate").compareTo(a.optString("AnnouncementDate")));
        return Req.ok(new JSONObject().put("Announcement", new JSONArray(news)));
    }

    /** The page of the teacher's circular or notice IntranetNoticeID; "" when there is none (gone). */
    static JSONObject noticeUrl(Req r) throws JSONException {
        String module = r.request.getString("ModuleName");
        JSONArray mine = mine(r, module);
        if (mine == null) {
            return Req.error(401);
        }
        String url = "";
        for (int i = 0; i < mine.length(); i++) {
            JSONObject rec = mine.getJSONObject(i);
            if (rec.getInt(module.equals("eCircular") ? "CircularID" : "NoticeID") == r.request.getInt("IntranetNoticeID")) {
                url = r.server.schoolUrl() + rec.getString("SignURL");
            }
        }
        return Req.ok(new JSONObject().put("signUrl", url));
    }

    /** A record as sent: pages made absolute, a circular's days made dates. */
    static JSONObject record(Req r, JSONObject rec) throws JSONException {
        JSONObject sent = new JSONObject(rec.toString());
        for (String page : new String[] {"SignURL", "ContentURL"}) {
            if (sent.has(page)) {
                sent.put(page, r.server.schoolUrl() + sent.getString(page));
            }
        }
        if (sent.has("DayStart")) {
            sent.put("DateStart", LocalDate.now().plusDays(sent.getInt("DayStart")).toString());
            sent.put("DateEnd", LocalDate.now().plusDays(sent.getInt("DayEnd")).toString());
            sent.remove("DayStart");
            sent.remove("DayEnd");
        }
        return sent;
    }

    /** The session's teacher, if TargetUserID is that teacher's UserID; else null. */
    static JSONObject teacher(Req r) throws JSONException {
        JSONObject teacher = r.teacher();
        return teacher != null && teacher.getInt("UserID") == r.request.optInt("TargetUserID") ? teacher : null;
    }

    /** The records of a module of teacher(r), or null. */
    static JSONArray mine(Req r, String module) throws JSONException {
        JSONObject teacher = teacher(r);
        if (teacher == null) {
            return null;
        }
        JSONObject records = notices(r).getJSONObject(module);
        return records.has(teacher.getString("UserLogin")) ? records.getJSONArray(teacher.getString("UserLogin")) : new JSONArray();
    }

    static JSONObject notices(Req r) throws JSONException {
        return r.server.data.getJSONObject("notices");
    }
}
