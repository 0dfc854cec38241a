/*
 * Handles Firebase Cloud Messaging callbacks: incoming data messages and token refreshes. A data
 * message that FileUtils.isGroupMessagePush accepts is shown at once. Any other data message is
 * parsed from the data map and checked against the first stored account and the teacher entry
 * looked up for it. It is stored once per IntranetReferenceID and studentId, and a notification is
 * shown only when that insert happens. A new token makes every stored account be flagged through
 * FileUtils.setTokenRequireUpdate.
 */
package com.ralravik.eclassteacher.includes.pushservices.fcm;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.FileUtils;

import app.model.LeaveRecord;
import app.model.PushMessage;
import app.model.StudentProfile;
import app.database.PushMessageDao;
import app.database.TeacherDao;
import app.database.AccountDao;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            String dataPayload = "Message data payload: " + remoteMessage.getData();
            // The JSON is built from a string-to-string map, so every value arrives as a string;
            // getInt on ApiVersion still works because org.json parses numeric strings, and
            // ExtraJson has to be parsed a second time below.
            JSONObject json = new JSONObject(remoteMessage.getData());

            if (FileUtils.isGroupMessagePush(json)) {
                FileUtils.showPushNotification(this, json);

            } else {
                // Stays false unless a new PushMessage row is inserted, so a dropped, duplicate or
                // unparseable push shows nothing.
                boolean sendNotification = false;

                try {
                    String messageTitle = "";
                    String messageContent = "";
                    int apiVersion = 0;
                    String schoolCode = "";
                    String fromModule = "";
                    String moduleRecordID = "";
                    String attachmentURL = "";

                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    // Formatting the date and parsing it back drops the milliseconds, so the
                    // stored time has whole seconds, e.g. 10:15:30.742 becomes 10:15:30.
                    Timestamp nowTimestamp = Timestamp.valueOf(sdf.format(date.getTime()));

                    AccountDao accountDao = new AccountDao(this);
                    TeacherDao teacherDao = new TeacherDao(this);
                    PushMessageDao pushMessageDao = new PushMessageDao(this);

                    // Only the first account returned is used; with no accounts, or no teacher
                    // found for its status value, student stays null and the message is ignored.
                    ArrayList<LeaveRecord> records = accountDao.getAccounts(false);
                    LeaveRecord record = null;
                    StudentProfile student = null;

                    if (records.size() > 0) {
                        record = records.get(0);
                        student = teacherDao.getTeacherByAccountId (record.status);
                    }

                    if (student != null) {
                        // A missing MessageTitle, MessageContent, ApiVersion, ExtraJson,
                        // SchoolCode, UserMapping or IntranetReferenceID throws JSONException,
                        // which is caught below, so the push is dropped; FromModule,
                        // ModuleRecordID and AttachmentUrl default to empty.
                        messageTitle = json.getString("MessageTitle");
                        messageContent = json.getString("MessageContent");
                        apiVersion = json.getInt("ApiVersion");

                        JSONObject extraJSON = new JSONObject(json.getString("ExtraJson"));
                        schoolCode = extraJSON.getString("SchoolCode");

                        JSONObject userMappingJSON = extraJSON.getJSONObject("UserMapping");
                        int intranetReferenceID = extraJSON.getInt("IntranetReferenceID");
                        fromModule = extraJSON.has("FromModule") ? extraJSON.getString("FromModule") : "";
                        moduleRecordID = extraJSON.has("ModuleRecordID") ? extraJSON.getString("ModuleRecordID") : "";
                        attachmentURL = extraJSON.has("AttachmentUrl") ? extraJSON.getString("AttachmentUrl") : "";

                        boolean isChangePwdNoti = fromModule != null && fromModule.equals("changePwd");

                        // trigger a local broadcast about the password change
                        if (isChangePwdNoti) {
                            // The broadcast is sent before the school code and user mapping are
                            // checked, so it fires even when the message is not stored.
                            Intent intent = new Intent("ChangePwdIntent");
                            LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(this);
                            mgr.sendBroadcast(intent);
                        }

                        // This picks the UserMapping key: with ApiVersion 2 or higher it is
                        // student.grade as text, e.g. grade 15 gives "15"; below 2 it is
                        // record.reference.
                        String apiReference = apiVersion >= 2 ? String.valueOf(student.grade) : record.reference;

                        // opt returns null for an absent key, so the message is skipped unless
                        // record.endDate equals SchoolCode and UserMapping has the chosen key.
                        if (!record.endDate.equals(schoolCode) || apiReference == null || userMappingJSON == null || userMappingJSON.opt(apiReference) == null) {
                            // school code does not match or the user mapping has no key matching the reference

                        } else {
                            // A count above zero means this reference was already saved for this
                            // student, so a redelivered push is neither stored nor shown again.
                            long pushCount = pushMessageDao.countPushMessages(intranetReferenceID, student.studentId);

                            if (pushCount == 0) {
                                PushMessage pushMessage = new PushMessage(record.status, student.studentId, schoolCode, intranetReferenceID,
                                        messageTitle, messageContent, nowTimestamp, PushMessage.defaultIsRead, PushMessage.defaultIsReadStatusSent, fromModule, moduleRecordID, attachmentURL);

                                pushMessageDao.insertPushMessage(pushMessage);
                                sendNotification = true;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (sendNotification) {
                    FileUtils.showPushNotification(this, json);
                }
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String notificationBody = "Message Notification Body: " + remoteMessage.getNotification().getBody();
        }
    }

    /**
     * Called if the InstanceID token is updated.
     */
    @Override
    public void onNewToken(String refreshedToken) {
        // Get updated InstanceID token.
        String refreshedTokenAll = "Refreshed token: " + FirebaseInstanceId.getInstance().getToken();

        AccountDao accountDao = new AccountDao(this);
        ArrayList<LeaveRecord> records = accountDao.getAccounts (false);

        // Unlike onMessageReceived, this passes every stored account to FileUtils.setTokenRequireUpdate, not just the first.
        for (LeaveRecord record: records) {
            // Each account is marked as needing its token resent; no token is sent from here.
            FileUtils.setTokenRequireUpdate (this, record, true);
        }
    }
}
