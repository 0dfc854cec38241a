/*
 * On a failed like request, prints the error and, when a PhotoViewFragment listener is set, clears
 * its state, the same reaction PhotoFavoriteCallback has to an error reply.
 */
package app.zenvetia.ui;

public class PhotoFavoriteErrorCallback implements com.android.volley.Response.ErrorListener
{
    public final ZenveTiaController controller;

    public PhotoFavoriteErrorCallback(ZenveTiaController controller)
    {
        this.controller = controller;
    }

    @Override
    public void onErrorResponse(com.android.volley.VolleyError error)
    {
        error.printStackTrace();
        if(controller.photoListener != null)
        {
            ((PhotoViewFragment)controller.photoListener).clearState();
        }

    }
}
