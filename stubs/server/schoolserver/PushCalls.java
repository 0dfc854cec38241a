package schoolserver;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push messages, from the data file push.json: each teacher's messages by UserLogin (referenceId,
 * notifyDateTime "yyyy-MM-dd HH:mm:ss", title, content, optionally fromModule, moduleRecordID and
 * attachmentUrl, a path on the school's server; Read once the app reported it read), and the push
 * tokens the teachers' devices registered (Devices, by UserLogin).
 */
public class PushCalls {

    static void register(SchoolServer s) {
        s.files.add(PushCalls::file);
        s.calls.put("GetLatestPushNotificationDataByTs", PushCalls::latest);
        s.calls.put("UpdatePushMessageReadStatus", PushCalls::readStatus);
        s.calls.put("RegisterDeviceForApp", PushCalls::registerDevice);
    }

    /**
     * The teacher's messages sent after LastRetrieveTime (all when it is absent), oldest first;
     * the three optional fields always, "" when the message has none.
     */
    static JSONObject latest(Req r) throws JSONException {
        JSONArray mine = messages(r);
        if (mine == null) {
            return Req.error(401);
        }
        String since = r.request.optString("LastRetrieveTime");
        List<JSONObject> newer = new ArrayList<>();
        for (int i = 0; i < mine.length(); i++) {
            if (mine.getJSONObject(i).getString("notifyDateTime").compareTo(since) > 0) {
                newer.add(mine.getJSONObject(i));
            }
        }
        newer.sort((a, b) -> a.optString("notifyDateTime").compareTo(b.optString("notifyDateTime")));
        JSONArray list = new JSONArray();
        for (JSONObject m : newer) {
            String attachment = m.optString("attachmentUrl");
            list.put(new JSONObject().put("referenceId", m.getInt("referenceId")).put("title", m.getString("title"))
                    .put("content", m.getString("content")).put("notifyDateTime", m.getString("notifyDateTime"))
                    .put("fromModule", m.optString("fromModule")).put("moduleRecordID", m.optString("moduleRecordID"))
                    .put("attachmentUrl", attachment.isEmpty() ? "" : r.server.schoolUrl() + attachment));
        }
        return Req.ok(new JSONObject().put("pushNotificationAry", list));
    }

    /**
     * Marks the listed messages ("id,id,...") read: Status ACK when every one is the teacher's,
     * else nothing changes and the reply says so (no Status).
     */
    static JSONObject readStatus(Req r) throws JSONException {
        JSONArray mine = messages(r);
        if (mine == null) {
            return Req.error(401);
        }
        List<JSONObject> listed = new ArrayList<>();
        for (String id : r.request.getString("IntranetReferenceIdList").split(",")) {
            JSONObject m = null;
            for (int i = 0; i < mine.length(); i++) {
                if (String.valueOf(mine.getJSONObject(i).getInt("referenceId")).equals(id.trim())) {
                    m = mine.getJSONObject(i);
                }
            }
            if (m == null) {
                return Req.error(404);
            }
            listed.add(m);
        }
        for (JSONObject m : listed) {
            m.put("Read", true);
        }
        return Req.ok(new JSONObject().put("Status", "ACK"));
    }

    /** Keeps the device's push token for the teacher of the call's session (ACK), who must be the one named. */
    static JSONObject registerDevice(Req r) throws JSONException {
        JSONObject teacher = r.teacher();
        String login = r.request.optString("UserLogin");
        if (teacher == null || !teacher.getString("UserLogin").equals(login) || r.request.optString("DeviceID").isEmpty()) {
            return Req.error(401);
        }
        push(r).getJSONObject("Devices").put(login, r.request.getString("DeviceID"));
        return Req.ok(new JSONObject().put("Status", "ACK"));
    }

    /** The picture of a message at this path of the school's address, or null: a PNG in a colour of its referenceId. */
    static byte[] file(SchoolServer s, String path) throws JSONException {
        JSONObject all = s.data.getJSONObject("push").getJSONObject("Messages");
        for (Iterator<String> logins = all.keys(); logins.hasNext(); ) {
            JSONArray mine = all.getJSONArray(logins.next());
            for (int i = 0; i < mine.length(); i++) {
                String attachment = mine.getJSONObject(i).optString("attachmentUrl");
                if (!attachment.isEmpty() && path.equals("/" + attachment)) {
                    return PhotoCalls.png(mine.getJSONObject(i).getInt("referenceId"));
                }
            }
        }
        return null;
    }

    static JSONObject push(Req r) throws JSONException {
        return r.server.data.getJSONObject("push");
    }

    /** The messages of the teacher the call names (UserLogin), or null when no teacher has that login. */
    static JSONArray messages(Req r) throws JSONException {
        String login = r.request.optString("UserLogin");
        if (r.server.teacher(login) == null) {
            return null;
        }
        JSONObject all = push(r).getJSONObject("Messages");
        if (!all.has(login)) {
            all.put(login, new JSONArray());
        }
        return all.getJSONArray(login);
    }
}
