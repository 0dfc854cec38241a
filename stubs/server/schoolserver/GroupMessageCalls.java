package schoolserver;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group messages, from the data file groupmessage.json: the users, the groups with their members,
 * the messages (Content in plain text; it travels in Base64 of its UTF-8), the attachments of some
 * (by MessageID) and, per teacher, the users the teacher may start a chat with. Served here: the
 * group-message service at the teacher's flag groupMessageApiPath (flat JSON:
 * getGroupMessageAttachments, logGroupMessageErrorFromDevice) and the school API's
 * GetTargetableUsersForMessaging and CreateChatroomForMessaging; the chat itself runs on the
 * WebSocket of GroupMessageSocket, at the flag groupMessageWsPath (socketUrl).
 */
public class GroupMessageCalls {
    /** The chat WebSocket, started when a Login reply first names it. */
    static GroupMessageSocket socket;

    static void register(SchoolServer s) {
        s.calls.put("getGroupMessageAttachments", GroupMessageCalls::attachments);
        s.calls.put("logGroupMessageErrorFromDevice", GroupMessageCalls::logError);
        s.calls.put("GetTargetableUsersForMessaging", GroupMessageCalls::targetableUsers);
        s.calls.put("CreateChatroomForMessaging", GroupMessageCalls::createChatroom);
    }

    /** ws://SCHOOL-HOST:PORT of the chat WebSocket serving this stand-in (started on a free port if none does). */
    public static synchronized String socketUrl(SchoolServer s) throws JSONException {
        if (socket == null || socket.server != s) {
            if (socket != null) {
                socket.shutDown();
            }
            socket = GroupMessageSocket.open(s, 0);
        }
        return "ws://" + URI.create(s.schoolUrl()).getHost() + ":" + socket.port;
    }

    /** The chat WebSocket goes down (its connections are dropped, new ones refused) or, when down, comes back on its port. */
    public static synchronized void socketDown(boolean down) {
        if (down) {
            socket.shutDown();
        } else {
            socket = GroupMessageSocket.open(socket.server, socket.port);
        }
    }

    static JSONObject data(SchoolServer s) throws JSONException {
        return s.data.getJSONObject("groupmessage");
    }

