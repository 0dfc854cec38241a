/*
 * Drives the group message screens end to end against the fixture server and its chat WebSocket.
 * Covered are the group and individual lists, a chat's history, sending text, recordings, images
 * and PDFs, a lost socket, starting a one-to-one chat, and a group's info screen. Member objects
 * act as other people's phones on the same socket: they send messages and collect what the server
 * pushes to them. State shared across tests is the static GroupSocketClient instance, the static
 * clip length read by the media player shadow, and the server's socket-down switch. signIn and
 * hangUp put these back before and after each test.
 */
package app.groupmessage;

import static fixture.SignedInTeacher.idle;
import static fixture.SignedInTeacher.idleUntil;
import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.AudioPlayer;
import app.database.CustFlagStore;
import app.database.SchoolFlagDao;
import app.model.TextRecord;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.groupmessage.CreateNewGroupActivity;
import com.ralravik.eclassteacher.groupmessage.GroupMessageImageActivity;
import com.ralravik.eclassteacher.groupmessage.MessageGroupInfoActivity;
import com.ralravik.eclassteacher.main.MainActivity;

import fixture.MainScreen;
import fixture.SignedInTeacher;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import schoolserver.GroupMessageCalls;

/** Group messages (drawer "Group message"): the groups, a chat, a new one-to-one chat, a group's info. */
@RunWith(RobolectricTestRunner.class)
public class GroupMessageTest {
    /**
     * Base64 bytes that the tests write out as file contents: the PDF for a picked form, the clip
     * for a recording, the image for a gallery picture.
     */
    static final String PDF = "JVBERi0xLjEKdHJhaWxlcjw8Pj4KJSVFT0YK";
    static final String M4A = "AAAAFGZ0eXBNNEEgAAAAAE00QSA=";
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4dUIDiBggFAA47gep0w5cVgAAAABJRU5ErkJggg==";
    /** The length the platform's media decoder finds in a clip. */
    static int clipMillis;
    SignedInTeacher t;
    MainActivity main;
    /**
     * True while the server's chat socket is switched off, so hangUp knows to switch it back on.
     */
    boolean socketDown;
    /**
     * Every Member connected during a test, so hangUp can close them all.
     */
    final List<Member> members = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        hangUp(); // a socket another test left open
        clipMillis = 4000;
        // The lambda reads the static field each time a player asks, so a test can change the
        // length between recordings.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(clipMillis, 0));
        t = SignedInTeacher.signIn("tchan");
        main = MainScreen.open(t);
    }

    /** The app's socket (the process's one) and the other members' are closed, the chat socket is up again. */
    @After
    public void hangUp() {
        if (socketDown) {
            down(false);
        }
        GroupSocketClient app = GroupSocketClient.instance;
        // The listener is dropped before the socket closes and the singleton is cleared, so the
        // next test's screen builds its own client.
        if (app != null && app.socketClient.socket != null) {
            app.listener = null;
            app.socketClient.socket.close();
        }
        GroupSocketClient.instance = null;
        members.forEach(WebSocketClient::close);
    }

    @Test
    public void theGroupsShowTheirLatestMessageAndUnreadCountAndCanBeSearched() throws Exception {
        GroupMessageFragment list = openList();
        assertEquals("Group", list.tabs.getTabAt(0).getText());
        assertEquals("Individual", list.tabs.getTabAt(1).getText());
        // Rows read "title | sender: latest | unread". The teacher's own latest message shows its
        // sender as You.
        assertEquals(asList("三年級甲班家長 | You: timetable.pdf | 3", "棋藝學會 | 黃家樂: 星期五練習改在204室。 | 1"), rows(list, 0));
        // Member 3103 posts to group 502. The row must move to the top with the new message and an
        // unread count raised from 1 to 2, without reopening the screen.
        new Member(3103).say(502, "收到");
        idleUntil(() -> rows(list, 0).get(0).equals("棋藝學會 | 張嘉欣: 收到 | 2"));
        search(main, "三年級");
        idleUntil(() -> rows(list, 0).size() == 1 && rows(list, 0).get(0).startsWith("三年級甲班家長"));

        list.tabs.getTabAt(1).select();
        idle();
        assertEquals(asList("何偉文 | 何偉文: 陳老師，志明明天請病假。 | 1"), rows(list, 1));
        search(main, "林"); // individual chats are found by the other person's name
        idleUntil(() -> rows(list, 1).isEmpty());
        search(main, "偉");
        idleUntil(() -> rows(list, 1).size() == 1);
    }

    @Test
    public void withoutOneToOneChatsTheListHasNoIndividualTab() throws Exception {
        String school = t.server.school().getJSONObject("School").getString("SchoolCode");
        // With the school's GroupMessage_ShowOneToOne flag saved as "0" before the list opens, the
        // tab strip is hidden and the pager has a single page.
        new SchoolFlagDao(RuntimeEnvironment.getApplication()).saveFlags(new ArrayList<>(asList(new TextRecord(school, "GroupMessage_ShowOneToOne", "0"))));
        GroupMessageFragment list = openList();
        assertEquals(View.GONE, list.tabs.getVisibility());
        assertEquals(1, list.pagerAdapter.getCount());
    }

    @Test
    public void eachOpeningBringsTheGroupsTheSchoolNowLists() throws Exception {
        openList();
        JSONArray groups = t.server.data.getJSONObject("groupmessage").getJSONArray("Groups");
        groups.getJSONObject(1).getJSONArray("Members").remove(1); // the school takes her out of the chess club, into the choir
        // User 1201, the id the teacher's own messages carry, is added as a member of the third
        // group.
        groups.getJSONObject(2).getJSONArray("Members").put(new JSONObject().put("IntranetUserID", 1201).put("MemberType", "M"));

        MainScreen.drawerItem(main, R.id.nav_home);
        // Leaving for home closes the socket. Waiting for that makes the next opening connect
        // afresh and ask again for the current groups.
        idleUntil(() -> !GroupSocketClient.instance.connected);
        GroupMessageFragment list = (GroupMessageFragment) MainScreen.drawerItem(main, R.id.nav_group_message);
        idleUntil(() -> rows(list, 0).equals(asList("合唱團 | 黃家樂: 下週一午膳時間練歌。 | 1", "三年級甲班家長 | You: timetable.pdf | 3")));
    }

    @Test
    public void theListSaysConnectingUntilTheSocketAnswers() throws Exception {
        // The socket is off before the list opens, so the list can show only its connecting
        // snackbar and no rows.
        down(true);
        GroupMessageFragment list = (GroupMessageFragment) MainScreen.drawerItem(main, R.id.nav_group_message);
        idleUntil(() -> list.snackbar.isShown());
        assertEquals(main.getString(R.string.connecting), text(list.snackbar.getView(), R.id.snackbar_text));
        assertTrue(rows(list, 0).isEmpty());
        // While the socket is unreachable, the app reports the failure through this server call.
        idleUntil(() -> t.server.log.contains("logGroupMessageErrorFromDevice"));

        down(false);
        // Once the socket is back, both groups load and the snackbar goes away.
        idleUntil(() -> rows(list, 0).size() == 2 && !list.snackbar.isShownOrQueued());
    }

    @Test
    public void aTextSentReachesTheGroupsMembersAndComesBackAsTheTeachersMessage() throws Exception {
        // The member connects before the chat opens, so it is on the socket when the teacher
        // sends.
        Member parent = new Member(3101);
        MessagingFragment chat = openChat(openList(), 0);
        assertEquals("三年級甲班家長", ((Toolbar) chat.getView().findViewById(R.id.toolbar)).getTitle());
        // Own messages have no sender part; others start with a name. An image reads [image], a
        // clip reads as its length and a file as its name.
        assertEquals(asList("各位家長好，下星期一起上課時間改為八時正。", "李小芬 收到，謝謝陳老師。", "何偉文 [image]", "張嘉欣 00:04", "timetable.pdf"),
                bubbles(chat));
        // Sending waits until the server has logged that the chat room was entered.
        idleUntil(() -> t.server.log.contains("enterChatroom"));

        chat.messageEditText.setText("明天見");
        chat.chatBoxView.sendButton.performClick();
        // The history held five items, so the sent message is the sixth.
        idleUntil(() -> chat.messageItems.size() == 6);
        assertEquals("明天見", last(bubbles(chat)));
        assertEquals("", chat.messageEditText.getText().toString());
        // The parent's phone receives the server's broadcast, which carries the group id and the
        // message with the teacher's user id and Base64 content.
        JSONObject heard = parent.next().getJSONObject("MethodResult");
        assertEquals(501, heard.getInt("MessageGroupId"));
        JSONObject message = heard.getJSONArray("newMessageAry").getJSONObject(0);
        assertEquals(1201, message.getInt("IntranetUserID"));
        // The content is Base64 of the UTF-8 text, the same encoding Member.say uses.
        assertEquals("明天見", new String(Base64.decode(message.getString("Content"), Base64.DEFAULT), UTF_8));
    }

    @Test
    public void anotherMembersMessageShowsUnderTheNewMessageBubble() throws Exception {
        MessagingFragment chat = openChat(openList(), 0);
        // With the list scrolled to the top, an arriving message shows the new-message bar instead
        // of scrolling.
        chat.messageListView.setSelection(0); // reading the older messages
        idle();
        new Member(3101).say(501, "好的");
        idleUntil(() -> chat.messageItems.size() == 6);
        assertEquals("李小芬 好的", last(bubbles(chat)));
        assertEquals(View.VISIBLE, chat.incomingMessageTextView.getVisibility());
        chat.incomingMessageTextView.performClick();
        assertEquals(View.GONE, chat.incomingMessageTextView.getVisibility());
        // Tapping the bar hides it and scrolls the list down to position 5, the newest item.
        idleUntil(() -> chat.messageListView.getLastVisiblePosition() == 5);
    }

    @Test
    public void anEmptyMessageIsNotSent() throws Exception {
        MessagingFragment chat = openChat(openList(), 0);
        assertEquals(View.GONE, chat.chatBoxView.sendButton.getVisibility()); // the microphone only, until something is typed
        // This click comes with the box empty and the button hidden; the log count below shows it
        // sent nothing.
        chat.chatBoxView.sendButton.performClick();
        chat.messageEditText.setText("好");
        assertEquals(View.VISIBLE, chat.chatBoxView.sendButton.getVisibility());
        chat.chatBoxView.sendButton.performClick();
        idleUntil(() -> chat.messageItems.size() == 6);
        assertEquals(1, t.server.log.stream().filter("saveGroupMessageWithAttachmentByWebSocket"::equals).count());
    }

    @Test
    public void aRecordingNeedsTheMicrophoneAndIsSentOnlyWhenLongerThanASecond() throws Exception {
        MessagingFragment chat = openChat(openList(), 0);
        touchMicrophone(chat, MotionEvent.ACTION_DOWN);
        // Without the permission, touching the microphone first shows the explanation dialog, and
        // accepting it requests RECORD_AUDIO.
        AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.permission_record_audio_explantion), shadowOf(why).getMessage());
        why.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The finger lifts while the request is still pending, which ends that touch without a
        // recording.
        touchMicrophone(chat, MotionEvent.ACTION_UP);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        // 800 ms is under the one-second minimum, so that recording only gives a toast. The 3200
        // ms one is sent and its bubble reads 00:03.
        clipMillis = 800;
        record(chat);
        assertEquals(main.getString(R.string.audio_too_short), ShadowToast.getTextOfLatestToast());
        clipMillis = 3200;
        record(chat);
        idleUntil(() -> chat.messageItems.size() == 6);
        assertEquals("00:03", last(bubbles(chat)));
        assertEquals(1, t.server.log.stream().filter("saveGroupMessageWithAttachmentByWebSocket"::equals).count());
    }

    @Test
    public void aPickedImageIsSentAndOpensFromItsBubble() throws Exception {
        MessagingFragment chat = openChat(openList(), 0);
        // The picture is inserted into the media store, and its file is written at the path the
        // DATA column names, so the returned URI resolves to real bytes.
        ContentValues photo = new ContentValues(); // a picture in the phone's gallery
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_0412.png");
        photo.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri picked = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        try (Cursor where = main.getContentResolver().query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
            where.moveToFirst();
            new File(where.getString(0)).getParentFile().mkdirs();
            Files.write(new File(where.getString(0)).toPath(), Base64.decode(PNG, Base64.DEFAULT));
        }

        // Choice 1 starts an ACTION_PICK picker, and the media store URI is handed back to it as
        // the result.
        ShadowActivity.IntentForResult pick = attach(1);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
        // The picked image waits as a preview in the attachment container until send is pressed.
        assertEquals(1, chat.attachmentContainer.getChildCount());
        chat.chatBoxView.sendButton.performClick();
        // The wait also needs the new item's filePath, which is set once the sent image has a
        // local file.
        idleUntil(() -> chat.messageItems.size() == 6 && chat.messageItems.get(5).filePath != null);
        assertEquals(0, chat.attachmentContainer.getChildCount());
        assertEquals("[image]", last(bubbles(chat)));

        bubble(chat, 5).findViewById(R.id.iv_image).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupMessageImageActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the path of a file that exists on disk.
        assertTrue(new File(viewer.getStringExtra("attachmentPath")).exists());
    }

    @Test
    public void aPickedPdfIsSentUnlessLargerThanTenMegabytes() throws Exception {
        MessagingFragment chat = openChat(openList(), 0);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File scan = new File(downloads, "scan.pdf");
        try (RandomAccessFile f = new RandomAccessFile(scan, "rw")) {
            // One byte over 10 MiB (10485761 bytes). setLength gives the file that size without
            // writing content.
            f.setLength(10 * 1024 * 1024 + 1);
        }
        File form = new File(downloads, "consent_form.pdf");
        Files.write(form.toPath(), Base64.decode(PDF, Base64.DEFAULT));

        ShadowActivity.IntentForResult pick = attach(2);
        // The PDF picker is wrapped: the inner intent, carried in EXTRA_INTENT, asks for
        // application/pdf.
        assertEquals("application/pdf", ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(scan)));
        // The oversized file only produces this toast; the log count below shows that only the
        // small form was sent.
        assertEquals(main.getString(R.string.large_file_size), ShadowToast.getTextOfLatestToast());
        pick = attach(2);
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(form)));
        idleUntil(() -> chat.messageItems.size() == 6);
        assertEquals("consent_form.pdf", last(bubbles(chat)));
        assertEquals(1, t.server.log.stream().filter("saveGroupMessageWithAttachmentByWebSocket"::equals).count());
    }

    @Test
    public void theHistorysImageFileAndClipOpenFromTheirBubbles() throws Exception {
        // The mapping lets the app find application/pdf from the file's extension when it opens
        // the file.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        MessagingFragment chat = openChat(openList(), 0);
        // The history's image and clip get a filePath once their files are on disk; the test waits
        // for both.
        idleUntil(() -> chat.messageItems.get(2).filePath != null && chat.messageItems.get(3).filePath != null);

        bubble(chat, 2).findViewById(R.id.iv_image).performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        GroupMessageImageActivity image = Robolectric.buildActivity(GroupMessageImageActivity.class, viewer).setup().get();
        // The viewer's sender line joins the sender's name and the message time with " - ".
        assertEquals("何偉文 - 2021-03-01 09:00:00", text(image.getWindow().getDecorView(), R.id.tv_sender_name));

        View clip = bubble(chat, 3);
        clip.findViewById(R.id.iv_play_button).performClick();
        AudioPlayer player = AudioPlayer.getInstance();
        // Playback goes through the shared AudioPlayer singleton, and a second tap on the same
        // bubble stops it.
        assertTrue(player.player.isPlaying() && player.isCurrentPath(chat.messageItems.get(3).filePath));
        clip.findViewById(R.id.iv_play_button).performClick();
        assertFalse(player.player.isPlaying());
        idle();

        bubble(chat, 4).findViewById(R.id.tv_content_for_file).performClick(); // fetched on demand
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The file is opened through a chooser whose inner intent views it as a PDF. The
        // downloaded file starts with the PDF signature.
        Intent open = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertTrue(new String(Files.readAllBytes(new File(chat.messageItems.get(4).filePath).toPath()), UTF_8).startsWith("%PDF"));
    }

    @Test
    public void aLostSocketDisablesSendingUntilItIsBack() throws Exception {
        MessagingFragment chat = openChat(openList(), 0);
        // Sending is enabled only while the socket is connected, so the test waits for that before
        // cutting it.
        idleUntil(() -> chat.chatBoxView.sendButton.isEnabled());
        down(true);
        // Both the send button and the microphone's drag frame are disabled while the socket is
        // down.
        idleUntil(() -> !chat.chatBoxView.sendButton.isEnabled() && !chat.chatBoxView.dragFrame.isEnabled());
        assertTrue(chat.snackbar.isShownOrQueued());
        idleUntil(() -> t.server.log.contains("logGroupMessageErrorFromDevice"));

        down(false);
        idleUntil(() -> chat.chatBoxView.sendButton.isEnabled() && !chat.snackbar.isShownOrQueued());
    }

    @Test
    public void aNewChatWithAPersonJoinsTheIndividualList() throws Exception {
        GroupMessageFragment list = openList();
        CreateNewGroupActivity people = openPeople(list);
        // Category headers carry no subtitle, so they appear as a bare name; each person shows
        // name and relation.
        assertEquals(asList("Club", "張嘉欣 | 張芷晴家長 (棋藝學會)",
                "Class", "李小芬 | 李浩然家長 (3A-08)", "何偉文 | 何志明家長 (3A-11)", "林志強 | 林詠詩家長 (3A-20)"), targets(people));
        search(people, "林");
        idleUntil(() -> targets(people).size() == 3);
        RecyclerView shown = people.findViewById(R.id.recycler_view);
        // Picking a person who has no chat yet finishes the people list with RESULT_OK.
        shown.getChildAt(2).performClick();
        idleUntil(people::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(people).getResultCode());

        // Passing that result to the main activity makes the list reload; the new chat has no
        // sender, message or unread count yet.
        shadowOf(main).receiveResult(people.getIntent(), Activity.RESULT_OK, null);
        idleUntil(() -> rows(list, 1).size() == 2);
        assertEquals("林志強 | :  | ", rows(list, 1).get(1));
    }

    @Test
    public void aPersonWithAChatAlreadyGetsTheAlreadyExistsNotice() throws Exception {
        CreateNewGroupActivity people = openPeople(openList());
        RecyclerView shown = people.findViewById(R.id.recycler_view);
        shown.getChildAt(4).performClick(); // 何偉文
        View screen = people.getWindow().getDecorView();
        idleUntil(() -> screen.findViewById(R.id.snackbar_text) != null);
        assertEquals(people.getString(R.string.chatroom_already_exist), text(screen, R.id.snackbar_text));
        assertFalse(people.isFinishing());
        // The notice shows without the create call reaching the server and without closing the
        // people list.
        assertFalse(t.server.log.contains("CreateChatroomForMessaging"));
    }

    @Test
    public void groupInfoShowsTheGroupsNameAndMembers() throws Exception {
        openChat(openList(), 0);
        shadowOf(main).clickMenuItem(R.id.group_info);
        // Robolectric only records started intents, so the info activity is built by hand from the
        // recorded one.
        MessageGroupInfoActivity info = Robolectric.buildActivity(MessageGroupInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GroupInfoFragment shown = (GroupInfoFragment) info.getSupportFragmentManager().getFragments().get(0);
        assertEquals("三年級甲班家長", shown.groupNameView.getText().toString());
        List<String> members = new ArrayList<>();
        for (int i = 0; i < shown.memberAdapter.getCount(); i++) {
            // Each row is bound straight from the adapter, with no layout. The admin label is
            // visible only on the admin's row.
            View row = shown.memberAdapter.getView(i, null, shown.memberListView);
            members.add(text(row, R.id.tv_member_name) + (row.findViewById(R.id.tv_admin_text).getVisibility() == View.VISIBLE ? " (admin)" : ""));
        }
        // Sorting makes the check independent of the adapter's order.
        members.sort(null);
        assertEquals(asList("何偉文", "張嘉欣", "李小芬", "陳美玲 (admin)"), members);
    }

    // ----- the screens, as a hand uses them

    /** The group messages screen from the drawer, once its socket has brought the groups. */
    GroupMessageFragment openList() throws Exception {
        GroupMessageFragment list = (GroupMessageFragment) MainScreen.drawerItem(main, R.id.nav_group_message);
        // The first row appears only after the socket has answered with the groups.
        idleUntil(() -> !rows(list, 0).isEmpty());
        return list;
    }

    /** The chat of this row of the group tab, once its history shows. */
    MessagingFragment openChat(GroupMessageFragment list, int row) throws Exception {
        page(list, 0).recyclerView.getChildAt(row).performClick();
        // The chat is ready once it is the top fragment and its history list is not empty.
        idleUntil(() -> MainScreen.top(main) instanceof MessagingFragment && !((MessagingFragment) MainScreen.top(main)).messageItems.isEmpty());
        return (MessagingFragment) MainScreen.top(main);
    }

    /** The page's list, null before the pager made it. */
    static GroupMessageListFragment page(GroupMessageFragment list, int page) {
        // Each child fragment of the pager is a GroupMessageListFragment, and its page field says
        // which tab it belongs to.
        for (Fragment f : list.getChildFragmentManager().getFragments()) {
            if (((GroupMessageListFragment) f).page == page) {
                return (GroupMessageListFragment) f;
            }
        }
        return null;
    }

    /** A page's rows: "title | sender: latest message | unread count (when any)". */
    static List<String> rows(GroupMessageFragment list, int page) {
        RecyclerView shown = page(list, page) == null ? null : page(list, page).recyclerView;
        List<String> rows = new ArrayList<>();
        for (int i = 0; shown != null && i < shown.getChildCount(); i++) {
            View row = shown.getChildAt(i);
            // The unread part is empty when the count view is hidden.
            rows.add(text(row, R.id.tv_title) + " | " + text(row, R.id.tv_sender) + ": " + text(row, R.id.tv_content) + " | "
                    + (row.findViewById(R.id.tv_count).getVisibility() == View.VISIBLE ? text(row, R.id.tv_count) : ""));
        }
        return rows;
    }

    /** Submits a search in the search box of the screen's toolbar. */
    static void search(Activity screen, String query) {
        ((SearchView) screen.findViewById(R.id.search)).setQuery(query, true);
    }

    /** The chat's bubble at this position, as its list draws it. */
    static View bubble(MessagingFragment chat, int position) {
        // Binding with a null convertView builds a fresh bubble each time, so no earlier view
        // state is reused.
        return chat.messageAdapter.getView(position, null, chat.messageListView);
    }

    /** What each bubble shows, oldest first: the sender (others' only), then the text, image, file name or clip length. */
    static List<String> bubbles(MessagingFragment chat) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < chat.messageAdapter.getCount(); i++) {
            View bubble = bubble(chat, i);
            List<String> parts = new ArrayList<>();
            // Parts are read in a fixed order and only visible ones count, so an own text bubble
            // yields just its text.
            for (int id : new int[] {R.id.tv_sender, R.id.iv_image, R.id.tv_content, R.id.tv_content_for_file, R.id.tv_duration}) {
                View part = bubble.findViewById(id);
                if (part != null && part.getVisibility() == View.VISIBLE) {
                    parts.add(part instanceof ImageView ? "[image]" : ((TextView) part).getText().toString());
                }
            }
            shown.add(String.join(" ", parts));
        }
        return shown;
    }

    /** The attach menu of the chat's toolbar, then this choice (0 photo, 1 image, 2 PDF): the picker it starts. */
    ShadowActivity.IntentForResult attach(int choice) {
        shadowOf(main).clickMenuItem(R.id.attachment);
        idle();
        // Items are clicked by index, so the choice numbers follow the order of the dialog's
        // items.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        idle();
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** A finger on the microphone: down starts a recording, up (on the send side) ends it. */
    static void touchMicrophone(MessagingFragment chat, int action) {
        View mic = chat.chatBoxView.micButton;
        // One MotionEvent at the microphone's centre, sent to the drag frame, which handles the
        // touch for the button.
        chat.chatBoxView.dragFrame.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action,
                mic.getLeft() + mic.getWidth() / 2f, mic.getTop() + mic.getHeight() / 2f, 0));
        idle();
    }

    /** A recording, its file written as the platform's recorder writes it. */
    static void record(MessagingFragment chat) throws Exception {
        touchMicrophone(chat, MotionEvent.ACTION_DOWN);
        // The file is written between down and up. The player shadow then reports its length from
        // clipMillis, not from these bytes.
        Files.write(new File(chat.audioFilePath).toPath(), Base64.decode(M4A, Base64.DEFAULT));
        touchMicrophone(chat, MotionEvent.ACTION_UP);
    }

    /** The individual tab's new chat button: the list of people, once the school sent it. */
    CreateNewGroupActivity openPeople(GroupMessageFragment list) throws Exception {
        list.tabs.getTabAt(1).select();
        idle();
        // The new chat button shows only on the individual tab.
        assertEquals(View.VISIBLE, list.newChatButton.getVisibility());
        list.newChatButton.performClick();
        // The recorded intent is built into the activity by hand. The same intent is later passed
        // back to the main activity as the result.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        CreateNewGroupActivity people = Robolectric.buildActivity(CreateNewGroupActivity.class, intent).setup().get();
        idleUntil(() -> !targets(people).isEmpty());
        return people;
    }

    /** The person list's rows: category headers, and "name | relation" of each person. */
    static List<String> targets(CreateNewGroupActivity people) {
        RecyclerView shown = people.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < shown.getChildCount(); i++) {
            View row = shown.getChildAt(i);
            TextView relation = row.findViewById(R.id.subtitle_text_view);
            // Category headers have no subtitle view, so they appear as the title alone.
            rows.add(text(row, R.id.title_text_view) + (relation != null ? " | " + relation.getText() : ""));
        }
        return rows;
    }

    static String text(View in, int id) {
        return ((TextView) in.findViewById(id)).getText().toString();
    }

    static String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    void down(boolean down) {
        // Switches the fixture server's chat socket off or on; the flag remembers the state for
        // hangUp.
        GroupMessageCalls.socketDown(down);
        socketDown = down;
    }

    /** Another member's phone on the chat socket: it asks for its groups, then keeps what it is sent. */
    class Member extends WebSocketClient {
        final int userId;
        final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();

        Member(int userId) throws Exception {
            // The URL is the one stored in the flags for this teacher, so the member reaches the
            // same socket the app uses.
            super(URI.create(new CustFlagStore(RuntimeEnvironment.getApplication()).findUrl(t.teacherId, "groupMessageWsPath")));
            this.userId = userId;
            members.add(this);
            // connectBlocking waits up to ten seconds, and a failed connection fails the test
            // here.
            assertTrue(connectBlocking(10, SECONDS));
            send(new JSONObject().put("RequestMethod", "getAppGroupListViewData").put("IntranetUserID", userId).toString());
            // The group-list reply is taken off the queue, so later next() calls see only frames
            // that arrive after it.
            next();
        }

        void say(int groupId, String text) throws JSONException {
            send(new JSONObject().put("RequestMethod", "saveGroupMessageWithAttachmentByWebSocket").put("GroupID", groupId)
                    .put("IntranetUserID", userId).put("RecordType", "T").put("Content", Base64.encodeToString(text.getBytes(UTF_8), Base64.DEFAULT))
                    .put("Base64Encoded", 1).put("LastMsgID", 0).put("AttachmentData", "").put("AttachmentDataExt", "").toString());
        }

        JSONObject next() throws InterruptedException {
            // poll returns null if no frame arrives within ten seconds, and the assertion then
            // fails.
            JSONObject frame = frames.poll(10, SECONDS);
            assertNotNull(frame);
            return frame;
        }

        @Override
        public void onMessage(String message) {
            try {
                frames.add(new JSONObject(message));
            } catch (JSONException e) {
                // onMessage cannot throw JSONException, so an unparsable frame is rethrown
                // unchecked with its cause.
                throw new IllegalStateException(e);
            }
        }

        /**
         * The remaining callbacks are required by WebSocketClient and need no action here.
         */
        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception e) {
        }
    }
}
