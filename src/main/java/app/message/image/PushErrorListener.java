package app.message.image;

import c.a.b.p;
import c.a.b.t;

/**
 * On any request failure, the stored messages are shown and the spinner stops.
 */
public class PushErrorListener implements p.a_2 {
    public final PushMessageFragment fragment;

    public PushErrorListener(PushMessageFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(t error) {
        PushMessageFragment.reloadList(fragment);
    }
}
