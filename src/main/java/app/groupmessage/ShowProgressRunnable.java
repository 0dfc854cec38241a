/*
 * Posted to the UI thread by showProgressBar to make the fragment's progress bar visible.
 */
package app.groupmessage;

import android.view.View;

public class ShowProgressRunnable implements Runnable {

    private final MessagingFragment fragment;

    public ShowProgressRunnable(MessagingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.progressBar.setVisibility(View.VISIBLE);
    }
}
