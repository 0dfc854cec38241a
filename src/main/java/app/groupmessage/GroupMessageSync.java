/*
 * Keeps one account's copy of group messages in GroupDatabase in step with the group message web
 * service. The constructor resolves apiUrl from CustFlagStore. dispatchResponse sends pushed
 * payloads to background sync tasks by their RequestMethod, and saveMessages upserts message rows,
 * creating placeholder users and group members as needed. requestAttachments posts message IDs,
 * and downloadAttachments writes the returned files to external storage, records their paths and
 * reports to the SyncResultHandler given to setDb, so setDb must be called before a download
 * finishes. fetchTargetableUsers and createChatroom post encrypted requests to the school intranet
 * and report to loadCallback or actionCallback, which their handlers cast to CreateGroupFragment.
 */
package app.groupmessage;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import app.audio.AudioRecorder;
import app.crypto.AesJsonCipher;
import app.data.queue.VolleyManager;
import app.database.CustFlagStore;
import app.database.GroupDatabase;
import app.model.Activity2;
import app.model.Announcement;
import app.model.Assessment;
import app.model.GroupMessage;
import app.model.MessageGroup;
import app.model.School;
import app.util.FileUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Syncs group messages and their attachments between the local database and
 * the group message web service.
 */
public class GroupMessageSync {
    /**
     * Application used as the Context for the database helper, string resources, the media scan
     * and the Volley queue.
     */
    public MyApplication app;
    /**
     * Created in the constructor; its database field is opened and closed around each raw insert
     * or update made below.
     */
    public GroupDatabase dbHelper;

    /**
     * owner is sent as SchoolCode, level as IntranetUserID, and count selects the URL in the
     * constructor; recordId is compared in saveMessages to set the read flag.
     */
    public Activity2 account;
    /**
     * Endpoint for logErrorToServer and requestAttachments; the encrypted requests go to
     * teacher.intranetUrl instead.
     */
    public String apiUrl;

    /**
     * Null until setDb is called; onPostExecute of the attachment download calls it without a null
     * check.
     */
    public SyncResultHandler database;
    /**
     * The constructor fills this and stateListener with do-nothing implementations, so the static
     * getters return non-null unless a caller replaces the public field.
     */
    public LifecycleListener lifecycleListener;
    public TaskStateListener stateListener;
    /**
     * Never assigned in this class; the response handlers cast it to CreateGroupFragment, so it
     * must hold one.
     */
    public LoadCallback loadCallback;
    /**
     * Like loadCallback, this is set from outside and cast to CreateGroupFragment by
     * FinishingResponseListener and ErrorNotifyListener.
     */
    public ActionCallback actionCallback;

    /**
     * The response callbacks of createChatroom (ActionCallback) and fetchTargetableUsers
     * (LoadCallback).
     */
    public interface ActionCallback {
        /**
         * The create-chat response could not be read.
         */
        void clearSelection();

    }

    /**
     * fetchTargetableUsers calls these through a cast of loadCallback, and a response whose
     * ReturnResult is not "Y" triggers neither method.
     */
    public interface LoadCallback {
        /**
         * Gets the targetable users of a "Y" response.
         */
        void loadGroups(ArrayList<Announcement> announcements);

        /**
         * The targetable-users response could not be read.
         */
        void resetState();

    }

    /**
     * In this class only the attachment download calls it, on the main thread: onFailure when
     * MethodResult.AttachmentAry cannot be read, and onSuccess otherwise, even if single
     * attachments were skipped or failed to save.
     */
    public interface SyncResultHandler {
        /**
         * Called on success
         */
        void onSuccess();

        /**
         * Called on failure
         */
        void onFailure();
    }

    public interface TaskStateListener {
        void onStart();
        void onStop();
    }

    public interface LifecycleListener {
        void onAttach();
        void onDetach();
    }

    /**
     * The owner of an attachment save, as ScanCompletionListener names it. downloadAttachments does
     * the saving itself and scans the images with its own no-op callback.
     */
    public interface MediaSaver {
    }


