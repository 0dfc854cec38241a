package app.zenvetia.ui;

/**
 * Transport failure on album sync: logs it and refreshes the album tabs. Local data is left
 * unchanged.
 */
public class AlbumSyncErrorCallback implements c.a.b.p.a_2
{
    public final ZenveTiaController controller;

    public AlbumSyncErrorCallback(ZenveTiaController controller)
    {
        this.controller = controller;
    }

    @Override
    public void a(c.a.b.t error)
    {
        error.printStackTrace();
        if(controller.albumListener != null)
        {
            ((DigitalChannelFragment)controller.albumListener).refreshAlbumTabs();
        }

    }
}
