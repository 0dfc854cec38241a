/*
 * Shows one message group's chat and sends new messages into it. Stored messages are read from
 * GroupDatabase into messageItems, which GroupMessageAdapter displays. Older pages are added at
 * the top when the list reaches its first row, and newer rows are added at the bottom whenever the
 * socket client calls onConnectionChanged. Text, photo, PDF and recorded audio all end in
 * sendMessageRecord, which builds a JSON request and sends it through the shared
 * GroupSocketClient. onCreate must run first, because it loads currentUser, currentMember and
 * messageGroup, which every later callback reads.
 */
package app.groupmessage;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ralravik.chatboxview.ChatBoxView;
import com.ralravik.eclassteacher.groupmessage.MessageGroupInfoActivity;
import com.ralravik.eclassteacher.includes.MyApplication;
import com.ralravik.eclassteacher.main.MainActivity;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import app.audio.AudioPlayer;
import app.audio.AudioRecorder;
import app.database.GroupDatabase;
import app.image.ImageUtil;
import app.model.Activity2;
import app.model.Assessment;
import app.model.GroupMessage;
import app.model.MessageGroup;
import app.util.AppUtils;
import app.util.FileUtils;

/**
 * Acts as listener for three collaborators: the socket client (connection events and new data),
 * the adapter (row actions) and GroupMessageSync (attachment download results). onCreate and
 * onViewCreated register it with each of them.
 */
@TargetApi(11)
public class MessagingFragment extends Fragment implements GroupSocketClient.ConnectionListener, GroupMessageAdapter.ItemActionListener, GroupMessageSync.SyncResultHandler {

    //views
    public View rootView;

    /**
     * The application context cast to MyApplication. It is used for resources, toasts and database
     * access so that no call here depends on the activity being attached.
     */
    public MyApplication application;
    public GroupDatabase messageDatabase;
    /**
     * Loaded in onCreate from the "AppUserInfoID" argument. Its recordId is compared with a sender
     * member's score to decide whether a new message is the user's own.
     */
    public Activity2 currentUser;
    /**
     * The user's membership row in this group. Its recordId is stamped as the sender on every
     * outgoing GroupMessage.
     */
    public Assessment currentMember;
    /**
     * Loaded from the "AppMessageGroupID" argument. recordId keys local database queries, while
     * groupId is the value sent to the server and stored in preferences.
     */
    public MessageGroup messageGroup;

    public CoordinatorLayout messageContainerLayout;
    public ListView messageListView;
    public ChatBoxView chatBoxView;
    public TextView messageEditText;
    /**
     * Kept in ascending messageId order. History pages are inserted at index 0 and new rows are
     * appended at the end, so the first item's messageId is the paging start and the last item's
     * is sent as LastMsgID.
     */
    public ArrayList<GroupMessageAdapter.GroupMessageItem> messageItems;
    /**
     * The same list instance as messageItems, under the name LoadRecordsTask and AttachmentOpener
     * use.
     */
    public ArrayList<GroupMessageAdapter.GroupMessageItem> items;
    /**
     * Holds the same list as messageItems. notifyDataSetChanged must follow every change to that
     * list.
     */
    public GroupMessageAdapter messageAdapter;
    public RelativeLayout attachmentContainer;

    /**
     * Becomes true only when onActivityResult attaches a bitmap preview. clearAttachment resets
     * it. While it is true the send button keeps type 2 even with empty text.
     */
    public Boolean hasPendingAttachment = false;
    /**
     * The decoded and rotated image waiting to be sent. sendTextMessage base64-encodes it into an
     * "I" message.
     */
    public Bitmap pendingBitmap;
    /**
     * Includes the leading dot, because it is cut at lastIndexOf("."). For example,
     * "/pics/IMG_1.jpg" gives ".jpg".
     */
    public String attachmentExtension;
    /**
     * Shown while a PDF is read or an attachment is requested. showProgressBar and hideProgressBar
     * change it on the UI thread.
     */
    public ProgressBar progressBar;

    // For audio recording
    public AudioRecorder audioRecorder;
    /**
     * Set by onRecordStart. It is null when starting failed or the recorder was busy.
     * onRecordFinish and onRecordCancel read it and delete the file.
     */
    public String audioFilePath;

    /**
     * Requests attachment files from the server. Results come back to this fragment's onSuccess
     * and onFailure, or to an AttachmentOpener.
     */
    public GroupMessageSync fileUploader;
    public ImageUtil imageHelper;

    /**
     * Set only in onDestroy. Once it is true, onDisconnected and onError stop scheduling
     * reconnects.
     */
    public boolean isStopped;
    /**
     * True between onPause and onResume. A recording that finishes while paused is discarded
     * rather than sent.
     */
    public boolean isPaused;
    /**
     * Checked in onScroll. While it is true, no history page is fetched.
     */
    public boolean isLoadingHistory = false;
    /**
     * Set once a history query returns no rows. After that, scrolling to the top no longer queries
     * the database.
     */
    public boolean historyExhausted;

    /**
     * The shared client returned by GroupSocketClient.getInstance. This fragment installs itself
     * as its only listener.
     */
    public GroupSocketClient socketMessenger;

    /**
     * Read in onCreate because the snackbar is built later, in onViewCreated.
     */
    public String connectingText;
    /**
     * The "connecting" banner. onError shows it and onConnected dismisses it.
     */
    public Snackbar snackbar;
    /**
     * Alternates with the connection state. onError calls snackbar.show() only while this is false,
     * then sets it. onConnected calls snackbar.dismiss() only while it is true, then clears it. Each
     * call therefore happens once per switch.
     */
    public boolean snackbarDismissed;

    // Counts socket errors
    public int errorCount;

    /**
     * A bubble shown when rows are appended without scrolling. It hides when tapped or when the
     * list end becomes visible.
     */
    public TextView incomingMessageTextView;
    /**
     * The background image behind the message list. onViewCreated sets the grpmsg_bg drawable on
     * it.
     */
    public ImageView backgroundImageView;

    /**
     * The attach-method listener: AttachMethodDialog casts its listener to this type and passes the
     * tapped row of its choices.
     */
    public interface AttachMethodCallback extends AttachMethodDialog.AttachMethodListener {
        /**
         * Per the switch in onOptionsItemSelected, 0 takes a photo, 1 picks an image and 2 picks a
         * PDF. Any other value does nothing.
         */
        void onMethodSelected(int which);
    }

    /**
     * The framework re-creates fragments through this no-argument constructor, so inputs arrive
     * through getArguments() instead.
     */
    public MessagingFragment() {

    }

