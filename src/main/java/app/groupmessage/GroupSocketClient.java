/*
 * Keeps one WebSocket connection per account for group messaging and relays its events to a single
 * ConnectionListener. getInstance builds or replaces the shared client, and connect starts the
 * socket thread. When onReady is called, the client marks itself connected and sends the account's
 * group list, built from the local message_group table. Incoming text frames go to
 * GroupMessageSync.dispatchResponse, whose sync tasks report back through onStart/onStop and
 * onAttach/onDetach; the client turns these into listener callbacks. sendMessage writes only while
 * the connected flag is set; onReady sets the flag and onSocketClosed and onSocketError clear it.
 */
package app.groupmessage;

import android.database.Cursor;
import android.os.AsyncTask;

import com.ralravik.eclassteacher.includes.MyApplication;

import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.request.EClassRequestBuilder;
import app.database.CustFlagStore;
import app.database.GroupDatabase;
import app.model.Activity2;
import app.model.GroupMessage;
import app.model.MessageGroup;
import app.websocket.ConnectRunnable;
import app.websocket.DisconnectRunnable;
import app.websocket.SocketClient;

public class GroupSocketClient implements SocketClient.Listener, GroupMessageSync.TaskStateListener, GroupMessageSync.LifecycleListener {
    /**
     * Shared client returned by getInstance; it is replaced whenever an account with a different
     * recordId is requested.
     */
    public static GroupSocketClient instance;

    public GroupMessageSync groupRepository;
    public EClassRequestBuilder requestBuilder;
    public GroupDatabase dbHelper;

    /**
     * Empty header list handed to the SocketClient on construction, so no extra handshake headers
     * are added.
     */
    public List<BasicNameValuePair> headers = Arrays.asList();
    public SocketClient socketClient;

    /**
     * True from onReady until the next close or error; sendMessage drops frames while it is false.
     */
    public boolean connected;
    /**
     * Single receiver of connection events; every callback checks it for null, so callers may
     * leave it unset.
     */
    public ConnectionListener listener;

    public Activity2 user;

    /**
     * Reads the WebSocket path stored under "groupMessageWsPath" for this account's count and
     * falls back to a built-in default when it is empty. It then wires up the socket, database
     * helper, request builder and a GroupMessageSync whose two listener fields point back here. No
     * connection is opened yet; connect must be called.
     */
    public GroupSocketClient(MyApplication application, Activity2 user) {
        this.user = user;
        CustFlagStore cred = new CustFlagStore(application);

        String wsPath = cred.findUrl(this.user.count, "groupMessageWsPath");
        // An empty stored path means none is configured; findUrl must return a non-null string, or
        // equals throws.
        if (wsPath.equals("")) {
            // default
            wsPath = "ws://messaging.example:8080";
            if (MyApplication.isDebugBuild()) {
                String str = "Web Socket Url (use default): " + wsPath;
            }
        }
        if (MyApplication.isDebugBuild()) {
            String str = "Web Socket Url: " + wsPath;
        }

        socketClient = new SocketClient(URI.create(wsPath), this, headers);
        dbHelper = new GroupDatabase(application);
        requestBuilder = new EClassRequestBuilder();
        groupRepository = new GroupMessageSync(this.user, application);
        groupRepository.lifecycleListener = this;
        groupRepository.stateListener = this;

        connected = false;
    }

    /**
     * Synchronized so concurrent callers share one instance. When the cached client belongs to
     * another recordId, its open socket is disconnected on the socket's handler before a fresh
     * client replaces it. The old listener is not carried over, so callers must set listener again
     * on the returned client.
     */
    public static synchronized GroupSocketClient getInstance(MyApplication application, Activity2 user) {
        if (instance == null || instance.user.recordId != user.recordId) {
            if (instance != null && instance.socketClient.socket != null) {
                instance.socketClient.handler.post(new DisconnectRunnable(instance.socketClient));
            }
            instance = new GroupSocketClient(application, user);
        }

        return instance;
    }

