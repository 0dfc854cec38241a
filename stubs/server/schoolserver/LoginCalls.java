package schoolserver;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The school list, the login chain (ApiKeyVersion, key exchange, Login) and forgot password, from
 * the data file school.json.
 */
public class LoginCalls {

    static void register(SchoolServer s) {
        s.calls.put("getSchoolListVersionWithNewSchoolData", LoginCalls::schoolList);
        s.calls.put("ApiKeyVersion", r -> Req.ok(new JSONObject().put("Result", r.server.school().getInt("ApiKeyVersion"))));
        s.calls.put("PublicKey", LoginCalls::keyExchange);
        s.calls.put("Login", LoginCalls::login);
        s.calls.put("ForgetPasswordVersion", LoginCalls::forgetPasswordVersion);
        s.calls.put("ForgetPasswordForDHL", r -> sendReset(r.server, r.request.getString("LoginID"), null));
        s.calls.put("ForgetPasswordV2", r -> sendReset(r.server, r.request.getString("LoginID"), r.request.getString("UserEmail")));
    }

    /** The school list when the app's copy is older, and the app's latest version (each only if the data has it). */
    static JSONObject schoolList(Req r) throws JSONException {
        JSONObject data = r.server.school();
        JSONArray schools = new JSONArray();
        if (r.call.getInt("AppSchoolListVersion") < data.optInt("SchoolListVersion")) {
            schools.put(new JSONObject(data.getJSONObject("School").toString()).put("IntranetURL", r.server.schoolUrl()));
        }
        return new JSONObject().put("MethodResult", new JSONObject()
                .put("SchoolListVersion", data.opt("SchoolListVersion"))
                .put("LatestAppVersion", data.opt("LatestAppVersion"))
                .put("NewSchoolData", schools));
    }

    /**
     * The key exchange answers with the school's licence for the app (EncryptedAESKey only under a
     * valid one). This stand-in is that licence's server and has none to give: it always refuses.
     */
    static JSONObject keyExchange(Req r) throws JSONException {
        return Req.ok(new JSONObject().put("eClassTeacherAppEnabled", 0));
    }

    /** A teacher's name and password open a session bound to the call's passphrase. */
    static JSONObject login(Req r) throws JSONException {
        JSONObject teacher = r.server.teacher(r.request.getString("UserName"));
        if (teacher == null || !teacher.getString("Password").equals(r.request.getString("Password"))) {
            return Req.error(401);
        }
        JSONObject result = new JSONObject(teacher.toString());
        result.remove("Password");
        JSONObject rights = new JSONObject();
        for (Iterator<String> modules = teacher.getJSONObject("ModuleAccessRight").keys(); modules.hasNext(); ) {
            String module = modules.next();
            rights.put(module, new JSONObject().put("RecordStatus", teacher.getJSONObject("ModuleAccessRight").getInt(module)));
        }
        result.put("ModuleAccessRight", rights);
        result.put("userCustFlagAry", Req.keyValues(addresses(r.server, (JSONObject) result.remove("UserCustFlags"))));
        result.put("schoolCustFlagAry", Req.keyValues(r.server.school().getJSONObject("SchoolCustFlags")));
        result.put("SessionID", r.server.openSession(r.passphrase, teacher.getString("UserLogin")));
        return Req.ok(result);
    }

    /**
     * Flags naming this stand-in are templates of its addresses, filled in here: {school} its school
     * address (http://school.example[:port]/), {chatSocket} its chat WebSocket's (GroupMessageCalls).
     */
    static JSONObject addresses(SchoolServer s, JSONObject flags) throws JSONException {
        JSONObject filled = new JSONObject();
        for (Iterator<String> keys = flags.keys(); keys.hasNext(); ) {
            String key = keys.next();
            String value = flags.getString(key).replace("{school}", s.schoolUrl());
            filled.put(key, value.contains("{chatSocket}") ? value.replace("{chatSocket}", GroupMessageCalls.socketUrl(s)) : value);
        }
        return filled;
    }

    /** Result.Result "2" picks the form asking for login and e-mail; without it, the e-mail form. */
    static JSONObject forgetPasswordVersion(Req r) throws JSONException {
        int version = r.server.school().getInt("ForgetPasswordVersion");
        return Req.ok(version > 1 ? new JSONObject().put("Result", String.valueOf(version)) : new JSONObject());
    }

    /**
     * A reset mail to the teacher named by login or e-mail (and, when given, with that e-mail):
     * SendEmailSuccess 1 sent (EmailDomain: where to), 2 no e-mail on record, 0 no such teacher.
     */
    static JSONObject sendReset(SchoolServer server, String login, String email) throws JSONException {
        JSONArray teachers = server.school().getJSONArray("Teachers");
        for (int i = 0; i < teachers.length(); i++) {
            JSONObject t = teachers.getJSONObject(i);
            String address = t.getString("UserEmail");
            boolean named = t.getString("UserLogin").equals(login) || !address.isEmpty() && address.equalsIgnoreCase(login);
            if (named && (email == null || address.equalsIgnoreCase(email))) {
                return Req.ok(new JSONObject().put("SendEmailSuccess", address.isEmpty() ? 2 : 1)
                        .put("EmailDomain", address.substring(address.indexOf('@') + 1)));
            }
        }
        return Req.ok(new JSONObject().put("SendEmailSuccess", 0).put("EmailDomain", ""));
    }
}
