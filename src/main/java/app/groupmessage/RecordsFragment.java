package app.groupmessage;

import com.ralravik.chatboxview.ChatBoxView;

/**
 * Holds the recorder callbacks of a ChatBoxView. ChatBoxView casts its listener to RecordsListener
 * before each call, so the listener it is given must be one.
 */
public class RecordsFragment {

    public interface RecordsListener extends ChatBoxView.Listener {
        /**
         * The mic button has been dragged and the record timer has started.
         */
        void onRecordStart();

        /**
         * The mic button was released on the send side.
         */
        void onRecordFinish();

        /**
         * The mic button was released on the cancel side.
         */
        void onRecordCancel();

        /**
         * The send button was tapped; text is the edit text's content, which is not cleared.
         */
        void onSend(String text);
    }
}
