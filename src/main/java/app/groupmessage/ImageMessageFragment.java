/*
 * Shows one group-message image full screen in a zoomable view, overlaid with the message text and
 * the sender's name and date, and lets the user save the displayed picture as a JPEG. onCreate
 * reads attachmentPath and appGroupMessageID from the arguments, then loads the message and its
 * sender from the local database. onViewCreated fills the overlay and decodes the image from
 * attachmentPath. A single tap toggles the overlay. The download menu item writes the picture
 * through MediaStore on Android 10 and later, and to a file in the app's image directory on
 * earlier versions.
 */
package app.groupmessage;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

import app.database.GroupDatabase;
import app.image.ImageUtil;
import app.model.Activity2;
import app.model.Assessment;
import app.model.GroupMessage;
import app.util.AppUtils;
import app.util.FileUtils;

public class ImageMessageFragment extends Fragment {

    /**
     * Local AppGroupMessageID taken from the arguments; 0 when the key is missing.
     */
    public int appGroupMessageId;

    public Activity2 senderUser;
    public GroupMessage message;
    public GroupDatabase dbHelper;

    public RelativeLayout messageContainer;
    public ImageViewTouch imageView;
    public ImageUtil imageLoader;

    /**
     * Path of the image file to show; stays null when no arguments were given.
     */
    public String attachmentPath=null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_message_image, container, false);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        toolbar.setTitle("");
        AppUtils.setupToolbar((AppCompatActivity) requireActivity(), toolbar, R.drawable.ic_arrow_back_white_24dp, true);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null){
            attachmentPath = args.getString("attachmentPath");
            appGroupMessageId = args.getInt("appGroupMessageID", 0);
        }
        // Required for onCreateOptionsMenu and onOptionsItemSelected to be called for this
        // fragment.
        setHasOptionsMenu(true);
        imageLoader = new ImageUtil();
        dbHelper = new GroupDatabase(requireActivity());

        int appGroupMessageId = this.appGroupMessageId;

        GroupMessage currentMessage = null;

        dbHelper.openDatabase(dbHelper.dbKey);
        String query = "SELECT * FROM group_message WHERE AppGroupMessageID = '" + appGroupMessageId + "'";
        SQLiteDatabase database = dbHelper.database;
        Cursor cur = database.rawQuery(query, null);

        if (cur.moveToFirst()) {
            do {
                int messageId = cur.getInt(cur.getColumnIndex("MessageID"));
                String messageContent = cur.getString(cur.getColumnIndex("MessageContent"));
                int readStatus = cur.getInt(cur.getColumnIndex("ReadStatus"));
                String recordType = cur.getString(cur.getColumnIndex("RecordType"));
                String dateInput_temp = cur.getString(cur.getColumnIndex("dateInput"));
                Date dateInput = dbHelper.parseDate(dateInput_temp);
                int senderAppMemberId = cur.getInt(cur.getColumnIndex("SenderAppMemberID"));
                int appMessageGroupId = cur.getInt(cur.getColumnIndex("AppMessageGroupID"));

                // If several rows matched, each iteration overwrites currentMessage, so the last
                // row read wins.
                currentMessage = new GroupMessage(appGroupMessageId, messageId, messageContent, readStatus, recordType, dateInput, senderAppMemberId, appMessageGroupId);
            } while (cur.moveToNext());
        }
        cur.close();
        dbHelper.closeDatabase();
        message = currentMessage;

        // no stored message with this ID: leave the sender unset
        if (message != null) {
            // Resolves the sender in two lookups, from member to user; the member must be found,
            // since its score is read directly as the user id.
            Assessment senderMember = dbHelper.getGroupMemberById(message.senderId);
            senderUser = dbHelper.getUserInfoByUserId(senderMember.score);
        }
    }
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()){
            // The toolbar's back arrow arrives as android.R.id.home and is treated as a back
            // press.
            case android.R.id.home:
                requireActivity().onBackPressed();
                return true;

            case R.id.download_photo:
                FileOutputStream out = null;
                Uri imageUri = null;
                try {
                    // The file name joins a JPEG_ prefix, a yyyyMMdd_HHmmss timestamp and a
                    // trailing underscore; on older versions createTempFile also adds generated
                    // characters before the extension.
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    String imageFileName = "JPEG_" + timeStamp + "_";

                    // Only the branch for versions before Android 10 writes into this directory.
                    File file = ImageUtil.getImageDir(requireContext());

                    // From Android 10 (API 29) the picture is inserted through MediaStore under
                    // Pictures/<other_variant_image_path>; earlier versions create a temp file
                    // directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        String folderForOtherVariant = requireContext().getString(R.string.other_variant_image_path);

                        ContentResolver resolver = requireContext().getContentResolver();
                        ContentValues contentValues = new ContentValues();
                        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName + ".jpg");
                        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpg");
                        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + folderForOtherVariant);

                        // The returned Uri is kept so the catch block can delete the MediaStore
                        // entry if anything later fails.
                        imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                        // The cast expects the resolver's stream to be a FileOutputStream; any
                        // other type throws ClassCastException, which the catch block handles like
                        // any other failure.
                        out = (FileOutputStream) resolver.openOutputStream(imageUri);
                    } else {
                        File image = File.createTempFile(imageFileName, ".jpeg", file);
                        out = new FileOutputStream(image);

                        // Asks the media scanner to index the new file; ImageScanListener receives
                        // the completion.
                        MediaScannerConnection.scanFile(requireContext(), new String[]{image.getPath()}, new String[]{"image/jpeg"}, new ImageScanListener(this));
                    }

                    // The drawing cache captures what the view currently shows, including zoom,
                    // rather than re-reading attachmentPath; 100 is the highest JPEG quality.
                    imageView.setDrawingCacheEnabled(true);
                    if (imageView.getDrawingCache().compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                        if (MyApplication.isDebugBuild()) {
                            String str = "save image to " + file;
                        }
                        // The success toast appears only when compress reports success; an exception
                        // is printed, a failure toast is shown, and the item still counts as handled.
                        Toast.makeText(requireContext(), requireContext().getResources().getString(R.string.download_success), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (imageUri != null) {
                        requireContext().getContentResolver().delete(imageUri, null, null);
                    }
                    Toast.makeText(requireContext(), requireContext().getResources().getString(R.string.photo_download_error), Toast.LENGTH_SHORT).show();
                }

                // Closes the stream whether or not saving succeeded; errors from close are only
                // printed.
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
            default:
                // Other items return false, so other handlers can process them.
                return false;
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The inflated push_message_menu must contain download_photo for the save action to
        // appear.
        inflater.inflate(R.menu.push_message_menu, menu);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        imageView = view.findViewById(R.id.iv_touchimageview);
        messageContainer = view.findViewById(R.id.rl_message_content_container);

        TextView messageContentTextView = (TextView) messageContainer.findViewById(R.id.tv_message_content);
        TextView senderNameTextView = (TextView) messageContainer.findViewById(R.id.tv_sender_name);

        messageContentTextView.setMovementMethod(new ScrollingMovementMethod());

        // The overlay text is filled only when both the message and its sender were found;
        // otherwise the text views stay as inflated.
        if (message != null && senderUser != null){
            String messageContent = message.content;
            messageContentTextView.setText(messageContent);
            // An empty message hides the content view, so only the sender line is shown.
            if(messageContent.equals("")){
                messageContentTextView.setVisibility(View.GONE);
            }

            FileUtils.getLanguage();

            // The sender line reads as the name, a dash, then the message date formatted by
            // dbHelper.
            senderNameTextView.setText(senderUser.name + " - " + dbHelper.formatDate(message.date));
        }

        if (MyApplication.isDebugBuild()) {
            AppUtils.newStringBuilder( "imagePath: ").append(attachmentPath).toString();
        }
        // The image always comes from attachmentPath, even when the message lookup found nothing.
        Bitmap bitmap = imageLoader.decodeScaledBitmap(attachmentPath,1,1,true);
        imageView.setImageBitmap(bitmap, imageView.getImageViewMatrix(), -1, -1);
        imageView.setSingleTapListener(
                new ImageViewTouch.OnImageViewTouchSingleTapListener() {
                    @Override
                    public void onSingleTapConfirmed() {
                        // Each confirmed tap switches the overlay between VISIBLE and GONE, so the
                        // image can be viewed unobstructed.
                        if (messageContainer.getVisibility() == View.VISIBLE) {
                            messageContainer.setVisibility(View.GONE);
                        } else {
                            messageContainer.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }
}
