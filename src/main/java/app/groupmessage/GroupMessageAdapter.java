/*
 * Binds a list of group chat messages to four row layouts: text, image or file bubbles, and voice
 * bubbles, each in one variant for other people's messages and one for the current user's. getView
 * picks the layout from getItemViewType and reuses a recycled row only when its stored view type
 * matches. It then sets date headers, sender names and spacing by comparing each message with the
 * one above it. Voice rows use the object returned by AudioPlayer.getInstance(); a play tap starts
 * playback and an AudioProgressTask that copies the player's position into that row's seek bar
 * until playback stops. Taps on images and files open a viewer or a chooser, or pass the message
 * to the listener when there is no local file yet.
 */
package app.groupmessage;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.groupmessage.GroupMessageImageActivity;
import com.ralravik.eclassteacher.includes.MyApplication;

import app.audio.AudioPlayer;
import app.audio.AudioRecorder;
import app.database.GroupDatabase;
import app.image.ImageLoader;
import app.model.Activity2;
import app.model.GroupMessage;
import app.model.MessageGroup;
import app.util.DateUtils;
import app.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class GroupMessageAdapter extends BaseAdapter {

    /**
     * Used only by file rows whose item has no local path; getView casts it before calling
     * uploadAttachment, so it has to be set before such a row can be tapped.
     */
    public ItemActionListener listener;

    /**
     * A message whose sender recordId equals this user's recordId uses a green layout (type 1 or
     * 3) and never shows a sender name.
     */
    public Activity2 currentUser;
    /**
     * Kept by reference, not copied, so the caller can change items and then call
     * notifyDataSetChanged. An item's index in this list is also its row id and its key in
     * highlightedPositions.
     */
    public ArrayList<GroupMessageItem> messages;

    public MyApplication myApplication;
    public ImageLoader imageLoader;
    /**
     * Maps a row position to whether its background is darkened, and a missing key counts as
     * false. The keys are positions, not messages, so inserting or removing items shifts which
     * message looks highlighted unless the caller rebuilds the map.
     */
    public HashMap<Integer, Boolean> highlightedPositions = new HashMap<>();

    /**
     * Stored as the tag of every inflated row. viewType tells getView whether a recycled row was
     * built for the layout the new position needs.
     */
    public static class BaseViewHolder {
        public int viewType;
        public View topMarginView;
    }

    /**
     * Holder for other people's voice rows; it has no fields beyond the shared audio ones.
     */
    public static class WhiteAudioViewHolder extends AudioViewHolder {
    }

    /**
     * Holder for the user's own voice rows; it also keeps the bubble container.
     */
    public static class GreenAudioViewHolder extends AudioViewHolder {
        public RelativeLayout bubbleLayout;
    }

    /**
     * Shared by both voice layouts so AudioProgressTask can update either one. The seek bar's tag
     * holds the file path of the message the row currently shows.
     */
    public static class AudioViewHolder extends BaseViewHolder {
        public TextView senderView, durationView, timeView, dateView;
        public ImageView playButton;
        public SeekBar seekBar;
        public ProgressBar loadingBar;
        /**
         * Set true when playback starts for this row and on each progress update. It is reset to
         * false on every bind and when polling ends.
         */
        public boolean playing;
    }

    /**
     * Polls the player on a background thread and pushes its position into one row's seek bar. The
     * row can be rebound to another message while audio plays, so each UI-thread callback first
     * checks that the seek bar still carries the path it had when the task was built.
     */
    public class AudioProgressTask extends AsyncTask<Void, Integer, Void> {

        public MediaPlayer player;
        public AudioViewHolder holder;
        /**
         * Snapshot of the seek bar's tag, which getView sets to the item's filePath on every bind.
         */
        public Object boundPath;

        /**
         * Compares by equals, and a null snapshot never counts as bound. Example: a row shows clip
         * A, the user scrolls, and the row is rebound to clip B; the tag is now B, so A's progress
         * no longer moves the bar or changes the icon.
         */
        private boolean isStillBound() {
            return boundPath != null && boundPath.equals(holder.seekBar.getTag());
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                while (player!= null && player.isPlaying()) {
                    // Each position is delivered to onProgressUpdate on the UI thread.
                    publishProgress(player.getCurrentPosition());
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            MyApplication.isDebugMode();
            // Leaves the row alone if it now shows a different message, because that message's own
            // bind has already reset the icon and the bar.
            if (!isStillBound()) return;

            // This runs on the UI thread once polling ends for any reason, pause included, so the
            // icon returns to play while the row still shows this file.
            holder.playButton.setImageResource(R.drawable.icon_play);
            holder.playing = false;

            // Rewind when playback stopped near the end
            if (holder.seekBar.getMax()-holder.seekBar.getProgress() < 100)
                holder.seekBar.setProgress(0);
        }

        /**
         * Records the seek bar's tag at construction, so it must be created while the row is still
         * bound to the file being played.
         */
        public AudioProgressTask(MediaPlayer player, AudioViewHolder holder) {
            this.player = player;
            this.holder = holder;
            this.boundPath = holder.seekBar.getTag();
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (!isStillBound()) return;
            // A setProgress call from code reports fromUser as false, so the seek bar listener
            // does not send this value back to the player as a seek.
            holder.seekBar.setProgress(progress[0]);
            holder.playing = true;
        }
    }

    /**
     * Holder for other people's text, image and file rows; the visibility set in getView decides
     * which of its views appear.
     */
    public static class WhiteTextViewHolder extends BaseViewHolder {
        public TextView senderView, contentView, fileView, timeView, imageTimeView, dateView;
        public ImageView imageView;
        public ProgressBar loadingBar;
    }

    /**
     * Holds the same views as WhiteTextViewHolder plus the bubble container. It is a separate
     * class, so getView has to cast a row's tag to the class that matches its stored viewType.
     */
    public static class GreenTextViewHolder extends BaseViewHolder {
        public TextView senderView, contentView, fileView, timeView, imageTimeView, dateView;
        public ImageView imageView;
        public ProgressBar loadingBar;
        public RelativeLayout bubbleLayout;
    }

    /**
     * filePath is the local copy of the attachment, or null when none is on the device yet. A null
     * path leaves image rows blank, shows a spinner on voice rows and sends file taps to the
     * listener.
     */
    public static class GroupMessageItem {
        public GroupMessage message;
        public Activity2 sender;
        public String filePath;

        public GroupMessageItem(GroupMessage message, Activity2 sender, String filePath) {
            this.message = message;
            this.sender = sender;
            this.filePath = filePath;
        }
    }

    public GroupMessageAdapter(Activity2 currentUser, MessageGroup messageGroup, ArrayList<GroupMessageItem> messages, MyApplication myApplication) {
        this.currentUser = currentUser;
        this.messages = messages;
        this.myApplication = myApplication;
        // Each adapter creates its own ImageLoader for thumbnails.
        imageLoader = new ImageLoader();
    }

    @Override
    public int getCount() {
        // One row per item, with no extra header or footer rows.
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    /**
     * Typed form of getItem, used to read the previous row's message when deciding headers and
     * grouping.
     */
    public GroupMessageItem getMessageItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a message's id changes when items are inserted above it.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        GroupMessageItem item = messages.get(position);
        // Senders are matched by recordId alone; no other field of the two objects is compared.
        Boolean isFromMe = item.sender.recordId == currentUser.recordId;

        if (item.message.type.equals("A")) {
            if (isFromMe)
                return 3;
            else
                return 2;
        } else {
            if (isFromMe)
                return 1;
            else
                return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GroupMessageItem item = messages.get(position);
        GroupMessage message = item.message;

        GroupMessageAdapter.GroupMessageItem prevItem;
        GroupMessage prevMessage;
        // The first row has no predecessor, so it always gets a date header and is never grouped
        // with a row above.
        if (position > 0) {
            prevItem = getMessageItem(position - 1);
            prevMessage = prevItem.message;
        } else {
            prevItem = null;
            prevMessage = null;
        }
        Activity2 sender = item.sender;
        String filePath = item.filePath;

        Date recordTime = message.date;
        String content = message.content;

        // Clock time shown on the bubble; the day is shown separately through dateString.
        String time = new SimpleDateFormat("HH:mm").format(recordTime);
        FileUtils.getLanguage();
        // Used only for days that are neither today nor yesterday; the pattern has no leading
        // zeros on month or day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy年M月d日");
        String senderName = sender.name;
        String dateString;
        Boolean shouldShowBubbleTopMargin = true;

        // dateString becomes the header above a bubble: today, yesterday, the full date, or empty
        // when the message falls on the same calendar day as the one above. Example: rows at 23:50
        // yesterday and 00:10 today get the yesterday and today headers, and a third row at 09:00
        // today gets none.
        if (position == 0) {
            if (DateUtils.isToday(message.date)) {
                dateString = parent.getContext().getString(R.string.today);
            } else {
                Calendar cal = Calendar.getInstance();
                // Yesterday is found by moving the current time back one day and comparing
                // calendar days, so the time of day does not matter.
                cal.add(Calendar.DATE, -1);
                if (DateUtils.isSameDay(message.date, cal.getTime())) {
                    dateString = parent.getContext().getString(R.string.yesterday);
                } else {
                    dateString = format.format(message.date);
                }
            }
        } else {
            // prevMessage is non-null here because position is greater than zero.
            if (DateUtils.isSameDay(message.date, prevMessage.date)) {
                dateString = "";
            } else {
                if (DateUtils.isToday(message.date)) {
                    dateString = parent.getContext().getString(R.string.today);
                } else {
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -1);
                    if (DateUtils.isSameDay(message.date, cal.getTime())) {
                        dateString = parent.getContext().getString(R.string.yesterday);
                    } else {
                        dateString = format.format(message.date);
                    }
                }
            }
        }

        // Consecutive messages from the same sender on the same day form a group, and every
        // message after the first loses the space above it and the sender name. A new date header
        // breaks the group, so the name shows again below it.
        if (prevMessage != null && message.senderId == prevMessage.senderId && dateString.equals("")) {
            shouldShowBubbleTopMargin = false;
            senderName = "";
        }

        // -1 is used when there is no recycled view; it never matches a real type, so a new row is
        // inflated.
        int oldItemViewType;
        if (convertView != null) {
            oldItemViewType = ((GroupMessageAdapter.BaseViewHolder)convertView.getTag()).viewType;
        } else {
            oldItemViewType = -1;

        }
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            GroupMessageAdapter.WhiteTextViewHolder viewHolder;
            // Inflates a fresh row when none was recycled or when the recycled one was built for a
            // different layout; otherwise the cached holder is reused. The branches below set each
            // view's visibility again because a reused row still holds the previous message's
            // state.
            if (convertView == null || oldItemViewType != 0) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_message_item_white, parent, false);
                viewHolder = new GroupMessageAdapter.WhiteTextViewHolder();
                viewHolder.senderView = (TextView) convertView.findViewById(R.id.tv_sender);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.fileView = (TextView) convertView.findViewById(R.id.tv_content_for_file);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.imageTimeView = (TextView) convertView.findViewById(R.id.tv_image_time);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_image);
                viewHolder.loadingBar = (ProgressBar) convertView.findViewById(R.id.pb_loading_image);
                viewHolder.topMarginView = convertView.findViewById(R.id.v_top_margin_view);
                viewHolder.viewType = 0;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupMessageAdapter.WhiteTextViewHolder)convertView.getTag();
            }

            if (shouldShowBubbleTopMargin) {
                viewHolder.topMarginView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.topMarginView.setVisibility(View.GONE);
            }

            if (senderName.equals("")) viewHolder.senderView.setVisibility(View.GONE);
            else {
                viewHolder.senderView.setVisibility(View.VISIBLE);
                viewHolder.senderView.setText(senderName);
            }

            // Plain text: only the text bubble and its normal time label stay visible.
            if (message.type.equals("T")) {
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.loadingBar.setVisibility(View.GONE);
                viewHolder.imageTimeView.setVisibility(View.GONE);
                viewHolder.timeView.setVisibility(View.VISIBLE);
                viewHolder.contentView.setVisibility(View.VISIBLE);
                viewHolder.fileView.setVisibility(View.GONE);
            } else if (message.type.equals("I")){
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.loadingBar.setVisibility(View.VISIBLE);
                viewHolder.fileView.setVisibility(View.GONE);
                if (message.content.equals("")) {
                    viewHolder.contentView.setVisibility(View.GONE);
                    viewHolder.timeView.setVisibility(View.GONE);
                    viewHolder.imageTimeView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.contentView.setVisibility(View.VISIBLE);
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    viewHolder.imageTimeView.setVisibility(View.GONE);
                }

                // Show thumbnail if alrady exists.
                viewHolder.imageView.setImageResource(android.R.color.transparent);
                if (filePath != null) {
                    imageLoader.display(filePath, viewHolder.imageView);
                }

                // Display the full image if tapped by user.
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GroupDatabase db = new GroupDatabase(view.getContext());
                        String attachmentPath = null;
                        if (message.type.equals("I")) {
                            attachmentPath = db.getAttachmentPath(message.id);
                        }

                        if (attachmentPath != null) {
                            Intent intent = new Intent(view.getContext(), GroupMessageImageActivity.class);
                            intent.putExtra("attachmentPath", attachmentPath);
                            intent.putExtra("appGroupMessageID", message.id);
                            // The new screen scales up from the bounds of the tapped thumbnail.
                            androidx.core.app.ActivityOptionsCompat option = androidx.core.app.ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                            Activity activity = null;
                            Context context = view.getContext();
                            // The view's context may wrap the activity, so the chain of base
                            // contexts is followed until an Activity is found. If none is found,
                            // the tap is ignored.
                            while (context instanceof ContextWrapper) {
                                if (context instanceof Activity) {
                                    activity = (Activity) context;
                                    break;
                                }
                                context = ((ContextWrapper) context).getBaseContext();
                            }
                            if (activity != null) {
                                androidx.core.content.ContextCompat.startActivity(activity, intent, option.toBundle());
                            }
                        }
                    }
                });
            } else if (message.type.equals("F")) {
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.loadingBar.setVisibility(View.GONE);
                viewHolder.imageTimeView.setVisibility(View.GONE);
                viewHolder.timeView.setVisibility(View.VISIBLE);
                viewHolder.contentView.setVisibility(View.GONE);
                viewHolder.fileView.setVisibility(View.VISIBLE);
                viewHolder.fileView.setPaintFlags(viewHolder.contentView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
                viewHolder.fileView.setTextColor(parent.getContext().getResources().getColor(R.color.material_blue_500));
                viewHolder.fileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without a local file, the tap is passed to the listener. The cast means
                        // listener must be a MessagingFragment, or this throws
                        // ClassCastException; a null listener throws NullPointerException.
                        if (filePath != null) {
                            File file = new File(filePath);
                            // The authority is the app's package name plus ".fileprovider", which
                            // must match a provider declared for the app. The file must also lie
                            // in a directory that provider exposes, or getUriForFile throws
                            // IllegalArgumentException.
                            Uri fileUri = FileProvider.getUriForFile(v.getContext(), v.getContext().getPackageName() + ".fileprovider", file);
                            // The provider supplies the type, which FileProvider derives from the
                            // file's extension.
                            String mime = v.getContext().getContentResolver().getType(fileUri);

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(fileUri, mime);
                            // Lets the app the user picks read the file through this content URI
                            // for this request only.
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            v.getContext().startActivity(Intent.createChooser(intent, "Open With"));
                        } else {
                            ((MessagingFragment) listener).uploadAttachment(message, position);
                        }
                    }
                });
            }

            // Both text views always receive the content, and the visibility chosen above decides
            // which one the user sees.
            viewHolder.contentView.setText(content);

            viewHolder.fileView.setText(content);

            // The time is written to both labels, so whichever label is visible shows the right
            // value.
            viewHolder.timeView.setText(time);
            viewHolder.imageTimeView.setText(time);

            // An empty string means no header, as decided above.
            if (dateString.equals("")) viewHolder.dateView.setVisibility(View.GONE);
            else {
                viewHolder.dateView.setVisibility(View.VISIBLE);
                viewHolder.dateView.setText(dateString);
            }
        } else if (viewType == 1) {

            // Own message with text, image or file: bound as in type 0, except the sender name is
            // always hidden and the holder also keeps the bubble layout.
            GroupMessageAdapter.GreenTextViewHolder viewHolder;
            if (convertView == null || oldItemViewType != 1) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_message_item_green, parent, false);
                viewHolder = new GroupMessageAdapter.GreenTextViewHolder();
                viewHolder.senderView = (TextView) convertView.findViewById(R.id.tv_sender);
                viewHolder.contentView = (TextView) convertView.findViewById(R.id.tv_content);
                viewHolder.fileView = (TextView) convertView.findViewById(R.id.tv_content_for_file);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.imageTimeView = (TextView) convertView.findViewById(R.id.tv_image_time);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                viewHolder.imageView = (ImageView) convertView.findViewById(R.id.iv_image);
                viewHolder.loadingBar = (ProgressBar) convertView.findViewById(R.id.pb_loading_image);
                viewHolder.topMarginView = convertView.findViewById(R.id.v_top_margin_view);
                viewHolder.viewType = 1;
                viewHolder.bubbleLayout = (RelativeLayout) convertView.findViewById(R.id.rl_group_message_green);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupMessageAdapter.GreenTextViewHolder)convertView.getTag();
            }

            if (shouldShowBubbleTopMargin) {
                viewHolder.topMarginView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.topMarginView.setVisibility(View.GONE);
            }

            viewHolder.senderView.setVisibility(View.GONE); // 不顯示自己的 Sender

            if (message.type.equals("T")) {
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.loadingBar.setVisibility(View.GONE);
                viewHolder.imageTimeView.setVisibility(View.GONE);
                viewHolder.timeView.setVisibility(View.VISIBLE);
                viewHolder.contentView.setVisibility(View.VISIBLE);
                viewHolder.fileView.setVisibility(View.GONE);
            } else if (message.type.equals("I")){
                viewHolder.imageView.setVisibility(View.VISIBLE);
                viewHolder.loadingBar.setVisibility(View.VISIBLE);
                viewHolder.fileView.setVisibility(View.GONE);
                if (message.content.equals("")) {
                    viewHolder.contentView.setVisibility(View.GONE);
                    viewHolder.timeView.setVisibility(View.GONE);
                    viewHolder.imageTimeView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.contentView.setVisibility(View.VISIBLE);
                    viewHolder.timeView.setVisibility(View.VISIBLE);
                    viewHolder.imageTimeView.setVisibility(View.GONE);
                }

                // Show thumbnail if alrady exists.
                viewHolder.imageView.setImageResource(android.R.color.transparent);
                if (filePath != null) {
                    imageLoader.display(filePath, viewHolder.imageView);
                }

                // Display the full image if tapped by user.
                viewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GroupDatabase db = new GroupDatabase(view.getContext());

                        String attachmentPath = null;
                        if (message.type.equals("I")) {
                            attachmentPath = db.getAttachmentPath(message.id);
                        }

                        if (attachmentPath != null) {
                            Intent intent = new Intent(view.getContext(), GroupMessageImageActivity.class);
                            intent.putExtra("attachmentPath", attachmentPath);
                            intent.putExtra("appGroupMessageID", message.id);

                            androidx.core.app.ActivityOptionsCompat option = androidx.core.app.ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
                            Activity activity = null;
                            Context context = view.getContext();
                            while (context instanceof ContextWrapper) {
                                if (context instanceof Activity) {
                                    activity = (Activity) context;
                                    break;
                                }
                                context = ((ContextWrapper) context).getBaseContext();
                            }
                            if (activity != null) {
                                androidx.core.content.ContextCompat.startActivity(activity, intent, option.toBundle());
                            }
                        }
                    }
                });
            } else if (message.type.equals("F")) {
                viewHolder.imageView.setVisibility(View.GONE);
                viewHolder.loadingBar.setVisibility(View.GONE);
                viewHolder.imageTimeView.setVisibility(View.GONE);
                viewHolder.timeView.setVisibility(View.VISIBLE);
                viewHolder.contentView.setVisibility(View.GONE);
                viewHolder.fileView.setVisibility(View.VISIBLE);
                viewHolder.fileView.setPaintFlags(viewHolder.contentView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG );
                viewHolder.fileView.setTextColor(parent.getContext().getResources().getColor(R.color.material_blue_500));
                viewHolder.fileView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Follows the same rules as the file tap in the type 0 branch, with taps
                        // on items without a local path going to the listener.
                        if (filePath != null) {
                            File file = new File(filePath);
                            Uri fileUri = FileProvider.getUriForFile(v.getContext(), v.getContext().getPackageName() + ".fileprovider", file);
                            String mime = v.getContext().getContentResolver().getType(fileUri);

                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(fileUri, mime);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            v.getContext().startActivity(Intent.createChooser(intent, "Open With"));
                        } else {
                            ((MessagingFragment) listener).uploadAttachment(message, position);
                        }
                    }
                });
            }

            viewHolder.contentView.setText(content);

            viewHolder.fileView.setText(content);

            viewHolder.timeView.setText(time);
            viewHolder.imageTimeView.setText(time);

            if (dateString.equals("")) viewHolder.dateView.setVisibility(View.GONE);
            else {
                viewHolder.dateView.setVisibility(View.VISIBLE);
                viewHolder.dateView.setText(dateString);
            }
        } else if (viewType == 2){

            // Other people's voice messages.
            GroupMessageAdapter.WhiteAudioViewHolder viewHolder;

            if (convertView == null || oldItemViewType != 2) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_message_item_white_audio, parent, false);
                viewHolder = new GroupMessageAdapter.WhiteAudioViewHolder();
                viewHolder.senderView = (TextView) convertView.findViewById(R.id.tv_sender);
                viewHolder.durationView = (TextView) convertView.findViewById(R.id.tv_duration);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                viewHolder.playButton = (ImageView) convertView.findViewById(R.id.iv_play_button);
                viewHolder.seekBar = (SeekBar) convertView.findViewById(R.id.sb_seek_bar);
                viewHolder.loadingBar = (ProgressBar) convertView.findViewById(R.id.pb_loading);
                viewHolder.topMarginView = convertView.findViewById(R.id.v_top_margin_view);
                viewHolder.viewType = 2;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupMessageAdapter.WhiteAudioViewHolder)convertView.getTag();
            }


            if (shouldShowBubbleTopMargin) {
                viewHolder.topMarginView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.topMarginView.setVisibility(View.GONE);
            }

            if (senderName.equals("")) viewHolder.senderView.setVisibility(View.GONE);
            else {
                viewHolder.senderView.setVisibility(View.VISIBLE);
                viewHolder.senderView.setText(senderName);
            }
            if (dateString.equals("")) viewHolder.dateView.setVisibility(View.GONE);
            else {
                viewHolder.dateView.setVisibility(View.VISIBLE);
                viewHolder.dateView.setText(dateString);
            }
            viewHolder.timeView.setText(time);

            // For voice messages the content string is shown as the duration label, while the seek
            // bar's range comes from the file itself.
            viewHolder.durationView.setText(content);
            // The tag ties this row to its file for AudioProgressTask. It is set on every bind, so
            // a task started for this row's previous message stops updating it at once.
            viewHolder.seekBar.setTag(filePath);
            // Each bind starts at zero with the play icon, even if this file is playing. If a
            // running task's path still matches, it moves the bar forward again on its next
            // update.
            viewHolder.seekBar.setProgress(0);
            viewHolder.playButton.setImageResource(R.drawable.icon_play);
            viewHolder.playing = false;

            if (filePath != null) {
                viewHolder.loadingBar.setVisibility(View.GONE);
                viewHolder.playButton.setVisibility(View.VISIBLE);

                int duration = AudioRecorder.getAudioDuration(parent.getContext(), filePath);

                // The bar's maximum is the clip's duration, which also sets the scale for the
                // near-end rewind check in AudioProgressTask.
                viewHolder.seekBar.setMax(duration);
                // Returning false lets the seek bar handle touches normally. This replaces the
                // blocking listener a recycled row may still carry from a bind with no file.
                viewHolder.seekBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });

                // A drag seeks the player only when the player's current path is this row's file.
                // On any other row the drag just moves the bar, and the next play tap starts from
                // that point.
                viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        AudioPlayer player = AudioPlayer.getInstance();

                        if (player.isCurrentPath(filePath) && fromUser) {
                            player.player.seekTo(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // One tap toggles playback. If anything is playing it is paused, and if that was
                // this file the tap ends as a pause. Otherwise this file starts from the bar's
                // current position, and a new progress task follows it.
                viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AudioPlayer player = AudioPlayer.getInstance();
                        // player.player is used directly, so the instance must already hold a
                        // MediaPlayer before any voice row is tapped.
                        if (player.player.isPlaying()) {
                            player.player.pause();
                            viewHolder.playButton.setImageResource(R.drawable.icon_play);
                            if (player.isCurrentPath(filePath)) {
                                return;
                            }
                        }

                        try {
                            // Set before play so the flag is already true before the first
                            // progress update arrives.
                            viewHolder.playing = true;
                            // If play throws IOException, the pause icon and the progress task
                            // below are skipped and the error is only printed.
                            player.play(filePath, viewHolder.seekBar.getProgress());
                            viewHolder.playButton.setImageResource(R.drawable.icon_pause);

                            int deviceVersionNumber = Build.VERSION.SDK_INT;
                            // The task gets the raw MediaPlayer and this holder, and it reads the
                            // seek bar's tag now, so the row must still be bound to this file.
                            GroupMessageAdapter.AudioProgressTask task = new GroupMessageAdapter.AudioProgressTask(player.player, viewHolder);
                            // Runs on the thread pool executor so polling does not wait behind
                            // other AsyncTasks queued on the default serial executor.
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });


            } else {
                // With no local file yet, a spinner replaces the play button, and a touch listener
                // that returns true makes the seek bar ignore drags.
                viewHolder.loadingBar.setVisibility(View.VISIBLE);
                viewHolder.playButton.setVisibility(View.INVISIBLE);

                viewHolder.seekBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }
        } else if (viewType == 3){

            // The user's own voice messages: bound as in type 2, except the sender name is always
            // hidden and the holder also keeps the bubble layout.
            GroupMessageAdapter.GreenAudioViewHolder viewHolder;

            if (convertView == null || oldItemViewType != 3) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_message_item_green_audio, parent, false);
                viewHolder = new GroupMessageAdapter.GreenAudioViewHolder();
                viewHolder.senderView = (TextView) convertView.findViewById(R.id.tv_sender);
                viewHolder.durationView = (TextView) convertView.findViewById(R.id.tv_duration);
                viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
                viewHolder.dateView = (TextView) convertView.findViewById(R.id.tv_date);
                viewHolder.playButton = (ImageView) convertView.findViewById(R.id.iv_play_button);
                viewHolder.seekBar = (SeekBar) convertView.findViewById(R.id.sb_seek_bar);
                viewHolder.loadingBar = (ProgressBar) convertView.findViewById(R.id.pb_loading);
                viewHolder.topMarginView = convertView.findViewById(R.id.v_top_margin_view);
                viewHolder.viewType = 3;
                viewHolder.bubbleLayout = (RelativeLayout) convertView.findViewById(R.id.rl_group_message_green);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (GroupMessageAdapter.GreenAudioViewHolder)convertView.getTag();
            }

            if (shouldShowBubbleTopMargin) {
                viewHolder.topMarginView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.topMarginView.setVisibility(View.GONE);
            }

            viewHolder.senderView.setVisibility(View.GONE); // 不顯示自己的 Sender

            if (dateString.equals("")) viewHolder.dateView.setVisibility(View.GONE);
            else {
                viewHolder.dateView.setVisibility(View.VISIBLE);
                viewHolder.dateView.setText(dateString);
            }
            viewHolder.timeView.setText(time);

            viewHolder.durationView.setText(content);
            viewHolder.seekBar.setTag(filePath);
            viewHolder.seekBar.setProgress(0);
            viewHolder.playButton.setImageResource(R.drawable.icon_play);
            viewHolder.playing = false;

            // Same playback, seek and touch wiring as the type 2 branch, driven by this row's
            // filePath.
            if (filePath != null) {
                viewHolder.loadingBar.setVisibility(View.GONE);
                viewHolder.playButton.setVisibility(View.VISIBLE);

                int duration = AudioRecorder.getAudioDuration(parent.getContext(), filePath);

                viewHolder.seekBar.setMax(duration);
                viewHolder.seekBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });

                viewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        AudioPlayer player = AudioPlayer.getInstance();

                        if (player.isCurrentPath(filePath) && fromUser) {
                            player.player.seekTo(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AudioPlayer player = AudioPlayer.getInstance();
                        if (player.player.isPlaying()) {
                            player.player.pause();
                            viewHolder.playButton.setImageResource(R.drawable.icon_play);
                            if (player.isCurrentPath(filePath)) {
                                return;
                            }
                        }

                        try {
                            viewHolder.playing = true;
                            player.play(filePath, viewHolder.seekBar.getProgress());
                            viewHolder.playButton.setImageResource(R.drawable.icon_pause);

                            int deviceVersionNumber = Build.VERSION.SDK_INT;
                            GroupMessageAdapter.AudioProgressTask task = new GroupMessageAdapter.AudioProgressTask(player.player, viewHolder);
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });


            } else {
                viewHolder.loadingBar.setVisibility(View.VISIBLE);
                viewHolder.playButton.setVisibility(View.INVISIBLE);

                viewHolder.seekBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return true;
                    }
                });
            }
        }

        // A row is darkened only when its position maps to true. This runs after every branch, so
        // a recycled row never keeps the previous row's highlight.
        if (highlightedPositions.get(position) == null || !highlightedPositions.get(position)) {
            convertView.setBackgroundColor(parent.getResources().getColor(R.color.transparent));
        } else {
            convertView.setBackgroundColor(parent.getResources().getColor(R.color.transparent_black));
        }
        return convertView;
    }

    // Implemented by GroupMessageFragment, which handles file clicks
    public interface ItemActionListener {}
}
