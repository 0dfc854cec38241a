/*
 * On a failed album sync request, prints the error and, when a DigitalChannelFragment listener is
 * set, asks it to refresh its album tabs, leaving local data unchanged.
 */
package app.zenvetia.ui;

public class AlbumSyncErrorCallback implements com.android.volley.Response.ErrorListener
{
    public final ZenveTiaController controller;

    public AlbumSyncErrorCallback(ZenveTiaController controller)
    {
        this.controller = controller;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error)
    {
        error.printStackTrace();
        if(controller.albumListener != null)
        {
            ((DigitalChannelFragment)controller.albumListener).refreshAlbumTabs();
        }

    }
}
