/*
 * Error callback for the push-message fetch: any Volley failure reloads the held fragment's list
 * from the local store, which also stops its refresh spinner.
 */
package app.message.image;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class PushErrorListener implements Response.ErrorListener {
    public final PushMessageFragment fragment;

    public PushErrorListener(PushMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        PushMessageFragment.reloadList(fragment);
    }
}
