/*
 * Error listener for requests whose failures are only logged; it keeps no reference to the
 * controller.
 */
package app.zenvetia.ui;

public class EmptyErrorCallback implements com.android.volley.Response.ErrorListener
{
    public EmptyErrorCallback(ZenveTiaController controller)
    {
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error)
    {
        error.printStackTrace();
    }
}
