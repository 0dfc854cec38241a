/*
 * Builds a chat input bar from an inflated layout: a text field, a send button, and a mic button
 * that the user drags inside a DragFrameLayout to record. The drag callbacks drive recording:
 * capture starts a one-second timer that shows elapsed time, moving the button across the middle
 * switches it between send and cancel styles, and release stops the timer and reports finish or
 * cancel to the listener. The recording flag, calendar and handler are shared between those
 * callbacks and the timer task. Button backgrounds are rebuilt from the colour and icon resource
 * fields whenever styles are refreshed or enabling changes.
 */
package com.ralravik.chatboxview;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources.ColorIds;
import app.resources.LayoutIds;
import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.groupmessage.RecordsFragment;

import com.ralravik.chatboxview.draglayout.DragFrameLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * A Material Design conversation tool box view.
 *
 */
public class ChatBoxView extends RelativeLayout
{
    //Declare your custom listeners here
    public interface Listener
    {
    }

    /**
     * Each callback casts this listener to RecordsFragment.RecordsListener, so the object passed
     * in must implement that interface as well; null turns all callbacks off.
     */
    public void setChatBoxViewListener(Listener listener)
    {
        this.listener = listener;
    }
    public Listener listener;

    /**
     * Parent of the mic button; the drag callbacks set on it in init start recording, switch sides
     * and end recording.
     */
    public DragFrameLayout dragFrame;

    //Recording layout, shown while recording
    public RelativeLayout recordingLayout;

    //the text input
    public EditText editText;

    //the pre - set button resource variables
    public int padding;
    /**
     * The colour and icon fields hold resource ids, not colour values; they are resolved through
     * getResources only when the drawables are built.
     */
    public int sendColor = ColorIds.send_button_color;
    public int sendClickColor = ColorIds.send_button_on_click_color;
    public int cancelColor = ColorIds.cancel_button_color;
    public int cancelClickColor = ColorIds.cancel_button_on_click_color;
    public int disabledColor = ColorIds.material_grey_500;
    public int micIcon = DrawableIds.ic_mic_white_48dp;
    public int clearIcon = DrawableIds.ic_clear_white_48dp;
    public int sendIcon = DrawableIds.ic_send_white_48dp;

    //shows the elapsed recording time
    public TextView recordTimeText;

    //the mic button
    public ImageView micButton;

    public ImageView sendButton;
    //timer used to record the record time and show it on the screen
    public Calendar calendar;
    /**
     * Read by timerTask on each tick; set true on drag start and false on release, so a tick that
     * is already queued stops itself.
     */
    public boolean recording;
    public Handler handler;
    public Runnable timerTask;
    public LinearLayout cancelView;

    public ChatBoxView(Context context)
    {
        super(context);
        init();
    }

