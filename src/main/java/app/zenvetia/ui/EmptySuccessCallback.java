/*
 * Success listener for requests whose reply is ignored, such as the photo view count update; it
 * only casts the response.
 */
package app.zenvetia.ui;

import org.json.JSONObject;

public class EmptySuccessCallback implements com.android.volley.Response.Listener
{
    public EmptySuccessCallback(ZenveTiaController controller)
    {
    }

    @Override
    public void onResponse(Object response)
    {
        JSONObject response2 = (JSONObject) response;
    }
}
