/*
 * Selects the last row of the fragment's message list, scrolling it to the newest message. It does
 * nothing while messageItems is empty.
 */
package app.groupmessage;

public class ScrollToBottomRunnable implements Runnable {

    private final MessagingFragment fragment;

    public ScrollToBottomRunnable(MessagingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if(fragment.messageItems.size() > 0 && fragment.messageItems.size() > 0){
            fragment.messageListView.setSelection(fragment.messageItems.size() - 1);
        }

    }
}