    public ChatBoxView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ChatBoxView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public ChatBoxView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflation must come first, because every findViewById below searches the inflated layout,
     * and refreshButtonStyles needs micButton and sendButton to be found already.
     */
    public final void init()
    {
        inflate(getContext(), LayoutIds.chatbox_layout, this);
        recording = false;
        handler = new Handler();
        timerTask = new Runnable()
        {
            @Override
            public void run()
            {
                if (recording)
                {
                    // The calendar starts at the epoch and is formatted in UTC, so it reads as a
                    // plain duration: 00:00 on the first tick, 01:15 after 75 more seconds. With
                    // no hour field, 61 minutes shows as 01:00.
                    SimpleDateFormat sdf = new SimpleDateFormat("mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    String ts = sdf.format(calendar.getTime());
                    recordTimeText.setText(ts);
                    // The text is taken before the increment, so each tick shows the seconds
                    // counted so far; the task reposts itself every second while recording holds.
                    calendar.add(Calendar.SECOND, 1);
                    handler.postDelayed(this, 1000);
                }
                else
                {
                    // Drops any queued copy of this task so the loop ends once recording is false.
                    handler.removeCallbacks(this);
                }
            }
        };

        dragFrame = findViewById(ViewIds.drag_frame_layout);

        recordingLayout = findViewById(ViewIds.recording_layout);
        editText = findViewById(ViewIds.edit_text);
        recordTimeText = recordingLayout.findViewById(ViewIds.record_time_text_view);
        micButton = findViewById(ViewIds.mic_button);
        sendButton = findViewById(ViewIds.send_button);
        cancelView = findViewById(ViewIds.cancel_view_for_old_version);

        // Applies the default icons, colours and zero padding before any drag can change the mic
        // background.
        refreshButtonStyles();

        dragFrame.setDragFrameController(new DragFrameLayout.DragListener()
        {
            @Override
            public void onDragStart()
            {
                // translationZ needs API 21, so older devices skip the enlarge effect but still
                // record.
                if (Build.VERSION.SDK_INT >= 21)
                    micButton.animate().scaleX(1.4f).scaleY(1.4f).translationZ(50.0f).setDuration(100);
                recording = true;
                recordingLayout.setVisibility(VISIBLE);
                // A fresh calendar at the epoch resets the counter to 00:00 for each recording.
                calendar = Calendar.getInstance();
                calendar.setTime(new Date(0));

                // Posted without delay, so 00:00 appears at once.
                handler.post(timerTask);
                if (listener != null)
                    ((RecordsFragment.RecordsListener) listener).onRecordStart();
            }

            @Override
            public void onSideChanged(boolean snapRight)
            {
                // The right side means keep the recording: send colours and the activated state,
                // which shows the mic icon; the left side switches to cancel colours and the clear
                // icon.
                if (snapRight)
                {
                    // setBackground exists from API 16; below that only the icon changes.
                    if (Build.VERSION.SDK_INT >= 16)
                    {
                        micButton.setBackground(createButtonBackground(sendColor, sendClickColor));
                    }
                    micButton.setActivated(true);
                }
                else
                {
                    if (Build.VERSION.SDK_INT >= 16)
                    {
                        micButton.setBackground(createButtonBackground(cancelColor, cancelClickColor));
                    }
                    micButton.setActivated(false);
                }
            }

            @Override
            public void onDragRelease(boolean snapRight)
            {
                if (Build.VERSION.SDK_INT >= 21)
                    micButton.animate().scaleX(1f).scaleY(1f).translationZ(0f).setDuration(100);
                recording = false;
                // Removing the pending tick stops the timer at once instead of after up to one
                // more second.
                handler.removeCallbacks(timerTask);
                if (Build.VERSION.SDK_INT >= 16)
                    micButton.setBackground(createButtonBackground(sendColor, sendClickColor));
                micButton.setActivated(true);
                // snapRight is the last side reported while dragging: right finishes the
                // recording, left cancels it.
                if (snapRight)
                {
                    if (listener != null)
                        ((RecordsFragment.RecordsListener) listener).onRecordFinish();
                }
                else
                {
                    if (listener != null)
                        ((RecordsFragment.RecordsListener) listener).onRecordCancel();
                }
                recordingLayout.setVisibility(GONE);
            }
        });

        sendButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                if (listener != null)
                {
                    // The text is passed as it is; it may be empty, and the field is not cleared
                    // here.
                    String str = editText.getText().toString();
                    ((RecordsFragment.RecordsListener) listener).onSend(str);
                }
            }
        });
    }

    //set the button icons, padding and colors
    public void setButtonColors(int micIcon,
                                int clearIcon,
                                int sendIcon,
                                int padding,
                                int sendColor,
                                int sendClickColor,
                                int cancelColor,
                                int cancelClickColor,
                                int disabledColor)
    {
        // All nine values replace the current ones; refreshButtonStyles then rebuilds both buttons
        // from them.
        this.micIcon = micIcon;
        this.clearIcon = clearIcon;
        this.sendIcon = sendIcon;

        this.padding = padding;
        this.sendColor = sendColor;
        this.sendClickColor = sendClickColor;
        this.cancelColor = cancelColor;
        this.cancelClickColor = cancelClickColor;
        this.disabledColor = disabledColor;

        refreshButtonStyles();
    }

    public final void refreshButtonStyles()
    {
        //activated shows the mic icon, otherwise the clear icon
        StateListDrawable micDrawable = new StateListDrawable();
        // The activated entry must be added before the empty state set, because a
        // StateListDrawable uses the first entry that matches and the empty set matches every
        // state.
        micDrawable.addState(new int[]{android.R.attr.state_activated}, getResources().getDrawable(micIcon));
        micDrawable.addState(new int[]{}, getResources().getDrawable(clearIcon));

        micButton.setImageDrawable(micDrawable);
        // Activated selects the mic icon from the list above.
        micButton.setActivated(true);

        sendButton.setImageResource(sendIcon);

        if (Build.VERSION.SDK_INT >= 16)
        {
            micButton.setBackground(createButtonBackground(sendColor, sendClickColor));
            sendButton.setBackground(createButtonBackground(sendColor, sendClickColor));
        }
        // Padding is applied on all API levels, unlike the backgrounds.
        micButton.setPadding(padding, padding, padding, padding);
        sendButton.setPadding(padding, padding, padding, padding);
    }

    //whole component enable / disable
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // Disabling the drag frame also stops it from processing drags, so recording cannot start.
        editText.setEnabled(enabled);

        dragFrame.setEnabled(enabled);

        sendButton.setEnabled(enabled);
    }

    //media sending button enable / disable
    public void setButtonEnabled(boolean enabled)
    {
        // Unlike setEnabled, this leaves the text field usable and only greys out the two buttons.
        dragFrame.setEnabled(enabled);

        sendButton.setEnabled(enabled);

        if (enabled)
        {
            if (Build.VERSION.SDK_INT >= 16)
                micButton.setBackground(createButtonBackground(sendColor, sendClickColor));
            if (Build.VERSION.SDK_INT >= 16)
                sendButton.setBackground(createButtonBackground(sendColor, sendClickColor));
        }
        else
        {
            // Using disabledColor for both states means pressing a disabled button shows no
            // change.
            if (Build.VERSION.SDK_INT >= 16)
                micButton.setBackground(createButtonBackground(disabledColor, disabledColor));
            if (Build.VERSION.SDK_INT >= 16)
                sendButton.setBackground(createButtonBackground(disabledColor, disabledColor));
        }
    }

    public final StateListDrawable createButtonBackground(int color, int clickColor)
    {
        // Each call creates new drawables, so no two buttons share a background instance.
        ShapeDrawable colorDrawable = new ShapeDrawable(new OvalShape());
        colorDrawable.getPaint().setColor(getResources().getColor(color));
        ShapeDrawable colorDrawableOnClick = new ShapeDrawable(new OvalShape());
        colorDrawableOnClick.getPaint().setColor(getResources().getColor(clickColor));
        StateListDrawable stateListDrawable = new StateListDrawable();
        // The pressed entry must come before the empty state set, which matches everything.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, colorDrawableOnClick);
        stateListDrawable.addState(new int[]{}, colorDrawable);
        return stateListDrawable;
    }

    //1 hides the send button, 2 shows it, other values change nothing
    public void setButtonType(int type)
    {
        // Only the send button changes; the mic button stays as it is.
        switch (type)
        {
            case 2:
                sendButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                sendButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
