package app.zenvetia.ui;

/**
 * Transport failure on a like request: logs it and resets the viewer. Stored data is untouched.
 */
public class PhotoFavoriteErrorCallback implements c.a.b.p.a_2
{
    public final ZenveTiaController controller;

    public PhotoFavoriteErrorCallback(ZenveTiaController controller)
    {
        this.controller = controller;
    }

    @Override
    public void a(c.a.b.t error)
    {
        error.printStackTrace();
        if(controller.photoListener != null)
        {
            ((PhotoViewFragment)controller.photoListener).clearState();
        }

    }
}
