package app.resources;

/**
 * Android resource IDs for colors, in the same 0xPPTTEEEE layout as the drawable IDs but with type
 * byte 0x06. The values are pinned in res/values/public.xml, so they must change together with it.
 */
public final class ColorIds {
    public static  final  int cancel_button_color                          =  0x7f06002e;
    public static  final  int cancel_button_on_click_color                 =  0x7f06002f;
    public static  final  int material_grey_500                            =  0x7f060099;
    public static  final  int send_button_color                            =  0x7f06010a;
    public static  final  int send_button_on_click_color                   =  0x7f06010b;
}