    /**
     * app must be assigned before dbHelper and CustFlagStore are built from it, and account before
     * its count is read.
     */
    public GroupMessageSync(Activity2 account, MyApplication app) {
        this.app = app;
        this.dbHelper = new GroupDatabase(this.app);
        this.account = account;
        this.lifecycleListener = new LifecycleListener() {
            @Override
            public void onAttach() {

            }

            @Override
            public void onDetach() {

            }
        };
        this.stateListener = new TaskStateListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onStop() {

            }
        };
        // findUrl must not return null, because the result is compared with equals right after.
        this.apiUrl = new CustFlagStore(this.app).findUrl( this.account.count, "groupMessageApiPath");
        // An empty stored path falls back to the fixed default base URL.
        if (this.apiUrl.equals("")) {
           this.apiUrl = "https://api.example/webserviceapi/";
           String logMessage = "get attachment Url (use default): " + this.apiUrl;
           MyApplication.isDebugBuild();
        }
        String logMessage = "get attachment Url: " + this.apiUrl;
        MyApplication.isDebugBuild();

    }

    /**
     * Static accessors that take the instance explicitly; getDb is what the anonymous download
     * task calls from onPostExecute.
     */
    public static LifecycleListener getLifecycleListener(GroupMessageSync taskSync) {
        return taskSync.lifecycleListener;
    }

    /**
     * Delegates straight to saveMessages, so a JSONException from a malformed message reaches the
     * caller.
     */
    public static void saveMessagesFor(GroupMessageSync taskSync, JSONArray messages, MessageGroup group) throws JSONException {
        taskSync.saveMessages(messages, group);
    }

    public static TaskStateListener getStateListener(GroupMessageSync taskSync) {
        return taskSync.stateListener;
    }

    public static SyncResultHandler getDb(GroupMessageSync taskSync) {
        return taskSync.database;
    }

    /**
     * Must run before any downloadAttachments task completes, or onPostExecute has no handler to
     * report to.
     */
    public void setDb(SyncResultHandler db) {
        this.database = db;
    }

    /**
     * Canonical paths resolve ".." segments and symbolic links before the prefix test, and
     * appending the separator keeps sibling folders out. Example: folder /sd/img with path
     * /sd/img/../etc/a.png resolves to /sd/etc/a.png, which does not start with "/sd/img/", so
     * false; /sd/img2/a.png is also false. The folder itself is not inside, and an IOException
     * counts as outside.
     */
    private static boolean isInsideFolder(File folder, String path) {
        try {
            String base = folder.getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fire-and-forget: the plain JSON body goes unencrypted to apiUrl, and neither the response
     * nor the error is passed to any callback. If a put throws, the partly filled request is still
     * sent.
     */
    public void logErrorToServer(String errorContent) {
        Activity2 account = this.account;
        JSONObject request = new JSONObject();
        try {
            request.put("RequestMethod", "logGroupMessageErrorFromDevice");
            request.put("APIKey", MyApplication.encryptionSeed);
            request.put("SchoolCode", account.owner);
            request.put("IntranetUserID", account.level);
            request.put("PhoneModel", FileUtils.getDeviceModel());
            request.put("PlatformVersion", Build.VERSION.SDK_INT);
            request.put("AppVersion", "TW" + "." + "v1.2.3.a.pro.21.03.03");
            request.put("ErrorContent", errorContent);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, this.apiUrl, request,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        JSONObject response = (JSONObject) o;
                        MyApplication.isDebugBuild();
                        String logMessage = "sendErrorLogToServer: " + response.toString();
                        MyApplication.isDebugBuild();
                        return;

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        MyApplication.isDebugBuild();
                    }
                });

        // 20000 ms timeout and one retry; with backoff multiplier 1 Volley adds the current
        // timeout to itself, so the retry waits 40000 ms.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        VolleyManager.getInstance(app).getRequestQueue().add(jsonObjectRequest);
        return;
    }

    /**
     * Returns MethodResult.RequestMethod, or null when the text is not JSON or lacks MethodResult
     * or RequestMethod. Only getAppGroupListViewData and sendMessageToDevice start a task, which
     * receives the whole parsed response; any other method name is returned without further work.
     */
    public String dispatchResponse(String jsonResponse) {
        String result = null;
        try {
            JSONObject response = new JSONObject(jsonResponse);
            JSONObject methodResult = response.getJSONObject("MethodResult");
            result = methodResult.getString("RequestMethod");
            if (result.equals("getAppGroupListViewData")) {
                (new GroupSyncTask(this, response)).execute(new Void[0]);
            } else if (result.equals("sendMessageToDevice")) {
                (new NewMessageSyncTask(this, response)).execute(new Void[0]);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Handles the messages one at a time with no transaction around the loop, so a JSONException
     * on one message leaves the earlier ones saved and the rest untouched. An empty array writes
     * nothing.
     */
    public final void saveMessages(JSONArray messages, MessageGroup group) throws JSONException {
        for(int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            int messageID = message.getInt("MessageID");
            String msgContentB64 = message.getString("Content");
            // Content arrives base64 encoded and is turned into text with the platform default
            // charset.
            byte[] content = Base64.decode(msgContentB64, Base64.DEFAULT);
            String msgContent = new String(content);
            String recordType = message.getString("RecordType");
            int uid = message.getInt("IntranetUserID");
            String dbDate = message.getString("DateInput");
            Date dateInput = this.dbHelper.parseDate(dbDate);
            //check if stored user info
            //if no create a temporary one
            Activity2 member = this.dbHelper.getUserInfoBySchoolCode(uid, this.account.owner);
            // Senders unknown locally get a placeholder user of type "TEMP" named from their ID,
            // e.g. uid 42 gives "member (42)".
            if (member == null) {
                MyApplication.isDebugBuild();
                String nameCh = "組員 (" + uid + ")";
                String nameEn = "member (" + uid + ")";
                member = new Activity2(nameCh, nameEn, "", "", uid, "TEMP", 0, this.account.owner);
                // The new row id is kept on the object because the group member lookup below uses
                // member.recordId.
                member.recordId = this.dbHelper.insertUserInfo(member);
            } else {
                String logMessage = member.recordId + ": " + member.description;
                MyApplication.isDebugBuild();
            }

            //check if stored member
            //if no create
            Assessment groupMember = this.dbHelper.getGroupMemberByUser(group.recordId, member.recordId);
            // A missing membership is created with the name "TEMP", which the update branch below
            // treats as removable.
            if (groupMember == null) {
                MyApplication.isDebugBuild();
                groupMember = new Assessment("TEMP", member.recordId, group.recordId);
                groupMember.recordId = this.dbHelper.insertGroupMember(groupMember);
            } else {
                String logMessage = groupMember.recordId + ", " + groupMember.name;
                MyApplication.isDebugBuild();
            }

            //existing group message check
            GroupMessage existMessage = this.dbHelper.getMessageById(group.recordId, messageID);
            if (existMessage == null) {
                boolean readStatus;
                // The read flag is 1 only when the group member's score equals this account's
                // recordId; it is set only on insert, and the update branch keeps the stored
                // value.
                if(groupMember.score == this.account.recordId) {
                    readStatus = true;
                } else {
                    readStatus = false;
                }
                existMessage = new GroupMessage(messageID, msgContent, readStatus ? 1 : 0, recordType, dateInput, groupMember.recordId, group.recordId);
                // insertOrThrow raises SQLException on a failed insert; that is not a
                // JSONException, so it leaves saveMessages unhandled. The returned long row id is
                // narrowed to int.
                this.dbHelper.openDatabase(this.dbHelper.dbKey);
                ContentValues values = new ContentValues();
                values.put("MessageID", existMessage.messageId);
                values.put("MessageContent", existMessage.content);
                values.put("ReadStatus", existMessage.readStatus);
                values.put("RecordType", existMessage.type);
                values.put("dateInput", this.dbHelper.formatDate(existMessage.date));
                values.put("SenderAppMemberID", existMessage.senderId);
                values.put("AppMessageGroupID", existMessage.groupId);
                int recordId = (int) this.dbHelper.database.insertOrThrow("group_message", null, values);
                this.dbHelper.closeDatabase();
                existMessage.id = recordId;
            } else {
                // Existing rows are matched by group and server MessageID; content, type, date and
                // group are overwritten while the local id and read flag stay.
                existMessage.content = msgContent;
                existMessage.type = recordType;
                existMessage.date = dateInput;
                existMessage.groupId = group.recordId;
                //clean old temp member
                Assessment oldMember = this.dbHelper.getGroupMemberById(existMessage.senderId);
                if (oldMember != null && oldMember.recordId != groupMember.recordId && oldMember.name.equals("TEMP")) {
                    this.dbHelper.openDatabase(this.dbHelper.dbKey);
                    this.dbHelper.database.execSQL("delete from group_member where AppGroupMemberID = '" + oldMember.recordId + "'");
                    this.dbHelper.closeDatabase();
                }

                // Reassigned only after the placeholder check, which needs the old senderId.
                existMessage.senderId = groupMember.recordId;
                this.dbHelper.openDatabase(this.dbHelper.dbKey);
                ContentValues values = new ContentValues();
                values.put("MessageID", existMessage.messageId);
                values.put("MessageContent", existMessage.content);
                values.put("ReadStatus", existMessage.readStatus);
                values.put("RecordType", existMessage.type);
                values.put("dateInput", this.dbHelper.formatDate(existMessage.date));
                values.put("SenderAppMemberID", existMessage.senderId);
                values.put("AppMessageGroupID", existMessage.groupId);
                // The update is keyed by the local AppGroupMessageID, not by the server MessageID.
                this.dbHelper.database.update("group_message", values, "AppGroupMessageID = ?",
                        new String[]{existMessage.id + ""});
                this.dbHelper.closeDatabase();
            }

            // latestMessageDate is read back from the stored rows rather than taken from this message, and
            // the group row is rewritten once per message.
            GroupMessage latestMessage = this.dbHelper.getLatestMessage(group.recordId);
            if (latestMessage != null) {
                group.latestMessageDate = latestMessage.date;
            }

            // Saved even when no latest message was found, in which case latestMessageDate keeps
            // its previous value.
            this.dbHelper.updateMessageGroup(group);
        }

        return;
    }

    /**
     * Sends the server MessageIDs with group.groupId rather than the local recordId; an empty list
     * still sends an empty MessageIDAry.
     */
    public void requestAttachments(MessageGroup group, ArrayList<GroupMessage> messages) {
        Activity2 account = this.account;
        JSONObject request = new JSONObject();
        ArrayList<Integer> messageIDs = new ArrayList<>();

        for(int i = 0; i < messages.size(); ++i) {
            messageIDs.add(messages.get(i).messageId);
        }
        JSONArray messageIDsJSON = new JSONArray(messageIDs);

        try {
            request.put("RequestMethod", "getGroupMessageAttachments");
            request.put("APIKey", MyApplication.encryptionSeed);
            request.put("SchoolCode", account.owner);
            request.put("GroupID", group.groupId);
            request.put("MessageIDAry", messageIDsJSON);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest attachmentRequest = new JsonObjectRequest(Request.Method.POST, this.apiUrl, request,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        JSONObject response = (JSONObject) o;
                        downloadAttachments(response, group);
                        return;
                    }
                },
                new Response.ErrorListener() {
                    // A network failure is dropped here, so neither onSuccess nor onFailure of the
                    // SyncResultHandler runs for it.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
        // 60000 ms timeout and one retry, longer than the other requests here.
        attachmentRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));
        VolleyManager.getInstance(this.app).getRequestQueue().add(attachmentRequest);
    }

    /**
     * Does the file and database work on an AsyncTask and reports on the main thread. Each
     * AttachmentAry key must be a numeric server MessageID, since the NumberFormatException of
     * Integer.parseInt is not caught. Each usable attachment is saved once under its folder and
     * its path is recorded against the local message id.
     */
    public final void downloadAttachments(JSONObject response, MessageGroup group) {

        new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        JSONObject attachments;
                        Iterator<String> attachmentAry;
                        File imageFolder;
                        File fileFolder;
                        File audioFolder;
                        ArrayList<String> imagePaths;

                        // get the attachment ary (keyed by MessageID) and prepare the target folders
                        try {
                            attachments = response.getJSONObject("MethodResult").getJSONObject("AttachmentAry");
                            attachmentAry = attachments.keys();

                            String imagePath;
                            String filePath;

                            imagePath = app.getString(R.string.other_variant_image_path);
                            // Images are stored under a ".nomedia" folder on external storage,
                            // joined with the path from string resources.
                            imagePath = Environment.getExternalStorageDirectory().getPath() + "/.nomedia/" + imagePath;
                            imageFolder = new File(imagePath);
                            if (!imageFolder.exists()) {
                                imageFolder.mkdirs();
                            }

                            // Audio goes to the folder AudioRecorder uses, so downloaded and
                            // recorded clips share it.
                            audioFolder = AudioRecorder.getAudioDirectory(app);

                            filePath = app.getString(R.string.other_variant_file_path);
                            filePath = Environment.getExternalStorageDirectory().getPath() + "/" + filePath;
                            fileFolder = new File(filePath);

                            if (!fileFolder.exists()) {
                                fileFolder.mkdirs();
                            }

                            // Collects only image paths that passed the folder check, for the
                            // media scan after the loop.
                            imagePaths = new ArrayList<>();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        }

                        //get values
                        //write to files in folders
                        while ( attachmentAry.hasNext() ) {
                            String key = attachmentAry.next();
                            JSONObject value;
                            try {
                                // A key whose value is not a JSON object is skipped.
                                value = attachments.getJSONObject(key);
                            } catch (JSONException e) {
                                MyApplication.isDebugBuild();
                                value = null;
                            }
                            if (value != null) {
                                String recordType;
                                String attachmentData;
                                String attachmentExt;
                                String attachmentName;
                                Bitmap.CompressFormat imageType;
                                boolean suitable; //suitable for saving
                                // FileData, FileExt and FileName are all required; a missing one
                                // drops to the catch below and skips only this attachment.
                                try {
                                    attachmentData = value.getString("FileData");
                                    attachmentExt = value.getString("FileExt");
                                    attachmentName = value.getString("FileName");
                                    MyApplication.isDebugBuild();
                                    MyApplication.isDebugBuild();
                                    suitable = true;
                                    recordType = "T";

                                // Extensions match case-insensitively: ".PNG" becomes an image
                                // saved as PNG, ".jpeg" or ".jpg" as JPEG, ".m4a" audio, ".pdf" a
                                // file; any other extension is skipped.
                                if (attachmentExt.equalsIgnoreCase(".png")) {
                                    imageType = Bitmap.CompressFormat.PNG;
                                    recordType = "I";
                                } else if (attachmentExt.equalsIgnoreCase(".jpg") || attachmentExt.equalsIgnoreCase(".jpeg")) {
                                    imageType = Bitmap.CompressFormat.JPEG;
                                    recordType = "I";
                                } else if (attachmentExt.equalsIgnoreCase(".m4a")) {
                                    //audio type
                                    imageType = null;
                                    recordType = "A";
                                } else if (attachmentExt.equalsIgnoreCase(".pdf")) {
                                    //file type
                                    imageType = null;
                                    recordType = "F";
                                } else {
                                    //unknown
                                    imageType = null;
                                    suitable = false;
                                }

                                if (suitable) {
                                    // A transaction is opened for each usable attachment and
                                    // committed below even when no stored message matches the key.
                                    dbHelper.openDatabase(dbHelper.dbKey);
                                    dbHelper.database.beginTransaction();
                                    // The key is looked up as a server MessageID within this
                                    // group, so attachments for messages not yet saved are
                                    // ignored.
                                    GroupMessage sender = dbHelper.getMessageById(group.recordId, Integer.parseInt(key));

                                    if (sender != null) {
                                        //prepare path in model
                                        String path = "";
                                        File folder = null;
                                        switch (recordType) {
                                            case "I":
                                                folder = imageFolder;
                                                path = imageFolder.getAbsolutePath() + "/" + attachmentName + attachmentExt;
                                                break;
                                            case "A":
                                                folder = audioFolder;
                                                path = audioFolder.getAbsolutePath() + "/" + attachmentName + attachmentExt;
                                                break;
                                            case "F":
                                                folder = fileFolder;
                                                // PDF names use the message text as suffix instead
                                                // of the extension, e.g. name "a1" with content
                                                // "report.pdf" gives "a1_report.pdf".
                                                path = fileFolder.getAbsolutePath() + "/" + attachmentName + "_" + sender.content;
                                                break;
                                        }
                                        // A name that resolves outside its folder, such as one
                                        // holding "../", writes no file and records no path.
                                        boolean inside = folder != null && isInsideFolder(folder, path);
                                        if (inside && recordType.equals("I")) {
                                            imagePaths.add(path);
                                        }

                                        File targetFile;
                                        FileOutputStream out;

                                        // Outside paths switch on "", which matches no case.
                                        switch (inside ? recordType : "") {
                                            case "I":
                                                //image type
                                                targetFile = new File(path);

                                                //check if file already exists
                                                if (!targetFile.exists()) {

                                                    //convert to bitmap
                                                    Bitmap bitmap;
                                                    out = null;
                                                    try {
                                                        MyApplication.isDebugBuild();
                                                        out = new FileOutputStream(path);
                                                        byte[] decodedString = Base64.decode(attachmentData, Base64.DEFAULT);

                                                        bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                                        // The image is decoded and re-encoded at quality 100
                                                        // in the format picked from the extension, not
                                                        // written as raw bytes.
                                                        bitmap.compress(imageType, 100, out);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    } finally {
                                                        try{
                                                            if (out != null){
                                                                out.close();
                                                            }
                                                        } catch(Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                } else {
                                                    MyApplication.isDebugBuild();
                                                }
                                                break;

                                            case "A":
                                                //audio
                                                targetFile = new File(path);

                                                //check if file already exists
                                                if (!targetFile.exists()) {
                                                    try {
                                                        MyApplication.isDebugBuild();
                                                        AudioRecorder.saveBase64File(attachmentData, path);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    MyApplication.isDebugBuild();
                                                }
                                                break;

                                            case "F":
                                                //file
                                                targetFile = new File(path);

                                                //check if file already exists
                                                if (!targetFile.exists()) {
                                                    try {
                                                        MyApplication.isDebugBuild();
                                                        // PDF data goes through the same base64 writer as
                                                        // audio.
                                                        AudioRecorder.saveBase64File(attachmentData, path);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                } else {
                                                    MyApplication.isDebugBuild();
                                                }
                                                break;
                                        }

                                        //save file path in message database
                                        if (!inside) {
                                            MyApplication.isDebugBuild();
                                        } else if (dbHelper.getAttachmentPath(sender.id) == null) {
                                            dbHelper.openDatabase(dbHelper.dbKey);
                                            ContentValues values = new ContentValues();
                                            values.put("FilePath", path);
                                            values.put("AppGroupMessageID", sender.id);
                                            dbHelper.database.insertOrThrow("group_message_attachment", null, values);
                                            dbHelper.closeDatabase();
                                        } else {
                                            dbHelper.updateAttachmentPath(path, sender.id);
                                        }
                                    }

                                    dbHelper.database.setTransactionSuccessful();
                                    dbHelper.database.endTransaction();
                                    dbHelper.closeDatabase();
                                }
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        final String[] paths = new String[imagePaths.size()];
                        for (int i = 0; i < imagePaths.size(); i++) {
                            paths[i] = imagePaths.get(i);
                        }
                        // Passing null MIME types lets the scanner infer the type from each file
                        // extension; the scan runs even with no paths and its callback does
                        // nothing.
                        MediaScannerConnection.scanFile(app, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });

                        // True means only that AttachmentAry was readable, not that every file was
                        // written.
                        return true;
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        super.onPostExecute(result);
                        // getDb must return a handler here, since it is called without a null
                        // check.
                        if (result) {
                            getDb(GroupMessageSync.this).onSuccess();
                        } else {
                            getDb(GroupMessageSync.this).onFailure();
                        }
                    }

                }.execute();
        }

    /**
     * Uses the app and account passed in, not the instance fields. The request is wrapped in an
     * outer object, encrypted with the app AES key, and posted to teacher.intranetUrl plus the API path
     * rather than to apiUrl.
     */
    public void fetchTargetableUsers(MyApplication app, Activity2 account, String sessionId, School teacher) {
        // The same cipher encrypts the request and is captured by the listener to decrypt the
        // response.
        AesJsonCipher decoder = new AesJsonCipher(app.getAesKey());
        JSONObject request = new JSONObject();

        try {
            JSONObject queryRequest = new JSONObject();
            queryRequest.put("IntranetUserID", account.level);

            JSONObject inner = new JSONObject();
            inner.put("Request", queryRequest);
            inner.put("SessionID", sessionId);
            inner.put("RequestMethod", "GetTargetableUsersForMessaging");
            inner.put("APIKey", MyApplication.encryptionSeed);

            // The service expects the method, session and API key inside an "eClassRequest"
            // object, with the query under "Request".
            request.put("eClassRequest", inner);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject encrypted = decoder.encryptRequest(request.toString());
        JsonObjectRequest httpRequest = new JsonObjectRequest(Request.Method.POST,
                teacher.intranetUrl + "eclassappapi/index.php",
                encrypted,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        JSONObject rawResponse = (JSONObject) o;
                        JSONObject response;
                        response = decoder.decryptResponse(rawResponse);
                        ArrayList<Announcement> teacherList = new ArrayList<>();
                        try {
                            // Any ReturnResult other than "Y" ends the handler without a callback.
                            if (response.getString("ReturnResult").equals("Y")) {
                                JSONObject result = response.getJSONObject("Result");
                                // Each value under Result is one user object and its key is
                                // ignored; all six fields are required, and a missing one discards
                                // the users parsed so far and calls resetState.
                                Iterator<String> it = result.keys();
                                while (it.hasNext()) {
                                    JSONObject teacherJSON = result.getJSONObject(it.next());

                                    int userID = teacherJSON.getInt("UserID");
                                    String nameEn = teacherJSON.getString("UsernameEn");
                                    String nameCh = teacherJSON.getString("UsernameCh");
                                    String descriptionEn = teacherJSON.getString("RelationEn");
                                    String descriptionCh = teacherJSON.getString("RelationCh");
                                    String type = teacherJSON.getString("RelationType");

                                    // Uses the recordId of the account passed in, not
                                    // this.account.
                                    Announcement teacherObject = new Announcement(userID, nameCh, nameEn, descriptionCh, descriptionEn, type, account.recordId);

                                    teacherList.add(teacherObject);
                                }
                                // The list is delivered only after every entry parsed; with no
                                // loadCallback it is dropped.
                                if (loadCallback == null) return;

                                CreateGroupFragment fragment = (CreateGroupFragment) loadCallback;
                                fragment.loadGroups(teacherList);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (loadCallback != null) {
                                ((CreateGroupFragment) loadCallback).resetState();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Network errors print the trace; with a callback set it is only cast, and
                        // neither loadGroups nor resetState runs.
                        if (loadCallback == null) return;

                        CreateGroupFragment fragment = (CreateGroupFragment) loadCallback;
                    }
                });
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        VolleyManager.getInstance(app).getRequestQueue().add(httpRequest);
    }

    /**
     * Asks the school server to create a chat of this account's user with the given users (one
     * for a one-to-one chat). As in fetchTargetableUsers, the request is wrapped in an outer
     * object, encrypted with the app AES key and posted to teacher.intranetUrl plus the API path. The
     * encrypted response goes to FinishingResponseListener and network errors to
     * ErrorNotifyListener, which both report to actionCallback.
     */
    public void createChatroom(String sessionId, ArrayList<Integer> userIds, School teacher) {
        AesJsonCipher decoder = new AesJsonCipher(this.app.getAesKey());
        JSONObject request = new JSONObject();

        try {
            JSONObject createRequest = new JSONObject();
            createRequest.put("IntranetUserID", this.account.level);
            // The IDs go as a JSON array under UserIDAry; one entry asks for a one-to-one chat.
            createRequest.put("UserIDAry", new JSONArray(userIds));

            JSONObject inner = new JSONObject();
            inner.put("Request", createRequest);
            inner.put("SessionID", sessionId);
            // The first commit names no create-chat method: name and fields chosen here (README, stand-in)
            inner.put("RequestMethod", "CreateChatroomForMessaging");
            inner.put("APIKey", MyApplication.encryptionSeed);

            request.put("eClassRequest", inner);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject encrypted = decoder.encryptRequest(request.toString());
        JsonObjectRequest httpRequest = new JsonObjectRequest(Request.Method.POST,
                teacher.intranetUrl + "eclassappapi/index.php",
                encrypted,
                new FinishingResponseListener(this, decoder),
                new ErrorNotifyListener(this));
        // Same 20000 ms timeout with one retry as the other intranet request.
        httpRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1f));
        VolleyManager.getInstance(this.app).getRequestQueue().add(httpRequest);
    }
}
