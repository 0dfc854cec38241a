package app.groupmessage;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import app.database.GroupDatabase;
import app.model.Activity2;
import app.model.Assessment;
import app.model.GroupMessage;
import app.model.MessageGroup;
import app.util.DateUtils;

import app.util.FileUtils;

import com.ralravik.eClassTeacherTW.R;
import com.ralravik.eclassteacher.includes.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Lists message groups with a preview of each group's latest message, its unread count and a time
 * label.
 */
public class GroupMessageListAdapter extends RecyclerView.Adapter {
    // a reference of group messages so that we can update using notifyDataChanged
    public ArrayList<MessageGroup> messages;
    public Activity2 currentUser;
    public GroupDatabase dbHelper;
    public MessageClickListener listener;

    public Context context;

    public GroupMessageListAdapter(Context context, Activity2 currentUser,
                                   ArrayList<MessageGroup> messageGroups) {
        this.context = context;
        this.messages = messageGroups;
        this.currentUser = currentUser;
        dbHelper = new GroupDatabase(context);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public static interface MessageClickListener {
    }

    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        public TextView title, sender, content, date, count;
        public ImageView typeIcon;
        public View background;

        public MessageViewHolder(View itemView) {
            super(itemView);

            background = itemView.findViewById(R.id.background_view);
            title = itemView.findViewById(R.id.tv_title);
            sender = itemView.findViewById(R.id.tv_sender);
            content = itemView.findViewById(R.id.tv_content);
            date = itemView.findViewById(R.id.tv_date);
            count = itemView.findViewById(R.id.tv_count);
            typeIcon = itemView.findViewById(R.id.iv_message_type);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.group_message_list_item, parent, false);
        return new MessageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // get the holder for this recycler view
        final MessageViewHolder ViewHolder = (MessageViewHolder) holder;
        // Each bind opens the database and wraps all reads for this row in one transaction, which
        // is ended and closed at the end of bind.
        dbHelper.openDatabase(dbHelper.dbKey);
        dbHelper.database.beginTransaction();

        // get the details
        MessageGroup message = messages.get(position);

        // get the latest message of this group
        GroupMessage latestMessage = dbHelper.getLatestMessage(message.recordId);
        String date = "";
        Activity2 sender = null; // store the latest sender for all message types
        // if there is a latest message, set the preview information of this group
        if (latestMessage != null) {
            // get the date time Object
            Date d = latestMessage.date;

            // set date format based on whether the date time is today
            boolean isToday = DateUtils.isSameDay(d, new Date());
            SimpleDateFormat sdf;
            // Today's messages show the time only (e.g. "09:30"), older ones the date as
            // yyyy/MM/dd, in the default locale and time zone.
            if (isToday) {
                sdf = new SimpleDateFormat("HH:mm");
            } else {
                sdf = new SimpleDateFormat("yyyy/MM/dd");
            }
            date = sdf.format(d);

            // get the content
            String content = latestMessage.content;
            MyApplication.isDebugMode();

            String tempStr = latestMessage.senderId + "";
            MyApplication.isDebugMode();

            // get and set the sender
            Assessment senderMember =
                    dbHelper.getGroupMemberById(latestMessage.senderId);
            if (senderMember != null) {
                sender = dbHelper.getUserInfoByUserId(senderMember.score);
            }
        }

        // get the title and sender name of the group
        String
                title = "",
                senderName = "";
        // check for subject group chat
        if (message.type == 0) {
            FileUtils.getLanguage();
            title = message.name;
            // check for empty sender
            if (sender != null) {
                // The latest sender is shown as the localized "you" when it is the current user.
                if (sender.recordId == currentUser.recordId) {
                    senderName = context.getResources().getString(R.string.you);
                } else {
                    FileUtils.getLanguage();
                    senderName = sender.name;
                }
            }
        }
        // check for general group chat
        else if (message.type == 1) {
            // if it is a general group (by group member array), get the group member
            ArrayList<Assessment> members =
                    dbHelper.getGroupMembers(message.recordId, true, currentUser.recordId);
            // loop through each of them to set the title
            for (int i = 0; i < members.size(); i++) {
                // get the name of the user
                Assessment member = members.get(i);
                Activity2 user = dbHelper.getUserInfoByUserId(member.score);
                FileUtils.getLanguage();
                title += user.name;
                if (i < members.size() - 1) {
                    // if there are other members
                    title += ", ";
                }
            }

            // check for empty sender
            if (sender != null) {
                if (sender.recordId == currentUser.recordId) {
                    senderName = context.getResources().getString(R.string.you);
                } else {
                    FileUtils.getLanguage();
                    senderName = sender.name;
                }
            }
        }

        String content = "";
        int padding = 0;
        int iconRes = 0;
        if (latestMessage != null) {
            content = latestMessage.content;

            String messageType = latestMessage.type;
            // for images without text, display [image]
            if (messageType.equals("T")) {
                content = latestMessage.content;
            } else if (messageType.equals("I")) {
                content =
                        latestMessage.content.isEmpty() ? context.getResources().getString(R.string.image) :
                                latestMessage.content;
                padding = FileUtils.dpToPx(17, context);
                iconRes = R.drawable.ic_image_white_48dp;
            } else if (messageType.equals("A")) {
                content = latestMessage.content;
                padding = FileUtils.dpToPx(17, context);
                iconRes = R.drawable.ic_mic_white_48dp;
            }
        }

        // get the count number
        int count = dbHelper.countUnreadMessages(message.recordId);
        // Caps the badge: 150 unread shows "99+", 5 shows "5".
        String countStr = count > 99 ? "99+" : "" + count;
        ViewHolder.count.setText(countStr);

        if (count > 0) {
            ViewHolder.count.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the badge's space in the layout.
            ViewHolder.count.setVisibility(View.INVISIBLE);
        }

        // set the values to the holder
        ViewHolder.title.setText(title);
        ViewHolder.sender.setText(senderName);
        ViewHolder.content.setText(content);
        ViewHolder.date.setText(date);
        // Width is set on every bind so a recycled row drops an icon from a previous item. A width
        // of 0 hides it, and the old image is only replaced when a new one is given.
        ViewHolder.typeIcon.getLayoutParams().width = padding;
        if (iconRes != 0) {
            ViewHolder.typeIcon.setImageResource(iconRes);
        }
        ViewHolder.background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Position is read at click time so rows moved since binding open the right
                    // group.
                    int position = ViewHolder.getAdapterPosition();
                    // The listener must be a GroupMessageListFragment, and its groups list must
                    // keep this adapter's order, since the group is taken from there.
                    GroupMessageListFragment f = (GroupMessageListFragment) listener;

                    // get the group
                    MessageGroup m = f.groups.get(position);
                    Fragment messagingFragment = new MessagingFragment();

                    // add the messaging fragment on top of the current one
                    Bundle bundle = new Bundle();
                    bundle.putInt("AppUserInfoID", f.userInfo.recordId);
                    bundle.putInt("AppMessageGroupID", m.recordId);
                    messagingFragment.setArguments(bundle);

                    FragmentTransaction ft = f.getActivity().getSupportFragmentManager().
                            beginTransaction();
                    ft.setTransition(
                            FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // Added over the list rather than replacing it, and put on the back stack so
                    // back returns to the list.
                    ft.add(R.id.fl_main_container, messagingFragment,
                            "MessagingFragment");
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });

        dbHelper.database.setTransactionSuccessful();
        dbHelper.database.endTransaction();
        dbHelper.closeDatabase();
    }
}
