package schoolserver;

import static java.util.concurrent.TimeUnit.SECONDS;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The chat's WebSocket (Java-WebSocket's server, on 127.0.0.1; its address: GroupMessageCalls.socketUrl).
 * Each text frame is a flat JSON call, its RequestMethod logged in SchoolServer.log:
 * getAppGroupListViewData makes the connection its user's (IntranetUserID) and is answered with
 * the user's groups; saveGroupMessageWithAttachmentByWebSocket stores the message and sends it, as
 * sendMessageToDevice, to the connection of every member of the group (the sender's gets the
 * group's messages after its LastMsgID); enterChatroom and leaveChatroom (the chat the app shows)
 * are only logged: this stand-in sends no push notifications.
 */
class GroupMessageSocket extends WebSocketServer {
    final SchoolServer server;
    final CountDownLatch started = new CountDownLatch(1);
    volatile int port;

    GroupMessageSocket(SchoolServer server, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.server = server;
        setReuseAddr(true);
    }

    /** Listening on this port, or on a free one for 0. */
    static GroupMessageSocket open(SchoolServer server, int port) {
        GroupMessageSocket socket = new GroupMessageSocket(server, port);
        socket.start();
        try {
            if (!socket.started.await(10, SECONDS)) {
                throw new IllegalStateException("the chat WebSocket did not start");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return socket;
    }

    /** Closes every connection (1001, going away) and the port. */
    void shutDown() {
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        port = getPort();
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket connection, Exception e) {
        e.printStackTrace();
    }

    @Override
    public void onMessage(WebSocket connection, String text) {
        try {
            JSONObject call = new JSONObject(text);
            String method = call.optString("RequestMethod");
            server.log.add(method);
            synchronized (server) {
                switch (method) {
                    case "getAppGroupListViewData":
                        connection.setAttachment(call.getInt("IntranetUserID"));
                        connection.send(GroupMessageCalls.groupList(server, call.getInt("IntranetUserID"),
                                call.optJSONObject("GroupLastMsgIDAry")).toString());
                        break;
                    case "saveGroupMessageWithAttachmentByWebSocket":
                        send(connection, call);
                        break;
                    case "enterChatroom":
                    case "leaveChatroom":
                        break;
                    default:
                        System.err.println("schoolserver: no chat call " + method);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace(); // a frame, or data, the call cannot read
        }
    }

    /** Stores the sender's message and sends it to the group's members that are connected. */
    void send(WebSocket from, JSONObject call) throws JSONException {
        JSONObject message = GroupMessageCalls.save(server, call);
        if (message == null) {
            System.err.println("schoolserver: " + call.optInt("IntranetUserID") + " is no member of group " + call.optInt("GroupID"));
            return;
        }
        int groupId = message.getInt("GroupID");
        List<Integer> members = GroupMessageCalls.memberIds(
                GroupMessageCalls.find(GroupMessageCalls.data(server).getJSONArray("Groups"), "GroupID", groupId));
        for (WebSocket connection : getConnections()) {
            Integer user = connection.getAttachment();
            if (user == null || !members.contains(user)) {
                continue;
            }
            JSONArray news = connection == from ? GroupMessageCalls.messagesAfter(server, groupId, call.getInt("LastMsgID"))
                    : new JSONArray().put(GroupMessageCalls.wire(message));
            connection.send(new JSONObject().put("MethodResult", new JSONObject().put("RequestMethod", "sendMessageToDevice")
                    .put("MessageGroupId", groupId).put("newMessageAry", news)).toString());
        }
    }
}
