package schoolserver;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen's and the account's calls, from the data file main.json: the school's banner and
 * badge (paths on the school's server, served as placeholder images), today's staff attendance by
 * UserID, the home screen's bundle of other modules' calls, and the teacher's password, e-mail and
 * logout (they change the teacher's record in school.json, and the sessions).
 */
public class MainCalls {

    static void register(SchoolServer s) {
        s.files.add(MainCalls::file);
        s.calls.put("GetSchoolBannerUrl", MainCalls::banner);
        s.calls.put("GetStaffAttendanceTodayRecord", MainCalls::staffAttendance);
        s.calls.put("GetMultipleRequestResult", MainCalls::multiple);
        s.calls.put("UserChangePassword", MainCalls::changePassword);
        s.calls.put("UpdateEmailForDHL", MainCalls::updateEmail);
        s.calls.put("DeleteAccountForApp", MainCalls::deleteAccount);
    }

    static JSONObject main(Req r) throws JSONException {
        return r.server.data.getJSONObject("main");
    }

    /** The session's teacher, when the UserID the call names (key) is that teacher's; else null. */
    static JSONObject teacher(Req r, String key) throws JSONException {
        JSONObject teacher = r.teacher();
        return teacher != null && teacher.getInt("UserID") == r.request.optInt(key, -1) ? teacher : null;
    }

    static JSONObject banner(Req r) throws JSONException {
        if (r.teacher() == null) {
            return Req.error(401);
        }
        return Req.ok(new JSONObject(main(r).getJSONObject("Banner").toString()));
    }

    /** The teacher's record of today, for a teacher with the staff attendance module. */
    static JSONObject staffAttendance(Req r) throws JSONException {
        JSONObject teacher = teacher(r, "TargetUserID");
        if (teacher == null) {
            return Req.error(401);
        }
        JSONObject today = main(r).getJSONObject("StaffAttendanceToday");
        String id = String.valueOf(teacher.getInt("UserID"));
        if (teacher.getJSONObject("ModuleAccessRight").optInt("staffAtt") != 1 || !today.has(id)) {
            return Req.error(404);
        }
        return Req.ok(new JSONObject(today.getJSONObject(id).toString()));
    }

    /**
     * Each bundled call (JsonRequestString: RequestMethod -> its whole plain envelope) is answered
     * by the handler that module registered, as if it came by itself on the bundle's channel (its
     * key, hence its session); its Result is put under its name. A call no module answers is left out.
     */
    static JSONObject multiple(Req r) throws JSONException {
        if (r.teacher() == null) {
            return Req.error(401);
        }
        JSONObject bundle = r.request.getJSONObject("JsonRequestString");
        JSONObject result = new JSONObject();
        for (Iterator<String> methods = bundle.keys(); methods.hasNext(); ) {
            String method = methods.next();
            String envelope = bundle.getJSONObject(method).toString();
            Req one = new Req(r.server, r.passphrase == null ? new JSONObject(envelope)
                    : new JSONObject().put("eClassRequestEncrypted", Req.encrypt(r.passphrase, envelope)));
            SchoolServer.Call call = r.server.calls.get(one.method);
            if (call != null) {
                result.put(method, call.answer(one).opt("Result"));
            }
        }
        return Req.ok(result);
    }

    /** The new password replaces the teacher's when OldPassword is the teacher's. */
    static JSONObject changePassword(Req r) throws JSONException {
        JSONObject teacher = teacher(r, "CurrentUserID");
        if (teacher == null || !teacher.getString("UserLogin").equals(r.request.optString("ParUserLogin"))) {
            return Req.error(401);
        }
        if (!teacher.getString("Password").equals(r.request.getString("OldPassword"))) {
            return Req.ok(new JSONObject().put("UpdateSuccess", "InvalidPassword"));
        }
        teacher.put("Password", r.request.getString("NewPassword"));
        return Req.ok(new JSONObject().put("UpdateSuccess", "UpdateSuccess"));
    }

    static JSONObject updateEmail(Req r) throws JSONException {
        JSONObject teacher = teacher(r, "CurrentUserID");
        if (teacher == null) {
            return Req.error(401);
        }
        teacher.put("UserEmail", r.request.getString("Email"));
        return Req.ok(new JSONObject().put("UserEmail", teacher.getString("UserEmail")));
    }

    /**
     * The device leaves the teacher's session (LoginStatus "out": logged out; "": the account
     * removed from the app): DeleteSuccess "1" when the session was the named teacher's, else "0".
     */
    static JSONObject deleteAccount(Req r) throws JSONException {
        String session = r.call.optString("SessionID");
        String login = r.server.sessions.get(session);
        boolean mine = login != null && login.equals(r.request.optString("UserLogin"));
        if (mine) {
            r.server.sessions.remove(session);
        }
        return Req.ok(new JSONObject().put("DeleteSuccess", mine ? "1" : "0"));
    }

    /** The banner or badge at this path of the school's address, or null. */
    static byte[] file(SchoolServer s, String path) throws JSONException {
        JSONObject banner = s.data.getJSONObject("main").getJSONObject("Banner");
        return path.equals("/" + banner.getString("BannerPath")) ? PhotoCalls.png(1)
                : path.equals("/" + banner.getString("BadgePath")) ? PhotoCalls.png(7) : null;
    }
}