    /**
     * Loads the user, membership and group from the database by the IDs in the arguments, then
     * builds the uploader, the item list and the adapter. Later callbacks depend on all of these.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The cast requires the application class to be MyApplication.
        application = (MyApplication) getActivity().getApplicationContext();
        messageDatabase = new GroupDatabase(application);
        imageHelper = new ImageUtil();

        // The arguments must be present. A missing key makes getInt return 0, which then becomes
        // the ID used for the lookups.
        Bundle arguments = getArguments();
        int currentUserId = arguments.getInt("AppUserInfoID");
        int messageGroupId = arguments.getInt("AppMessageGroupID");

        currentUser = messageDatabase.getUserInfoByUserId(currentUserId);
        currentMember = messageDatabase.getGroupMemberByUser(messageGroupId, currentUserId);
        messageGroup = messageDatabase.getMessageGroupById(messageGroupId);

        fileUploader = new GroupMessageSync(currentUser, application);
        messageItems = new ArrayList<>();
        // Aliasing rather than copying means that changes made through either name reach the
        // adapter's list.
        items = messageItems;
        messageAdapter = new GroupMessageAdapter(currentUser, messageGroup, messageItems, application);
        // Row actions from the adapter reach this fragment's ItemActionListener methods.
        messageAdapter.listener = this;

        isStopped = false;
        historyExhausted = false;
        connectingText = getActivity().getString(com.ralravik.eClassTeacherTW.R.string.connecting);

        errorCount = 0;
    }

    /**
     * Inflates the layout and sets the toolbar title from the group type.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MyApplication.isDebugBuild();

        rootView = inflater.inflate(com.ralravik.eClassTeacherTW.R.layout.fragment_group_message, container, false);

        // Set up Actionbar
        Toolbar toolbar = (Toolbar) rootView.findViewById(com.ralravik.eClassTeacherTW.R.id.toolbar);

        String title = "";

        // For type 1, the title joins member names with ", ". For example, members "Amy" and "Ben"
        // give "Amy, Ben". Type 0 uses the group's own name, and any other type leaves the title
        // empty.
        if (messageGroup.type == 1) {
            ArrayList<Assessment> groupMembers = messageDatabase.getGroupMembers(messageGroup.recordId, true, currentUser.recordId);

            for (int i = 0; i < groupMembers.size(); i++) {
                Assessment member = groupMembers.get(i);
                // The member's score field is passed as the user ID, the same lookup
                // resolveSenders uses.
                Activity2 userInfo = messageDatabase.getUserInfoByUserId(member.score);

                FileUtils.getLanguage();
                title += userInfo.name;
                // The separator is skipped after the last name, so there is no trailing ", ".
                if (i < groupMembers.size() - 1) {
                    title += ", ";
                }
            }

        } else if (messageGroup.type == 0) {
            FileUtils.getLanguage();
            title = messageGroup.name;
        }

        toolbar.setTitle(title);
        FileUtils.styleToolbar(application, toolbar);
        // Installs the toolbar with the menu icon. The home button then opens the drawer in
        // onOptionsItemSelected.
        AppUtils.setupToolbar((androidx.appcompat.app.AppCompatActivity) getActivity(), toolbar, com.ralravik.eClassTeacherTW.R.drawable.ic_menu_white_24dp, true);

        return rootView;
    }

    /**
     * Binds the subviews and wires the chat box, text and list listeners. It then starts the first
     * load through LoadRecordsTask and connects the shared socket client if it is not yet
     * connected.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        MyApplication.isDebugBuild();

        // Subviews
        messageContainerLayout = (CoordinatorLayout) view.findViewById(com.ralravik.eClassTeacherTW.R.id.group_message_container_layout);
        backgroundImageView = (ImageView) view.findViewById(com.ralravik.eClassTeacherTW.R.id.iv_grpmsg_bg);
        messageListView = (ListView) view.findViewById(com.ralravik.eClassTeacherTW.R.id.message_list_view);
        chatBoxView = (ChatBoxView) view.findViewById(com.ralravik.eClassTeacherTW.R.id.chat_box_view);
        // The edit field lives inside the chat box view, so it is looked up there rather than in
        // the root view.
        messageEditText = (TextView) chatBoxView.findViewById(com.ralravik.eClassTeacherTW.R.id.edit_text);

        attachmentContainer = (RelativeLayout) view.findViewById(com.ralravik.eClassTeacherTW.R.id.rl_attachment_container);
        progressBar = (ProgressBar) view.findViewById(com.ralravik.eClassTeacherTW.R.id.pb_progress_bar);

        incomingMessageTextView = (TextView) view.findViewById(com.ralravik.eClassTeacherTW.R.id.incoming_message_text_view);

        backgroundImageView.setImageDrawable(application.getResources().getDrawable(com.ralravik.eClassTeacherTW.R.drawable.grpmsg_bg));

        // Sets the icons for the mic, clear and send states, an 11 dp size converted to pixels,
        // and the normal and pressed colors.
        chatBoxView.setButtonColors(
                com.ralravik.eClassTeacherTW.R.drawable.ic_mic_white_48dp,
                com.ralravik.eClassTeacherTW.R.drawable.ic_clear_white_48dp,
                com.ralravik.eClassTeacherTW.R.drawable.ic_send_white_48dp,
                FileUtils.dpToPx(11, application),
                com.ralravik.eClassTeacherTW.R.color.send_button_color,
                com.ralravik.eClassTeacherTW.R.color.send_button_on_click_color,
                com.ralravik.eClassTeacherTW.R.color.cancel_button_color,
                com.ralravik.eClassTeacherTW.R.color.cancel_button_on_click_color,
                com.ralravik.eClassTeacherTW.R.color.material_grey_500
        );

        // Set button type
        chatBoxView.setButtonType(1);

        // Set up Listeners
        chatBoxView.setChatBoxViewListener(new RecordsFragment.RecordsListener() {
            // Stops the recorder and deletes the partial file. Without the permission nothing was
            // recorded, so it returns before touching audioRecorder.
            @Override
            public void onRecordCancel() {
                MyApplication.isDebugBuild();

                if (hasAudioPermission(MessagingFragment.this) == false) {
                    // Do nothing.
                    return;
                }

                // The recorder must stop before the file is deleted, or the recorder could still
                // be writing to it.
                audioRecorder.stopRecording();
                if (audioFilePath != null) {
                    File audioFile = new File(audioFilePath);
                    if (audioFile.exists()) {
                        // Okay to delete
                        boolean delete = audioFile.delete();
                        String message = "audio cancel, delete file: " + (delete ? "success" : "fail");
                    }
                }

                MyApplication.isDebugBuild();
            }

            // Stops the recorder. If the file exists, it sends the file when stopRecording
            // succeeded and the fragment is not paused. A failed stop shows audio_too_short. A
            // missing path or file shows record_fail.
            @Override
            public void onRecordFinish() {
                MyApplication.isDebugBuild();

                if (hasAudioPermission(MessagingFragment.this) == false) {
                    // Do nothing.
                    return;
                }

                boolean success = audioRecorder.stopRecording();
                if (audioFilePath != null) {
                    File audioFile = new File(audioFilePath);
                    if (audioFile.exists()) {
                        if (success) {
                            if (!isPaused) {
                                sendAudioFile(audioFile);
                            } else {
                                MyApplication.isDebugBuild();
                            }
                        } else {
                            Toast.makeText(application, com.ralravik.eClassTeacherTW.R.string.audio_too_short, Toast.LENGTH_SHORT).show();
                            MyApplication.isDebugBuild();
                        }

                        // sendAudioFile has already read the bytes into the request before this
                        // point, so the temp file is deleted whether it was sent or not.
                        boolean delete = audioFile.delete();
                        String message = "audio sent, delete file: " + (delete ? "success" : "fail");
                    } else {
                        Toast.makeText(application, com.ralravik.eClassTeacherTW.R.string.record_fail, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(application, com.ralravik.eClassTeacherTW.R.string.record_fail, Toast.LENGTH_SHORT).show();
                }

                MyApplication.isDebugBuild();
            }

            // Without the record-audio permission, shows an explanation dialog whose button is
            // handled by RecordPermissionListener, and records nothing. Otherwise it starts a new
            // recording into a timestamped file.
            @Override
            public void onRecordStart() {
                MyApplication.isDebugBuild();

                if (hasAudioPermission(MessagingFragment.this) == false) {
                    // Explain why the permission is needed
                    androidx.fragment.app.FragmentActivity activity = MessagingFragment.this.getActivity();
                    AlertDialog.Builder builder = new AlertDialog.Builder(MessagingFragment.this.getActivity());
                    builder.setPositiveButton(com.ralravik.eClassTeacherTW.R.string.understand, new RecordPermissionListener(MessagingFragment.this, activity));
                    builder.setMessage(MessagingFragment.this.getString(com.ralravik.eClassTeacherTW.R.string.permission_record_audio_explantion));
                    // The dialog cannot be dismissed without tapping its button, so the
                    // explanation is always acknowledged.
                    builder.setCancelable(false);
                    builder.create().show();
                    return;
                }


                // Start vibrating
                Vibrator v = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
                // Vibrates for 100 ms when recording begins.
                v.vibrate(100);

                // The recorder is created once and reused by later recordings.
                if (audioRecorder == null) {
                    audioRecorder = new AudioRecorder();
                }

                String tempFile = null;

                // The flag is set before the recorder is configured, so a second start while this
                // one is active takes the busy branch.
                if (!audioRecorder.recording) {
                    audioRecorder.recording = true;
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

                    // Names the file audio_yyyyMMdd_HHmmss.m4a inside the audio directory.
                    tempFile = String.format("%s/audio_%s.m4a",
                            AudioRecorder.getAudioDirectory(MyApplication.instance).getAbsolutePath(),
                            dateFormat.format(new Date()));

                    // MediaRecorder requires this order: source, then output format, then encoder
                    // and its settings, then output file, and only then prepare and start.
                    audioRecorder.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    audioRecorder.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    audioRecorder.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                    // Records mono AAC at 16 kHz into an MPEG-4 container, matching the .m4a name
                    // and the extension sent later.
                    audioRecorder.recorder.setAudioSamplingRate(16000);
                    audioRecorder.recorder.setAudioChannels(1);
                    audioRecorder.recorder.setOutputFile(tempFile);

                    try {
                        audioRecorder.recorder.prepare();
                        audioRecorder.recorder.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        MyApplication.isDebugBuild();
                        audioRecorder.recorder.reset();
                        tempFile = null;
                    }

                } else {
                    // recorder is busy
                    MyApplication.isDebugBuild();
                }

                // In the busy case tempFile is still null, so audioFilePath is cleared as well.
                audioFilePath = tempFile;
            }

            // The text may be empty. sendTextMessage still sends when an image is pending.
            @Override
            public void onSend(String text) {
                MyApplication.isDebugBuild();
                sendTextMessage(text);

            }
        });

        // EditText Listeners

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Type 1 is used only when the text is empty and no attachment is pending. Anything
            // else switches to type 2, the same rule clearAttachment applies.
            @Override
            public void afterTextChanged(Editable s) {

                if (s.length() == 0 && !hasPendingAttachment) {
                    chatBoxView.setButtonType(1);
                } else {
                    chatBoxView.setButtonType(2);
                }
            }
        });

        // List View Listeners
        messageListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // The end index at which the bubble was last hidden. Repeated scroll callbacks at the
            // same end therefore do not hide it again.
            int lastEnd = 0;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Reaching the top row loads the next older page, prepends it and keeps the view
            // anchored. Reaching the last row hides the new-message bubble.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // totalItemCount > 0 avoids paging before the first load has filled the list.
                if (firstVisibleItem == 0 && totalItemCount > 0 && !historyExhausted && !isLoadingHistory) {

                    final int groupId = messageGroup.recordId;
                    // startId stays 0 only when no items are loaded. Otherwise it is the oldest
                    // loaded messageId, and the page is fetched relative to it, up to 20 rows.
                    int startId = 0;
                    if (messageItems.size() > 0) {
                        startId = messageItems.get(0).message.messageId;
                    }

                    ArrayList<GroupMessage> messages = messageDatabase.getMessages(groupId, startId, 20);
                    if (messages.size() > 0) {

                        // Both helper lists are index-aligned with messages, so entry i of each
                        // belongs to message i.
                        ArrayList<Activity2> senders = resolveSenders(messages);
                        ArrayList<String> filePaths = resolveAttachmentPaths(messages);

                        final ArrayList<GroupMessageAdapter.GroupMessageItem> items = new ArrayList<GroupMessageAdapter.GroupMessageItem>();
                        for (int i = 0; i < messages.size(); i++) {
                            GroupMessageAdapter.GroupMessageItem item = new GroupMessageAdapter.GroupMessageItem(
                                    messages.get(i),
                                    senders.get(i),
                                    filePaths.get(i)
                            );

                            items.add(item);
                        }

                        // Prepending keeps messageItems in ascending order, because the page
                        // precedes everything already loaded.
                        messageItems.addAll(0, items);
                        messageAdapter.notifyDataSetChanged();

                        if (messages.size() > 0) {
                            // Keeps the row that was at the top in place. For example, after 20
                            // rows are prepended, the old first row sits at index 20.
                            messageListView.setSelection(messages.size());
                        }

                        // Requests any image or audio files in the new page that are not yet on
                        // disk.
                        uploadMissingFiles(messages);

                    } else {
                        // An empty page means nothing older remains, so later scrolls to the top
                        // stop querying.
                        historyExhausted = true;
                    }
                }

                // The index just past the last visible row. For example, firstVisibleItem 30 with
                // 10 visible rows gives 40.
                int end = firstVisibleItem + visibleItemCount;

                // end equals totalItemCount only when the last row is visible. With 40 rows in
                // total, the example above hides the bubble.
                if (end == totalItemCount && lastEnd != end) {
                    lastEnd = end;
                    incomingMessageTextView.setVisibility(View.GONE);
                }

            }
        });

        // A recycled row view gets rebound to another message. If it was playing, the shared
        // player is stopped so that audio does not keep playing for a row that has been reused.
        messageListView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                // The cast assumes the adapter tags every row view with a BaseViewHolder.
                GroupMessageAdapter.BaseViewHolder item = (GroupMessageAdapter.BaseViewHolder) view.getTag();
                if (item instanceof GroupMessageAdapter.AudioViewHolder) {
                    GroupMessageAdapter.AudioViewHolder audioViewHolder = (GroupMessageAdapter.AudioViewHolder) item;
                    if (audioViewHolder.playing) {
                        AudioPlayer.getInstance().stop();
                    }
                }
            }
        });

        // In normal transcript mode the list follows new rows only while it is already scrolled to
        // the bottom.
        messageListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);

        // Set up list view
        messageListView.setAdapter(messageAdapter);

        // Connecting Text View
        snackbar = Snackbar.make(
                messageContainerLayout, connectingText, -2
        ).setAction("Action", null);

        // The snackbar's text view is found by the snackbar_text ID and turned white.
        TextView textView = (TextView) snackbar.getView().findViewById(com.ralravik.eClassTeacherTW.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        // False means the banner is not currently shown, so the first qualifying onError will show
        // it.
        snackbarDismissed = false;

        // text bubble
        incomingMessageTextView.setVisibility(View.GONE);
        incomingMessageTextView.setBackgroundResource(com.ralravik.eClassTeacherTW.R.color.actionbar_color);
        // Tapping the bubble jumps to the newest row and hides the bubble.
        incomingMessageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToBottomDelayed(0);
                incomingMessageTextView.setVisibility(View.GONE);
            }
        });

        // Start Loading
        MyApplication.isDebugBuild();
        // Starts the initial load. onActiveChanged runs the same task again later.
        LoadRecordsTask loadRecordsTask = new LoadRecordsTask(this);
        loadRecordsTask.execute();

        // The client instance is shared. Taking the listener slot routes its callbacks here, and
        // connect is called only when it is not already connected.
        socketMessenger = GroupSocketClient.getInstance(application, currentUser);
        socketMessenger.listener = this;
        if (!socketMessenger.connected) {
            socketMessenger.connect();
        }

        chatBoxView.setButtonEnabled(false);
    }

    /* For receiving intents */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handles three request codes. Code 0 is the camera photo written to the path takePhoto
        // saved. Code 1 is a gallery pick resolved to a file path. Codes 0 and 1 end as a pending
        // bitmap preview. Code 2 is a PDF, which is read, base64-encoded and sent at once.
        FileUtils.applyLocale(application);

