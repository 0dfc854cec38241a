package app.zenvetia.ui;

import org.json.JSONObject;

/**
 * Success handler for requests whose response is ignored. Only the JSONObject cast runs.
 */
public class EmptySuccessCallback implements c.a.b.p.b_2
{
    public EmptySuccessCallback(ZenveTiaController controller)
    {
    }

    @Override
    public void a(Object response)
    {
        JSONObject response2 = (JSONObject) response;
    }
}
