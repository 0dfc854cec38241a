package app.zenvetia.ui;

/**
 * Error handler for fire-and-forget requests. It only logs the stack trace.
 */
public class EmptyErrorCallback implements c.a.b.p.a_2
{
    public EmptyErrorCallback(ZenveTiaController controller)
    {
    }

    @Override
    public void a(c.a.b.t error)
    {
        error.printStackTrace();
    }
}
