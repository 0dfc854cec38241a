/*
 * Robolectric tests for MyFirebaseMessagingService and the FCM token helpers. signIn builds a
 * signed-in teacher and a created service before each test. The tests hand the service
 * RemoteMessage objects built by push and extra, with string values and an ExtraJson holding
 * school code, user mapping and reference id. They then check PushMessageDao, the
 * NotificationManager shadow and the server log. The token tests go from the per-account flag that
 * onNewToken sets in MyPrefsFile, through TokenRetryListener and FileUtils, to
 * RegisterDeviceForApp calls logged by the school server.
 */
package com.ralravik.eclassteacher.includes.pushservices.fcm;

import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.database.AccountDao;
import app.database.PushMessageDao;
import app.message.image.PushMessageFragment;
import app.model.LeaveRecord;
import app.push.register.TokenRetryListener;
import app.util.FileUtils;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.ralravik.eclassteacher.main.MainActivity;

import fixture.MainScreen;
import fixture.SignedInTeacher;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushHandlerTest {
    private SignedInTeacher t;
    private Context app;
    private NotificationManager notifications;
    private MyFirebaseMessagingService service;

    @Before
    public void signIn() throws Exception {
        t = SignedInTeacher.signIn("tchan");
        app = RuntimeEnvironment.getApplication();
        notifications = app.getSystemService(NotificationManager.class);
        service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** A push for this teacher is stored and notified with its picture; tapped, it opens the inbox. */
    @Test
    public void pushForThisTeacherIsStoredAndItsNotificationOpensTheInbox() throws Exception {
        // An attachment URL makes the notification use the big-picture style.
        JSONObject extra = extra("SRPS", "1201", 7106).put("AttachmentUrl", t.server.schoolUrl() + "file/push/sports-day.png");
        service.onMessageReceived(push("午膳通知", "明日午膳改於禮堂進行。", 2, extra));
        idleUntil(() -> shadowOf(notifications).size() == 1);
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        // EXTRA_TEXT holds the message title here, not its content.
        assertEquals("午膳通知", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));

        // The PendingIntent's saved intent starts MainActivity just as tapping the notification
        // would, and the inbox fragment ends on top.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        idle();
        PushMessageFragment inbox = (PushMessageFragment) MainScreen.top(main);
        assertTrue(inbox.messages.stream().anyMatch(m -> m.label.equals("午膳通知")));
    }

    /** Stored only for this teacher's school and mapping (by UserID from ApiVersion 2, else by login), and once. */
    @Test
    public void onlyThisTeachersPushIsStoredOnce() throws Exception {
        // Four pushes are refused: another school code, another UserID, a login mapping under
        // ApiVersion 2, and one without IntranetReferenceID.
        service.onMessageReceived(push("他校", "x", 2, extra("OTHR", "1201", 7107)));
        service.onMessageReceived(push("他人", "x", 2, extra("SRPS", "1202", 7108)));
        service.onMessageReceived(push("舊版", "x", 2, extra("SRPS", "tchan", 7109)));
        JSONObject noReference = extra("SRPS", "1201", 7110);
        noReference.remove("IntranetReferenceID");
        service.onMessageReceived(push("缺欄", "x", 2, noReference));
        assertEquals(0, stored());
        assertEquals(0, shadowOf(notifications).size());

        // The same login mapping is accepted under ApiVersion 1, because mapping by login applies
        // below version 2.
        service.onMessageReceived(push("舊版", "x", 1, extra("SRPS", "tchan", 7109)));
        assertEquals(1, stored());
        // Notifications are cleared first, so a count of zero below proves the repeated reference
        // id 7109 raised no new one.
        notifications.cancelAll();
        service.onMessageReceived(push("舊版", "x", 1, extra("SRPS", "tchan", 7109)));
        assertEquals(1, stored());
        assertEquals(0, shadowOf(notifications).size());
    }

    /** FromModule changePwd makes the open main screen check the password with the school again. */
    @Test
    public void changePwdPushMakesTheMainScreenCheckThePasswordAgain() throws Exception {
        MainScreen.open(t);
        // The check waits until the start-up key checks have settled: PublicKey has been called
        // and matches the ApiKeyVersion count. This gives a fixed baseline.
        idleUntil(() -> count("PublicKey") > 0 && count("PublicKey") == count("ApiKeyVersion"));
        int checks = count("PublicKey");
        service.onMessageReceived(push("密碼已更改", "請重新登入。", 2, extra("SRPS", "1201", 7111).put("FromModule", "changePwd")));
        // The changePwd push makes exactly one more PublicKey request.
        idleUntil(() -> count("PublicKey") == checks + 1);
    }

    /** A new token is to be sent for every account; the token the platform gives is registered with the school. */
    @Test
    public void newTokenIsRegisteredWithTheSchool() throws Exception {
        service.onNewToken("fcm-token-1");
        String flag = "FCM_TOKEN_REQUIRE_UPDATE_" + t.accountId;
        // onNewToken only sets FCM_TOKEN_REQUIRE_UPDATE_<account id>; the registration itself
        // happens later, through TokenRetryListener.
        assertTrue(prefs().getBoolean(flag, false));
        LeaveRecord account = new AccountDao(app).getAccount(t.accountId);

        // Attempt 0, with a task already completed with the token, stands for the platform having
        // answered.
        new TokenRetryListener(0, app, account).onComplete(Tasks.forResult(token("fcm-token-1")));
        // The flag is cleared once the school has accepted the token.
        idleUntil(() -> !prefs().getBoolean(flag, true));
        assertEquals("fcm-token-1", t.server.data.getJSONObject("push").getJSONObject("Devices").getString("tchan"));
        // The registration id is stored under "registration_id" followed by the teacher's login
        // and school code.
        assertEquals("fcm-token-1", prefs().getString("registration_idtchanSRPS", null));
    }

    /** As a login asks for the token (LoginTask): without Google's servers it never comes; five more tries, then nothing. */
    @Test
    public void tokenRequestWithoutGoogleGivesUp() throws Exception {
        LeaveRecord account = new AccountDao(app).getAccount(t.accountId);
        FileUtils.updateFcmToken(app, account, 0);
        // The token task never completes here, so the test waits 1.5 s of real time and expects no
        // registration.
        long end = System.currentTimeMillis() + 1500;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertFalse(t.server.log.contains("RegisterDeviceForApp"));
    }

    /** A registration the school refuses (its session ended) is tried again, up to the fifth attempt. */
    @Test
    public void refusedRegistrationIsRetriedUpToFiveTimes() throws Exception {
        LeaveRecord account = new AccountDao(app).getAccount(t.accountId);
        // Clearing every session makes the school refuse each registration.
        t.server.sessions.clear();
        // Starting at attempt 4 leaves attempts 4 and 5, so exactly two calls are expected. The
        // further 2.5 s wait confirms no third call follows.
        FileUtils.registerFcmToken(app, account, "fcm-token-2", 4);
        idleUntil(() -> count("RegisterDeviceForApp") == 2);
        long end = System.currentTimeMillis() + 2500;
        idleUntil(() -> System.currentTimeMillis() > end);
        assertEquals(2, count("RegisterDeviceForApp"));
    }

    /** The data of an FCM message as the school's push server sends it (values are strings). */
    public static RemoteMessage push(String title, String content, int apiVersion, JSONObject extra) {
        Bundle data = new Bundle();
        data.putString("MessageTitle", title);
        data.putString("MessageContent", content);
        data.putString("ApiVersion", String.valueOf(apiVersion));
        data.putString("ExtraJson", extra.toString());
        return new RemoteMessage(data);
    }

    /**
     * UserMapping maps the given UserID or login to 1, and the reference id is what the service
     * uses to spot repeats.
     */
    public static JSONObject extra(String schoolCode, String mappedUser, int referenceId) throws Exception {
        return new JSONObject().put("SchoolCode", schoolCode).put("UserMapping", new JSONObject().put(mappedUser, 1))
                .put("IntranetReferenceID", referenceId);
    }

    private int stored() {
        return new PushMessageDao(app).getPushMessages(t.teacherId).size();
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    private int count(String method) {
        // The log's monitor is held while it is streamed, since requests can be added while the
        // test polls.
        synchronized (t.server.log) {
            return (int) t.server.log.stream().filter(method::equals).count();
        }
    }

    private static InstanceIdResult token(String token) {
        // The result returns a fixed instance id and only the token varies.
        return new InstanceIdResult() {
            @Override
            public String getId() {
                return "instance-id";
            }

            @Override
            public String getToken() {
                return token;
            }
        };
    }
}
