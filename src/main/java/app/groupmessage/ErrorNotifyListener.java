/*
 * Receives network errors of the create-chat request: prints the stack trace, returns when
 * syncer.actionCallback is null, and otherwise casts that callback to CreateGroupFragment.
 */
package app.groupmessage;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class ErrorNotifyListener implements Response.ErrorListener {

    public final GroupMessageSync syncer;

    public ErrorNotifyListener(GroupMessageSync syncer) {
        this.syncer = syncer;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        if (syncer.actionCallback == null) return;

        CreateGroupFragment fragment = (CreateGroupFragment) syncer.actionCallback;
    }
}