    /**
     * NewMessageSyncTask calls this after it saves messages for a known group; passed on as
     * onConnectionChanged(true).
     */
    @Override
    public void onStart() {
        MyApplication.isDebugBuild();

        if (listener != null) {
            listener.onConnectionChanged(true);
        }
    }

    @Override
    public void onStop() {
        MyApplication.isDebugBuild();

        if (listener != null) {
            listener.onConnectionChanged(false);
        }
    }

    /**
     * Starts ConnectRunnable on a new thread only when no socket thread exists or the previous one
     * has finished, so repeated calls while a thread is alive do not start a second one.
     */
    public void connect() {
        SocketClient client = socketClient;
        Thread thread = client.thread;
        if (thread == null || !thread.isAlive()) {
            client.thread = new Thread(new ConnectRunnable(client));
            client.thread.start();
        }
    }

    /**
     * Sets connected before sendGroupList, because sendMessage refuses to send while connected is
     * false; the listener hears onConnected only after the list request has been handed to the
     * socket.
     */
    public void onReady() {
        MyApplication.isDebugBuild();
        connected = true;

        sendGroupList();

        if (listener != null) {
            listener.onConnected();
        }
    }

    /**
     * Posts a disconnect to the socket handler only when a socket exists, then calls connect,
     * which starts a thread only if the old one is no longer alive.
     */
    public void reconnect() {
        SocketClient client = socketClient;
        if (client.socket != null) {
            client.handler.post(new DisconnectRunnable(client));
        }
        connect();
    }

    /**
     * Builds the group list request from the local database. It loads this account's groups by
     * SchoolCode and AppUserInfoID, newest LatestMessageDate first. It then maps each GroupID to
     * the MessageID of that group's latest stored message and sends the request; the boolean from
     * sendMessage is ignored, so nothing goes out while disconnected.
     */
    public void sendGroupList() {
        ArrayList<MessageGroup> messageGroups = new ArrayList<>();
        String schoolCode = user.owner;
        int appUserInfoId = user.recordId;

        dbHelper.openDatabase(dbHelper.dbKey);
        // strftime('%s', ...) turns the stored date into Unix seconds, so rows sort by time rather
        // than by the date text.
        String query = "SELECT * FROM message_group WHERE SchoolCode = ? AND AppUserInfoID = ? ORDER BY strftime('%s', LatestMessageDate) DESC";
        SQLiteDatabase database = dbHelper.database;
        Cursor cur = database.rawQuery(query, new String[]{String.valueOf(schoolCode), String.valueOf(appUserInfoId)});

        if (cur.moveToFirst()) {
            do {
                int appMessageGroupId = cur.getInt(cur.getColumnIndex("AppMessageGroupID"));
                String groupChineseName = cur.getString(cur.getColumnIndex("GroupChineseName"));
                String groupEnglishName = cur.getString(cur.getColumnIndex("GroupEnglishName"));
                int groupId = cur.getInt(cur.getColumnIndex("GroupID"));
                String latestMessageDate_temp = cur.getString(cur.getColumnIndex("LatestMessageDate"));
                Date latestMessageDate = dbHelper.parseDate(latestMessageDate_temp);

                int communicationMode = cur.getInt(cur.getColumnIndex("CommunicationMode"));
                int groupType = cur.getInt(cur.getColumnIndex("GroupType"));
                int groupApiVersion = cur.getInt(cur.getColumnIndex("GroupApiVersion"));

                MessageGroup messageGroup = null;
                if (MyApplication.isDebugBuild()) {
                    String str = "groupChineseName update date: " + latestMessageDate_temp;
                }

                messageGroup = new MessageGroup(appMessageGroupId, groupChineseName, groupEnglishName, groupId, latestMessageDate, appUserInfoId, schoolCode, communicationMode, groupType, groupApiVersion);
                messageGroups.add(messageGroup);
            } while (cur.moveToNext());
        }
        cur.close();
        dbHelper.closeDatabase();

        JSONObject unread = new JSONObject();
        for (MessageGroup messageGroup : messageGroups) {
            GroupMessage message = dbHelper.getLatestMessage(messageGroup.recordId);
            // Example: a group whose latest stored message has MessageID 57 is sent as 57; a group
            // with no stored messages is sent as 0.
            int unreadCount = message != null ? message.messageId : 0;
            try {
                // Keys are the server GroupID as a string, not the local recordId used for the
                // lookup above.
                unread.put(String.valueOf(messageGroup.groupId), unreadCount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        String jsonString = requestBuilder.getAppGroupListRequest(user, unread).toString();

        MyApplication.isDebugBuild();
        MyApplication.isDebugBuild();
        sendMessage(jsonString);
    }

    /**
     * Clears connected so later sendMessage calls return false, then reports the close code and
     * reason to the listener.
     */
    public void onSocketClosed(int code, String reason) {
        if (MyApplication.isDebugBuild()) {
            String str = String.format("Disconnected! Code: %d Reason: %s", new Object[]{Integer.valueOf(code), reason});
        }

        connected = false;

        if (listener != null) {
            listener.onDisconnected(code, reason);
        }
    }

    /**
     * Frames the text with the socket's frameParser and sends it; returns false without sending
     * when not connected.
     */
    public boolean sendMessage(String message) {
        if (connected) {
            socketClient.sendFrame(socketClient.frameParser.frame(message, 1, -1));
            return true;
        }
        return false;
    }

    /**
     * Sleeps for the given number of seconds on a background thread, then calls reconnect from
     * onPostExecute on the main thread. Example: 5 becomes a 5000 ms sleep; an interrupt ends the
     * wait early and still reconnects.
     */
    public void scheduleReconnect(int seconds) {
        new AsyncTask<Integer, Void, Void>() {
            protected Void doInBackground(Integer... seconds) {
                long sleepTime = (seconds[0].intValue() * 1000);

                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                GroupSocketClient.this.reconnect();
            }
        }.execute(new Integer[]{Integer.valueOf(seconds)});
    }

    /**
     * Clears connected at once but delivers onError through an empty AsyncTask, so the listener
     * runs in onPostExecute on the main thread rather than on the calling thread.
     */
    public void onSocketError(Exception error) {
        if (MyApplication.isDebugBuild()) {
            String str = String.format("Error: %s", new Object[]{error.toString()});
        }

        connected = false;

        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... voids) {
                return null;
            }

            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (GroupSocketClient.getListener(GroupSocketClient.this)!= null) {
                    GroupSocketClient.getListener(GroupSocketClient.this).onError(error);
                }
            }
        }.execute(new Void[0]);
    }

