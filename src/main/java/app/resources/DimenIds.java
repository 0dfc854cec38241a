package app.resources;

/**
 * Android resource IDs for dimensions, in the same 0xPPTTEEEE layout as the drawable IDs but with
 * type byte 0x07. The value is pinned in res/values/public.xml, so it must change together with it.
 */
public final class DimenIds {
    public static  final  int dimen_10dp                                   =  0x7f07008f;
}
