package app.push.register;

import app.util.FileUtils;

/**
 * Registers the token again with the next attempt number after a reply other than "ACK". Runs on
 * its own thread so the two-second wait does not block the response callback.
 */
public final class StatusRetryRunnable implements Runnable {
    public final StatusResponseListener listener;

    public StatusRetryRunnable(StatusResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // An interrupt only cuts the wait short, and the retry still runs.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        FileUtils.registerFcmToken(listener.context, listener.schoolInfo, listener.code, listener.retryCount + 1);
    }
}