    /**
     * Hands each text frame to GroupMessageSync.dispatchResponse; the method name it returns only
     * feeds a debug string.
     */
    public void onTextMessage(String message) {
        if (MyApplication.isDebugBuild()) {
            String str = String.format("Got string message! %s", new Object[]{message});
        }

        String requestMethod = this.groupRepository.dispatchResponse(message);
        if (MyApplication.isDebugBuild()) {
            String str = "requestMethod: " + requestMethod;
        }
    }

    /**
     * Binary frames are not processed.
     */
    public void onBinaryMessage(byte[] data) {
        if (MyApplication.isDebugBuild()) {
            String str = String.format("Got binary message! %s", new Object[]{data.toString()});
        }
    }

    /**
     * Static accessor the anonymous AsyncTask in onSocketError uses to read listener.
     */
    public static ConnectionListener getListener(GroupSocketClient client) {
        return client.listener;
    }

    @Override
    public void onAttach() {
        if (listener!= null) {
            listener.onActiveChanged(true);
        }
    }

    @Override
    public void onDetach() {
        if (listener!= null) {
            listener.onActiveChanged(false);
        }
    }

    /**
     * onConnectionChanged follows NewMessageSyncTask results and onActiveChanged follows
     * GroupSyncTask results, not the socket state; onConnected, onDisconnected and onError follow
     * the socket.
     */
    public interface ConnectionListener {
        void onActiveChanged(Boolean isActive);

        void onConnected();

        void onConnectionChanged(Boolean isConnected);

        void onDisconnected(int code, String reason);

        void onError(Exception error);
    }
}
