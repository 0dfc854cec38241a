package app.resources;

/**
 * Android resource IDs for layouts, in the same 0xPPTTEEEE layout as the drawable IDs but with type
 * byte 0x0c. The value is pinned in res/values/public.xml, so it must change together with it.
 */
public final class LayoutIds {
    public static  final  int chatbox_layout                               =  0x7f0c0032;
}