        Bitmap bitmap = null;
        ExifInterface exif;
        String filePath = "";
        String extension = "";

        // The camera writes to the EXTRA_OUTPUT file and returns no data, so the path is read back
        // from preferences, where takePhoto stored it before launching.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            SharedPreferences prefs = application.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
            filePath = prefs.getString("MessagingFragment_PhotoPath", "");

            bitmap = imageHelper.decodeScaledBitmap(filePath, 1000, 1000, false);
            // Rotate the bitmap accordingly
            try {
                exif = new ExifInterface(filePath);

                float angle = 0;
                // Only the three rotate values change the angle. Undefined, normal and mirrored
                // orientations leave it at 0.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                switch (orientation) {

                    case ExifInterface.ORIENTATION_ROTATE_90:
                        angle = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        angle = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        angle = 270;
                        break;
                }

                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                // Builds a rotated copy. For example, a 1000x750 bitmap tagged ROTATE_90 becomes
                // 750x1000.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Get extension
            extension = filePath.substring(filePath.lastIndexOf("."));
        }

        // Resolves the picked content URI to a file path through the MediaStore DATA column and
        // decodes it the same way, without the EXIF rotation step.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && intent != null) {
            Uri selectedImage = intent.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getActivity().getContentResolver().query(selectedImage, filePathColumn, null, null, null);

            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            filePath = cursor.getString(columnIndex);
            cursor.close();

            // String picturePath contains the path of selected Image
            bitmap = imageHelper.decodeScaledBitmap(filePath, 1000, 1000, false);

            // Get extension
            extension = filePath.substring(filePath.lastIndexOf("."));
        }

        // Any earlier preview is cleared first, so at most one image is pending.
        if (bitmap != null) {
            clearAttachment(null);

            // Create display view
            View attachmentView = View.inflate(getActivity(), com.ralravik.eClassTeacherTW.R.layout.group_message_attachment_view, null);
            ImageView attachmentImageView = (ImageView) attachmentView.findViewById(com.ralravik.eClassTeacherTW.R.id.iv_attachment);
            final ImageView attachmentDeleteButton = (ImageView) attachmentView.findViewById(com.ralravik.eClassTeacherTW.R.id.iv_delete_button);
            attachmentImageView.setImageBitmap(bitmap);

            // Set Layout params
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            // Pins the preview to the bottom of the attachment container.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            attachmentView.setLayoutParams(layoutParams);

            // Bring the delete button to the front
            attachmentDeleteButton.bringToFront();

            // Set on click listener for deletion button
            attachmentDeleteButton.setOnClickListener(new View.OnClickListener() {
                // Asks for confirmation before removing the preview. Cancelling leaves the
                // attachment pending.
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MessagingFragment.this.getActivity());
                    alertBuilder.setMessage(com.ralravik.eClassTeacherTW.R.string.delete_document_alert);
                    alertBuilder.setPositiveButton(com.ralravik.eClassTeacherTW.R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The button's grandparent is taken as the inflated attachment view,
                            // so this depends on the nesting in group_message_attachment_view.
                            clearAttachment((View) view.getParent().getParent());
                        }
                    });

                    alertBuilder.setNegativeButton(com.ralravik.eClassTeacherTW.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    alertBuilder.setCancelable(true);
                    AlertDialog alert = alertBuilder.create();
                    alert.show();

                }
            });

            // Add view
            attachmentContainer.addView(attachmentView);

            // Set the bitmap and extension
            pendingBitmap = bitmap;
            attachmentExtension = extension;

            // Switching to type 2 lets the user send the image with empty text.
            this.hasPendingAttachment = true;
            chatBoxView.setButtonType(2);

        }

        // handle pdf
        if (requestCode == 2 && resultCode == Activity.RESULT_OK && intent != null) {
            // Stays null when the file exceeds the size limit, which leads to the large_file_size
            // toast.
            String base64 = null;
            try {
                String fileName = null;

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                });


                Uri uri = intent.getData();
                String scheme = uri.getScheme();

                // Used only for non-content schemes, where the URI path is read as a file.
                File file = new File(uri.getPath());

                // For content URIs, the display name comes from OpenableColumns and becomes the
                // message content.
                if (scheme.equals("content")) {
                    String[] projection = {OpenableColumns.DISPLAY_NAME};
                    Cursor cursor = getActivity().getContentResolver().query(uri, projection, null, null, null);
                    cursor.moveToFirst();
                    int nameColIndex = cursor.getColumnIndex(projection[0]);
                    fileName = cursor.getString(nameColIndex);
                    cursor.close();

                    ContentResolver contentResolver = getActivity().getContentResolver();

                    Boolean selectableFile = false;

                    int version = Build.VERSION.SDK_INT;

                    // On API 24+ a document URI may be virtual, with no raw byte stream. Such a
                    // document has to be opened as a typed stream converted to PDF.
                    if (DocumentsContract.isDocumentUri(getActivity(), uri) && Build.VERSION.SDK_INT >= 24) {
                        Cursor returnCursor =
                                getActivity().getContentResolver().query(uri, new String[] { DocumentsContract.Document.COLUMN_FLAGS }, null, null, null);

                        int flags = 0;
                        if (returnCursor.moveToFirst()) {
                            flags = returnCursor.getInt(0);
                        }

                        returnCursor.close();

                        if ((flags & DocumentsContract.Document.FLAG_VIRTUAL_DOCUMENT) != 0) {
                            selectableFile = true;
                        }
                    }

                    if (selectableFile) {
                        // Asks which stream types the provider can convert the document to,
                        // filtered by the PDF MIME type, and opens the first one.
                        String[] streamTypes = contentResolver.getStreamTypes(uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"));

                        if (streamTypes != null && streamTypes.length >= 1) {
                            AssetFileDescriptor assetFileDescriptor = contentResolver.openTypedAssetFileDescriptor(uri, streamTypes[0], null);

                            FileInputStream fileInputStream =  assetFileDescriptor.createInputStream();

                            // 10 MiB, that is 10,485,760 bytes.
                            int maxFileSize = 1024*1024*10;

                            int available = fileInputStream.available();
                            if (available <= maxFileSize) {
                                byte[] byteArray = new byte[Math.min(available, maxFileSize)];
                                fileInputStream.read(byteArray);
                                // Base64.DEFAULT wraps the output with line
                                // breaks.
                                base64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                            }

                            fileInputStream.close();
                        } else {
                            // With no convertible type the exception goes to the catch below, so
                            // nothing is sent and the progress bar is still hidden.
                            throw new FileNotFoundException();
                        }
                    } else {
                        // Normal document
                        InputStream fileStream = getActivity().getContentResolver().openInputStream(uri);
                        int maxFileSize = 1024*1024*10;

                        // Asks for up to one byte more than the limit, so an oversized file is
                        // detected by length. For example, a 10,485,761-byte read fails the check
                        // and leaves base64 null.
                        byte[] byteArray = FileUtils.readAtMost(fileStream, maxFileSize + 1);
                        if (byteArray.length <= maxFileSize) {
                            base64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                        }

                        fileStream.close();
                    }

                } else {
                    FileInputStream fileStream = new FileInputStream(file);
                    int maxFileSize = 1024*1024*10;

                    // For file URIs the size comes from File.length, and the name from the last
                    // path segment.
                    int available = (int) file.length();
                    if (available <= maxFileSize) {
                        byte[] byteArray = new byte[Math.min(available, maxFileSize)];
                        fileStream.read(byteArray);
                        base64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
                    }

                    fileStream.close();
                    fileName = uri.getLastPathSegment();
                }

                if (base64 != null) {
                    // Sent as record type "F" with the file name as content. The extension is
                    // always ".pdf".
                    sendMessageRecord(new GroupMessage(0, fileName, 1, "F", new Date(), currentMember.recordId, messageGroup.recordId), base64, ".pdf");
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(com.ralravik.eClassTeacherTW.R.string.large_file_size), Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            this.hideProgressBar();
        } // End pdf handling
    }



    /**
     * Handles three items. Home opens the drawer, which requires a MainActivity host. Attachment
     * opens the method dialog. Group info starts MessageGroupInfoActivity. Anything else returns
     * false so other handlers may take it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                ((MainActivity) getActivity()).openDrawer();
                return true;

            case com.ralravik.eClassTeacherTW.R.id.attachment:

                AttachMethodDialog dialog = new AttachMethodDialog();
                // The dialog casts its listener to AttachMethodListener, so the callback is
                // attached before show.
                dialog.listener = new AttachMethodCallback() {
                    @Override
                    public void onMethodSelected(int which) {
                        switch (which) {
                            case 0:
                                // take photo
                                takePhoto();
                                break;

                            case 1:
                                // pick photo
                                pickImage();
                                break;

                            case 2:
                                // pick pdf
                                pickPdf();
                                break;

                            default:
                                break;
                        }
                    }
                };

                dialog.show(this.getActivity().getSupportFragmentManager(), null);
                return true;

            case com.ralravik.eClassTeacherTW.R.id.group_info:

                Intent intent = new Intent(getActivity(), MessageGroupInfoActivity.class);
                // Same extra keys as the ones read in onCreate(Bundle).
                intent.putExtra("AppUserInfoID", currentUser.recordId);
                // MessageGroupInfoActivity receives the group's recordId, not its groupId.
                intent.putExtra("AppMessageGroupID", messageGroup.recordId);
                startActivity(intent, null);

                return true;

            default:
                break;
            }

        return false;
    }

    /**
     * Marks the fragment stopped so socket callbacks stop reconnecting, and marks the group's
     * messages read. The listener is cleared only if it still points here, so a newer fragment's
     * registration is kept.
     */
    @Override
    public void onDestroy() {
        MyApplication.isDebugBuild();
        super.onDestroy();
        isStopped = true;
        if (socketMessenger != null && socketMessenger.listener == this) {
            socketMessenger.listener = null;
        }

        messageDatabase.markMessageRead(messageGroup.recordId);
    }

    /**
     * Leaves the chatroom on the server, sets the "is messaging fragment active" flag to false and
     * stops any playing audio. onResume undoes each of these steps.
     */
    @Override
    public void onPause() {
        MyApplication.isDebugBuild();
        super.onPause();
        isPaused = true;

        String request = socketMessenger.requestBuilder.leaveChatroomRequest(messageGroup).toString();
        socketMessenger.sendMessage(request);

        SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is messaging fragment active", false);
        editor.apply();

        AudioPlayer.getInstance().stop();
    }

    /**
     * Re-enters the chatroom and records which school and group are open in preferences.
     */
    @Override
    public void onResume() {
        MyApplication.isDebugBuild();
        super.onResume();
        isPaused = false;
        ((MainActivity) getActivity()).setCheckedMenuItem(14, 0);

        SharedPreferences prefs = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as "<owner>_<groupId>". For example, owner "ABC" and group 12 give "ABC_12".
        editor.putString("group message current school and group", String.format("%s_%d", currentUser.owner, messageGroup.groupId));
        editor.putBoolean("is messaging fragment active", true);
        editor.apply();

        String request = socketMessenger.requestBuilder.enterChatroomRequest(messageGroup).toString();
        socketMessenger.sendMessage(request);
    }

    @Override
    public void onStop() {
        MyApplication.isDebugBuild();
        super.onStop();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(com.ralravik.eClassTeacherTW.R.menu.group_message_mesaging_menu, menu);
    }

    /**
     * Dismisses the banner only if onError showed it. The change is posted to the UI thread
     * because views may only be touched there.
     */
    @Override
    public void onConnected() {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(snackbarDismissed){
                    snackbar.dismiss();
                    snackbarDismissed = false;
                }
            }
        });
    }

    /**
     * Unless the fragment is destroyed, asks the client to reconnect, passing 3.
     */
    @Override
    public void onDisconnected(int code, String reason) {
        MyApplication.isDebugBuild();
        if (!isStopped) {
            MyApplication.isDebugBuild();
            socketMessenger.scheduleReconnect(3);
        }
    }

    // Log the errors to server
    @Override
    public void onError(Exception ex) {
        // errorCount is set to 0 only in onCreate and never reset, so the banner and the disabled
        // button appear from the second error onward.
        errorCount++;
        MyApplication.isDebugBuild();
        String errorMessage = ex.toString();
        MyApplication.isDebugBuild();

        if (!isStopped) {
            if (errorCount > 1) {
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(!snackbarDismissed){
                            snackbar.show();
                            snackbarDismissed = true;
                        }
                        chatBoxView.setButtonEnabled(false);
                    }
                });
            }

            // Send error to server
            GroupMessageSync groupMessageSync = new GroupMessageSync(currentUser, application);
            groupMessageSync.logErrorToServer(errorMessage);

            MyApplication.isDebugBuild();
            socketMessenger.scheduleReconnect(3);
        }
    }

    /**
     * Reads every stored row of this group newer than the last shown messageId, in ascending
     * order, and appends it. It then fetches missing media and marks the group read.
     */
    @Override
    public void onConnectionChanged(Boolean soundEnabled) {
        MyApplication.isDebugBuild();

        // With an empty list, last stays 0, so every row of the group is loaded.
        int last = 0;
        if (messageItems.size() > 0) {
            last = messageItems.get(messageItems.size() - 1).message.messageId;
        }

        GroupDatabase database = this.messageDatabase;
        int groupId = messageGroup.recordId;
        database.openDatabase(database.dbKey);
        ArrayList<GroupMessage> messages = new ArrayList<GroupMessage>();
        String query = "SELECT * FROM group_message WHERE AppMessageGroupID = '" + groupId + "' AND MessageID > '" + last
                + "' ORDER BY MessageID ASC";
        Cursor cursor = database.database.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            do {
                int id = cursor.getInt(cursor.getColumnIndex("AppGroupMessageID"));
                int messageId = cursor.getInt(cursor.getColumnIndex("MessageID"));
                String content = cursor.getString(cursor.getColumnIndex("MessageContent"));
                int readStatus = cursor.getInt(cursor.getColumnIndex("ReadStatus"));
                String recordType = cursor.getString(cursor.getColumnIndex("RecordType"));
                Date dateInput = database.parseDate(cursor.getString(cursor.getColumnIndex("dateInput")));
                int senderId = cursor.getInt(cursor.getColumnIndex("SenderAppMemberID"));
                messages.add(new GroupMessage(id, messageId, content, readStatus, recordType, dateInput, senderId, groupId));
            } while (cursor.moveToNext());
        }
        cursor.close();
        // The database is closed here because resolveSenders and resolveAttachmentPaths open it
        // again.
        database.closeDatabase();

        if (messages.size() > 0) {
            // Refresh last row if not read
            int lastSenderID = messages.get(messages.size() - 1).senderId;
            Assessment lastSender = messageDatabase.getGroupMemberById(lastSenderID);

            appendMessages(messages, lastSender != null && lastSender.score == currentUser.recordId);

            // Upload media
            uploadMissingFiles(messages);

            // Mark as read
            messageDatabase.markMessageRead(messageGroup.recordId);
        }
    }

    /* For loading records */

    @Override
    public void onActiveChanged(Boolean result) {
        // Reloads the list through a new LoadRecordsTask.
        MyApplication.isDebugBuild();
        MyApplication.isDebugBuild();
        LoadRecordsTask loadRecordsTask = new LoadRecordsTask(this);
        loadRecordsTask.execute();
    }


    /* For upload callbacks */

    @Override
    public void onSuccess() {
        // Called after requested attachments arrive. Re-resolves the path of every loaded item and
        // redraws. The path list is index-aligned, so item i gets path i.
        MyApplication.isDebugBuild();

        ArrayList<GroupMessage> messages = new ArrayList<GroupMessage>();
        for (int i = 0; i < messageItems.size(); i++) {
            GroupMessageAdapter.GroupMessageItem item = messageItems.get(i);
            messages.add(item.message);
        }

        ArrayList<String> filePaths = resolveAttachmentPaths(messages);
        for (int i = 0; i < messageItems.size(); i++) {
            GroupMessageAdapter.GroupMessageItem item = messageItems.get(i);
            item.filePath = filePaths.get(i);
        }

        messageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onFailure() {
        // A failed download leaves the items unchanged.
        MyApplication.isDebugBuild();
    }

    // This function will return the actual file paths of a list of messages
    public ArrayList<String> resolveAttachmentPaths(ArrayList<GroupMessage> messages){
        // One entry per message, in the same order. An entry is null when there is no attachment
        // row or the file is gone.
        ArrayList<String> filePaths = new ArrayList<String>();

        messageDatabase.openDatabase(messageDatabase.dbKey);
        // The lookups run inside one transaction.
        messageDatabase.database.beginTransaction();

        for (int i = 0; i < messages.size(); i++) {
            GroupMessage message = messages.get(i);

            String filePath = messageDatabase.getAttachmentPath(message.id);

            // Drop the attachment record if the file no longer exists
            if(filePath != null && !(new File(filePath).exists())){
                MyApplication.isDebugBuild();
                GroupDatabase database = this.messageDatabase;
                int messageId = message.id;
                database.openDatabase(database.dbKey);
                database.database.delete("group_message_attachment", "AppGroupMessageID = " + messageId, null);
                database.closeDatabase();
                filePath = null;
            }

            filePaths.add(filePath);
        }

        // Commits the transaction and closes the database before returning.
        messageDatabase.database.setTransactionSuccessful();
        messageDatabase.database.endTransaction();
        messageDatabase.closeDatabase();

        return filePaths;
    }

    /**
     * Returns one sender per message, in order. A sender whose membership is gone is replaced by a
     * placeholder user, so the list stays aligned with messages.
     */
    public ArrayList<Activity2> resolveSenders(ArrayList<GroupMessage> messages){

        ArrayList<Activity2> senders = new ArrayList<Activity2>();

        messageDatabase.openDatabase(messageDatabase.dbKey);
        messageDatabase.database.beginTransaction();

        for (int i = 0; i < messages.size(); i++) {
            GroupMessage message = messages.get(i);
            Assessment member = messageDatabase.getGroupMemberById(message.senderId);

            Activity2 user = null;

            if (member != null) {
                // The member's score is looked up as the user ID.
                user = messageDatabase.getUserInfoByUserId(member.score);
            } else {
                // The placeholder takes the current user's owner so that school-scoped code sees a
                // consistent value.
                user = new Activity2("(已刪除)", "(Removed)", "", "", 0, "TEMP", 0, currentUser.owner);
            }

            senders.add(user);
        }

        messageDatabase.database.setTransactionSuccessful();
        messageDatabase.database.endTransaction();
        messageDatabase.closeDatabase();

        return senders;
    }

    /**
     * Builds items from the messages and appends them. It then scrolls to the newest row or shows
     * the new-message bubble.
     */
    public final void appendMessages(ArrayList<GroupMessage> messages, Boolean scrolltoBottom) {
        ArrayList<Activity2> senders = resolveSenders(messages);
        ArrayList<String> filePaths = resolveAttachmentPaths(messages);
        final ArrayList<GroupMessageAdapter.GroupMessageItem> items = new ArrayList<GroupMessageAdapter.GroupMessageItem>();

        for (int i = 0; i < messages.size(); i++) {
            GroupMessageAdapter.GroupMessageItem item = new GroupMessageAdapter.GroupMessageItem(
                    messages.get(i),
                    senders.get(i),
                    filePaths.get(i)
            );

            items.add(item);
        }

        messageItems.addAll(items);
        messageAdapter.notifyDataSetChanged();

        if (scrolltoBottom) {
            Handler h = new Handler();
            // The scroll is posted rather than run directly, so it happens after the list has laid
            // out the appended rows.
            h.postDelayed(new ScrollToBottomRunnable(MessagingFragment.this), 0);
        } else {
            incomingMessageTextView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Downloads one message's file on demand. Only an "F" message without a local file is
     * requested, and AttachmentOpener for that list position handles the result. Otherwise the
     * progress bar is hidden right away.
     */
    public void uploadAttachment(GroupMessage message, final int position) {
        MyApplication.isDebugBuild();
        this.showProgressBar();

        ArrayList<GroupMessage> messages = new ArrayList<GroupMessage>();
        messages.add(message);

        ArrayList<String> filePaths = resolveAttachmentPaths(messages);
        ArrayList<GroupMessage> missingMessages = new ArrayList<GroupMessage>();

        for (int i = 0; i < messages.size(); i++) {
            GroupMessage currentMessage = messages.get(i);

            if (currentMessage.type.equals("F") && filePaths.get(i) == null) {
                missingMessages.add(currentMessage);
            }
        }

        if (missingMessages.size() > 0) {
            fileUploader.requestAttachments(messageGroup, missingMessages);
            AttachmentOpener attachmentOpener = new AttachmentOpener(MessagingFragment.this, position);
            fileUploader.setDb(attachmentOpener);
        } else {
            this.hideProgressBar();
        }

    }

    /**
     * Requests "I" and "A" attachments that are not on disk. "F" files are left to
     * uploadAttachment. Results reach this fragment's onSuccess and onFailure.
     */
    public final void uploadMissingFiles(ArrayList<GroupMessage> messages) {
        ArrayList<String> filePaths = resolveAttachmentPaths(messages);
        ArrayList<GroupMessage> missingMessages = new ArrayList<GroupMessage>();

        for (int i = 0; i < messages.size(); i++) {
            GroupMessage message = messages.get(i);

            String messageRecordType = message.type;
            if ((messageRecordType.equals("I") || messageRecordType.equals("A")) && filePaths.get(i) == null ) {
                missingMessages.add(message);
            }
        }

        if (missingMessages.size() > 0) {
            fileUploader.requestAttachments(messageGroup, missingMessages);
            fileUploader.database = this;
        }
    }

    /**
     * Empty text with no pending attachment sends nothing. A pending bitmap makes type "I" with
     * the image data and extension. Otherwise the type is "T" with empty data and extension. For
     * example, empty text plus a photo gives an "I" message with empty content.
     */
    public final void sendTextMessage(String text) {

        GroupMessage message = null;
        String base64Encoded = "";
        String extension = "";
        if (!text.equals("") || hasPendingAttachment) {

            if (hasPendingAttachment) {
                if (pendingBitmap != null) {
                    message = new GroupMessage(0, text, 1, "I", new Date(), currentMember.recordId, messageGroup.recordId);
                    base64Encoded = imageHelper.encodeBase64(pendingBitmap);
                    extension = this.attachmentExtension;
                } else {
                    message = new GroupMessage(0, text, 1, "T", new Date(), currentMember.recordId, messageGroup.recordId);
                }
            } else {
                message = new GroupMessage(0, text, 1, "T", new Date(), currentMember.recordId, messageGroup.recordId);
            }

            sendMessageRecord(message, base64Encoded, extension);
        }

    }

    /**
     * Measures the recording, rejects anything of 1000 ms or shorter, and formats the duration as
     * mm:ss for the content. It then sends the whole file base64-encoded as an "A" message with
     * extension ".m4a".
     */
    public final void sendAudioFile(File audioFile) {
        if (audioFile.exists()) {
            MediaPlayer mp = MediaPlayer.create(application, Uri.parse(audioFile.getAbsolutePath()));
            int duration = mp.getDuration();
            String durationMessage = "audioDuration: " + duration;
            MyApplication.isDebugBuild();
            mp.release();

            // 我們只容許檔案大於一秒就放進來
            if (duration <= 1000) {
                Toast.makeText(application, com.ralravik.eClassTeacherTW.R.string.audio_too_short, Toast.LENGTH_SHORT).show();
                return;
            }

            // Formats the duration as an offset from the epoch in UTC. For example, 75,300 ms
            // gives "01:15". Only the minute-of-hour is shown, so 3,700,000 ms gives "01:40".
            SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Calendar c = Calendar.getInstance();
            c.setTime(new Date(0));
            c.add(Calendar.MILLISECOND, duration);
            Date date = c.getTime();
            String durationStr = formatter.format(date);
            String base64EncodedData =  "";

            try {
                FileInputStream inputStream = new FileInputStream(audioFile);

                // The buffer is the file's full length and is filled by one read. If opening or
                // reading throws, the data stays empty and the message is still sent.
                int bufferSize = (int) audioFile.length();
                byte[] bytes = new byte[bufferSize];

                inputStream.read(bytes);
                inputStream.close();
                base64EncodedData = Base64.encodeToString(bytes, Base64.DEFAULT);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            GroupMessage groupMessage = new GroupMessage(0, durationStr, 1, "A", new Date(), currentMember.recordId, messageGroup.recordId);
            sendMessageRecord(groupMessage, base64EncodedData, ".m4a");
        }

    }

    /**
     * Builds the saveGroupMessageWithAttachmentByWebSocket request and sends it over the socket.
     * The content is sent as UTF-8 base64 with Base64Encoded 1, or raw with 0 if encoding fails.
     */
    public void sendMessageRecord(final GroupMessage message, String base64Data, String extension) {

        int lastId = 0;
        int base64Encoded = 0;
        if (messageItems.size() > 0) {
            lastId = messageItems.get(messageItems.size() - 1).message.messageId;
        }

        // Identity fields come from the socket client's user, not from currentUser.
        Activity2 user = socketMessenger.user;
        JSONObject request = new JSONObject();
        String content;
        try {
            content = Base64.encodeToString(message.content.getBytes("UTF-8"), Base64.DEFAULT);
            base64Encoded = 1;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            content = message.content;
        }

        try {
            request.put("RequestMethod", "saveGroupMessageWithAttachmentByWebSocket");
            request.put("SchoolCode", user.owner);
            request.put("APIKey", MyApplication.apiKey);
            request.put("GroupID", messageGroup.groupId);
            request.put("IntranetUserID", user.level);
            request.put("RecordType", message.type);
            request.put("Content", content);
            request.put("Base64Encoded", base64Encoded);
            // The newest messageId shown, or 0 when the list is empty.
            request.put("LastMsgID", lastId);
            request.put("AttachmentData", base64Data);
            request.put("AttachmentDataExt", extension);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        boolean result = socketMessenger.sendMessage(request.toString());

        // The input and attachment are cleared only after a successful send, so a failed send
        // keeps them. The message is not added to messageItems here.
        if (result) {
            messageEditText.setText("");
            clearAttachment(null);
        }
    }

    /**
     * A null view removes every preview. Otherwise only that view is removed. Either way the
     * pending bitmap is dropped and the button type is reset by the same rule as afterTextChanged.
     */
    public final void clearAttachment(View attachmentView) {
        if (attachmentView == null) {
            attachmentContainer.removeAllViews();
        } else {
            attachmentContainer.removeView(attachmentView);
        }


        this.pendingBitmap = null;
        this.hasPendingAttachment = false;

        if (messageEditText.getText().toString().isEmpty()) {
            chatBoxView.setButtonType(1);
        } else {
            chatBoxView.setButtonType(2);
        }
    }

    /**
     * Launches the camera only when an app can handle the intent. The target file path is saved in
     * preferences first, because the result intent carries no path. If the file cannot be created,
     * nothing is launched.
     */
    public final void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = imageHelper.createImageFile(getActivity());

                String prefs_photoPath = photoFile.getAbsolutePath();
                MyApplication.getPrefsFileName();
                SharedPreferences.Editor edit = application.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
                edit.putString("MessagingFragment_PhotoPath", prefs_photoPath).apply();

            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority must match the FileProvider declared for this package. The camera
                // app writes through this content URI.
                Uri photoURI = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", photoFile);

                takePictureIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoURI);

                // Request code 0 selects the camera branch in onActivityResult.
                MessagingFragment.this.startActivityForResult(takePictureIntent, 0, null);
            }
        }
    }

    public final void pickImage() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 1 selects the gallery branch in onActivityResult.
        MessagingFragment.this.startActivityForResult(photoPickerIntent, 1, null);
    }

    public final void pickPdf() {
        Intent pdfPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pdfPickerIntent.setType("application/pdf");

        // Request code 2 routes the picked document to the PDF branch in onActivityResult.
        Intent chooser = Intent.createChooser(pdfPickerIntent, "Choose File");

        this.startActivityForResult(chooser, 2, null);
    }

    /* For getting permissions */

    public static boolean hasAudioPermission(MessagingFragment fragment) {
        // Compares against 0, which is PackageManager.PERMISSION_GRANTED. The fragment must be
        // attached, because its activity is passed as the context.
        return androidx.core.content.ContextCompat.checkSelfPermission(fragment.getActivity(), "android.permission.RECORD_AUDIO") == 0;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3 && grantResults.length > 0) {
            int result = grantResults[0];
        }
    }

    /* For some simple handling related to UI */
    public final void showProgressBar() {
        // Posts to the UI thread, so it may be called from any thread while the fragment is
        // attached.
        getActivity().runOnUiThread(new ShowProgressRunnable(this));
    }

    public final void hideProgressBar() {

        // Posts to the UI thread, mirroring showProgressBar.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from the UI
     * thread. A delay of 0 still defers the scroll until after pending layout.
     */
    public void scrollToBottomDelayed(long time) {
        Handler h = new Handler();
        h.postDelayed(new ScrollToBottomRunnable(MessagingFragment.this), time);
    }
}