    /** The stored attachments of the listed messages of the group: {"MessageID": {FileData, FileExt, FileName}}. */
    static JSONObject attachments(Req r) throws JSONException {
        JSONObject files = data(r.server).getJSONObject("Attachments");
        JSONArray ids = r.call.getJSONArray("MessageIDAry");
        JSONObject found = new JSONObject();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject message = find(data(r.server).getJSONArray("Messages"), "MessageID", ids.getInt(i));
            String id = String.valueOf(ids.getInt(i));
            if (message != null && message.getInt("GroupID") == r.call.getInt("GroupID") && files.has(id)) {
                found.put(id, files.getJSONObject(id));
            }
        }
        return new JSONObject().put("MethodResult", new JSONObject().put("AttachmentAry", found));
    }

    /** An app's error report is kept in ErrorLog. */
    static JSONObject logError(Req r) throws JSONException {
        JSONArray log = data(r.server).getJSONArray("ErrorLog");
        log.put(r.call);
        return new JSONObject().put("MethodResult", new JSONObject().put("ErrorLogID", log.length()));
    }

    /** The users the teacher may start a chat with, each with its relation to the teacher. */
    static JSONObject targetableUsers(Req r) throws JSONException {
        JSONArray targets = data(r.server).getJSONObject("Targets").optJSONArray(r.request.getString("IntranetUserID"));
        JSONObject result = new JSONObject();
        for (int i = 0; targets != null && i < targets.length(); i++) {
            JSONObject target = targets.getJSONObject(i);
            JSONObject user = find(data(r.server).getJSONArray("Users"), "IntranetUserID", target.getInt("UserID"));
            result.put(String.valueOf(i), new JSONObject().put("UserID", target.getInt("UserID"))
                    .put("UsernameEn", user.getString("NameEn")).put("UsernameCh", user.getString("NameCh"))
                    .put("RelationEn", target.getString("RelationEn")).put("RelationCh", target.getString("RelationCh"))
                    .put("RelationType", target.getString("RelationType")));
        }
        return Req.ok(result);
    }

    /**
     * The individual chat (GroupType 1) of the user with the users of UserIDAry: the one they
     * already have, else a new one, the user its admin ("A"). The app learns of it with its next
     * group list.
     */
    static JSONObject createChatroom(Req r) throws JSONException {
        JSONObject data = data(r.server);
        List<Integer> wanted = new ArrayList<>();
        wanted.add(r.request.getInt("IntranetUserID"));
        JSONArray others = r.request.getJSONArray("UserIDAry");
        for (int i = 0; i < others.length(); i++) {
            wanted.add(others.getInt(i));
        }
        JSONArray groups = data.getJSONArray("Groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (group.getInt("GroupType") == 1 && memberIds(group).containsAll(wanted) && wanted.containsAll(memberIds(group))) {
                return Req.ok(new JSONObject().put("GroupID", group.getInt("GroupID")));
            }
        }
        JSONArray members = new JSONArray();
        for (int id : wanted) {
            members.put(new JSONObject().put("IntranetUserID", id).put("MemberType", members.length() == 0 ? "A" : "M"));
        }
        int groupId = nextId(groups, "GroupID");
        groups.put(new JSONObject().put("GroupID", groupId).put("NameEn", "").put("NameCh", "").put("GroupType", 1)
                .put("CommunicationMode", 0).put("GroupApiVersion", 1).put("Members", members));
        return Req.ok(new JSONObject().put("GroupID", groupId));
    }

    /** The user's groups, with their members' users and each group's messages after the app's latest (GroupLastMsgIDAry). */
    static JSONObject groupList(SchoolServer s, int userId, JSONObject lastIds) throws JSONException {
        JSONArray groups = new JSONArray();
        List<Integer> userIds = new ArrayList<>();
        JSONArray all = data(s).getJSONArray("Groups");
        for (int i = 0; i < all.length(); i++) {
            JSONObject group = all.getJSONObject(i);
            if (!memberIds(group).contains(userId)) {
                continue;
            }
            for (int id : memberIds(group)) {
                if (!userIds.contains(id)) {
                    userIds.add(id);
                }
            }
            int groupId = group.getInt("GroupID");
            groups.put(new JSONObject().put("GroupID", groupId)
                    .put("NameEn", base64(group.getString("NameEn"))).put("NameCh", base64(group.getString("NameCh")))
                    .put("MemberInfoAry", group.getJSONArray("Members"))
                    .put("NewMessageAry", messagesAfter(s, groupId, lastIds == null ? 0 : lastIds.optInt(String.valueOf(groupId))))
                    .put("CommunicationMode", group.getInt("CommunicationMode")).put("GroupType", group.getInt("GroupType"))
                    .put("GroupApiVersion", group.getInt("GroupApiVersion")));
        }
        JSONArray users = new JSONArray();
        for (int id : userIds) {
            users.put(find(data(s).getJSONArray("Users"), "IntranetUserID", id));
        }
        return new JSONObject().put("MethodResult", new JSONObject().put("RequestMethod", "getAppGroupListViewData")
                .put("userAry", users).put("groupAry", groups));
    }

    /**
     * Stores a message the sender wrote in a group of theirs (its attachment too: FileData and
     * FileExt), and returns it; null when the sender is not a member.
     */
    static JSONObject save(SchoolServer s, JSONObject call) throws JSONException {
        JSONObject data = data(s);
        JSONObject group = find(data.getJSONArray("Groups"), "GroupID", call.getInt("GroupID"));
        if (group == null || !memberIds(group).contains(call.getInt("IntranetUserID"))) {
            return null;
        }
        String content = call.getString("Content");
        JSONArray messages = data.getJSONArray("Messages");
        JSONObject message = new JSONObject().put("MessageID", nextId(messages, "MessageID"))
                .put("GroupID", group.getInt("GroupID")).put("IntranetUserID", call.getInt("IntranetUserID"))
                .put("RecordType", call.getString("RecordType"))
                .put("DateInput", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("Content", call.getInt("Base64Encoded") == 1 ? new String(Base64.getMimeDecoder().decode(content), UTF_8) : content);
        messages.put(message);
        if (!call.getString("AttachmentData").isEmpty()) {
            data.getJSONObject("Attachments").put(String.valueOf(message.getInt("MessageID")), new JSONObject()
                    .put("FileName", "grpmsg_" + group.getInt("GroupID") + "_" + message.getInt("MessageID"))
                    .put("FileExt", call.getString("AttachmentDataExt"))
                    .put("FileData", call.getString("AttachmentData").replace("\n", "")));
        }
        return message;
    }

    /** The group's messages after this MessageID, as the app reads them (Content in Base64). */
    static JSONArray messagesAfter(SchoolServer s, int groupId, int lastId) throws JSONException {
        JSONArray all = data(s).getJSONArray("Messages");
        JSONArray after = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (m.getInt("GroupID") == groupId && m.getInt("MessageID") > lastId) {
                after.put(wire(m));
            }
        }
        return after;
    }

    static JSONObject wire(JSONObject message) throws JSONException {
        return new JSONObject(message.toString()).put("Content", base64(message.getString("Content")));
    }

    static List<Integer> memberIds(JSONObject group) throws JSONException {
        List<Integer> ids = new ArrayList<>();
        JSONArray members = group.getJSONArray("Members");
        for (int i = 0; i < members.length(); i++) {
            ids.add(members.getJSONObject(i).getInt("IntranetUserID"));
        }
        return ids;
    }

    static JSONObject find(JSONArray records, String key, int id) throws JSONException {
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getInt(key) == id) {
                return records.getJSONObject(i);
            }
        }
        return null;
    }

    static int nextId(JSONArray records, String key) throws JSONException {
        int max = 0;
        for (int i = 0; i < records.length(); i++) {
            max = Math.max(max, records.getJSONObject(i).getInt(key));
        }
        return max + 1;
    }

    static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(UTF_8));
    }
}
