/*
 * Holds a second table of named int constants whose values all share the upper sixteen bits
 * 0x7f09, so none of them collides with the 0x7f08 values in DrawableIds. Within the class the
 * values rise strictly in declaration order, and the names follow ordinal character order, so each
 * value appears once. Most fields carry their value at the declaration. Seven are blank finals
 * that only the static initializer at the end sets, so callers read them at run time rather than
 * getting a copied number.
 */
package app.resources;

/**
 * Only static fields and a static initializer, with no methods. Fields written with a literal are
 * constant variables that the Java compiler inlines into every class that reads them. That lets
 * them appear as switch case labels, but a changed value only reaches callers after they are
 * recompiled.
 */
public final class ViewIds {
    /**
     * accessibility_action_clickable_span opens a gap-free run from 0x7f090017 to 0x7f090037,
     * which covers it and the 32 numbered accessibility_custom_action_ fields.
     */
    public static  final  int accessibility_action_clickable_span          =  0x7f090017;
    /**
     * The numbered names sort as strings, not numbers: _0 is 0x7f090018 and _1 is 0x7f090019, then
     * _10 through _19 take 0x7f09001a to 0x7f090023 before _2 gets 0x7f090024.
     */
    public static  final  int accessibility_custom_action_0                =  0x7f090018;
    public static  final  int accessibility_custom_action_1                =  0x7f090019;
    public static  final  int accessibility_custom_action_10               =  0x7f09001a;
    public static  final  int accessibility_custom_action_11               =  0x7f09001b;
    public static  final  int accessibility_custom_action_12               =  0x7f09001c;
    public static  final  int accessibility_custom_action_13               =  0x7f09001d;
    public static  final  int accessibility_custom_action_14               =  0x7f09001e;
    public static  final  int accessibility_custom_action_15               =  0x7f09001f;
    public static  final  int accessibility_custom_action_16               =  0x7f090020;
    public static  final  int accessibility_custom_action_17               =  0x7f090021;
    public static  final  int accessibility_custom_action_18               =  0x7f090022;
    public static  final  int accessibility_custom_action_19               =  0x7f090023;
    /**
     * _2 follows _19 because the first character after the prefix is compared first; the same rule
     * places _20 to _29 before _3 at 0x7f09002f.
     */
    public static  final  int accessibility_custom_action_2                =  0x7f090024;
    public static  final  int accessibility_custom_action_20               =  0x7f090025;
    public static  final  int accessibility_custom_action_21               =  0x7f090026;
    public static  final  int accessibility_custom_action_22               =  0x7f090027;
    public static  final  int accessibility_custom_action_23               =  0x7f090028;
    public static  final  int accessibility_custom_action_24               =  0x7f090029;
    public static  final  int accessibility_custom_action_25               =  0x7f09002a;
    public static  final  int accessibility_custom_action_26               =  0x7f09002b;
    public static  final  int accessibility_custom_action_27               =  0x7f09002c;
    public static  final  int accessibility_custom_action_28               =  0x7f09002d;
    public static  final  int accessibility_custom_action_29               =  0x7f09002e;
    public static  final  int accessibility_custom_action_3                =  0x7f09002f;
    public static  final  int accessibility_custom_action_30               =  0x7f090030;
    public static  final  int accessibility_custom_action_31               =  0x7f090031;
    /**
     * _4 at 0x7f090032 comes right after _30 and _31, and from here to _9 at 0x7f090037 no
     * two-digit names fall in between.
     */
    public static  final  int accessibility_custom_action_4                =  0x7f090032;
    public static  final  int accessibility_custom_action_5                =  0x7f090033;
    public static  final  int accessibility_custom_action_6                =  0x7f090034;
    public static  final  int accessibility_custom_action_7                =  0x7f090035;
    public static  final  int accessibility_custom_action_8                =  0x7f090036;
    public static  final  int accessibility_custom_action_9                =  0x7f090037;
    /**
     * After a one-value gap at 0x7f090038, the action_ names and activity_chooser_view_content
     * form another gap-free run up to 0x7f09004b.
     */
    public static  final  int action_bar                                   =  0x7f090039;
    public static  final  int action_bar_activity_content                  =  0x7f09003a;
    public static  final  int action_bar_container                         =  0x7f09003b;
    public static  final  int action_bar_root                              =  0x7f09003c;
    public static  final  int action_bar_spinner                           =  0x7f09003d;
    public static  final  int action_bar_subtitle                          =  0x7f09003e;
    public static  final  int action_bar_title                             =  0x7f09003f;
    public static  final  int action_container                             =  0x7f090040;
    public static  final  int action_context_bar                           =  0x7f090041;
    public static  final  int action_divider                               =  0x7f090042;
    public static  final  int action_image                                 =  0x7f090043;
    public static  final  int action_menu_divider                          =  0x7f090044;
    public static  final  int action_menu_presenter                        =  0x7f090045;
    public static  final  int action_mode_bar                              =  0x7f090046;
    public static  final  int action_mode_bar_stub                         =  0x7f090047;
    public static  final  int action_mode_close_button                     =  0x7f090048;
    public static  final  int action_text                                  =  0x7f090049;
    public static  final  int actions                                      =  0x7f09004a;
    public static  final  int activity_chooser_view_content                =  0x7f09004b;
    public static  final  int add                                          =  0x7f09004d;
    /**
     * From here on, neighbouring values often jump, for example from 0x7f09004d for add to
     * 0x7f090055 for alertTitle, so many numbers in the range belong to no field of this class.
     */
    public static  final  int alertTitle                                   =  0x7f090055;
    public static  final  int async                                        =  0x7f090069;
    public static  final  int blocking                                     =  0x7f090087;
    public static  final  int buttonPanel                                  =  0x7f090092;
    public static  final  int cancel_text_view                             =  0x7f090098;

    /**
     * Blank final, set to 0x7f090099 in the static initializer, right after cancel_text_view at
     * 0x7f090098. Because it is set there rather than by a literal, it is not a constant
     * expression: a switch cannot use it as a case label, and code that reads it loads it at run
     * time, which triggers initialization of this class.
     */
    public static  final  int cancel_view_for_old_version;
    public static  final  int chat_box_center                              =  0x7f0900a0;
    public static  final  int checkbox                                     =  0x7f0900a2;
    public static  final  int checked                                      =  0x7f0900a3;
    public static  final  int chronometer                                  =  0x7f0900a9;
    public static  final  int content                                      =  0x7f0900b8;
    public static  final  int contentPanel                                 =  0x7f0900b9;
    public static  final  int custom                                       =  0x7f0900bc;
    public static  final  int customPanel                                  =  0x7f0900bd;
    public static  final  int decor_content_parent                         =  0x7f0900cc;
    public static  final  int default_activity_button                      =  0x7f0900ce;
    public static  final  int dialog_button                                =  0x7f0900d7;
    /**
     * Blank final set to 0x7f0900df below, between dialog_button at 0x7f0900d7 and edit_query at
     * 0x7f0900e2.
     */
    public static  final  int drag_frame_layout;
    public static  final  int edit_query                                   =  0x7f0900e2;
    /**
     * Blank final set to 0x7f0900e3 below, one above edit_query. Like the other blank finals, the
     * class does not compile unless the static block assigns it exactly once.
     */
    public static  final  int edit_text;
    public static  final  int expand_activities_button                     =  0x7f090115;
    public static  final  int expanded_menu                                =  0x7f090116;
    public static  final  int forever                                      =  0x7f09012a;
    public static  final  int group_divider                                =  0x7f090135;
    public static  final  int home                                         =  0x7f09013f;
    public static  final  int icon                                         =  0x7f090147;
    public static  final  int icon_group                                   =  0x7f090148;
    public static  final  int image                                        =  0x7f09014c;
    public static  final  int info                                         =  0x7f090153;
    public static  final  int italic                                       =  0x7f090154;
    public static  final  int line1                                        =  0x7f09018f;
    public static  final  int line3                                        =  0x7f090190;
    /**
     * listMode at 0x7f090191 precedes list_item at 0x7f090192 because uppercase M has a lower
     * character code than the underscore.
     */
    public static  final  int listMode                                     =  0x7f090191;
    public static  final  int list_item                                    =  0x7f090192;
    public static  final  int message                                      =  0x7f0901ba;
    /**
     * Blank final assigned 0x7f0901bd below, just before mic_button_place_holder at 0x7f0901be.
     */
    public static  final  int mic_button;
    public static  final  int mic_button_place_holder                      =  0x7f0901be;
    public static  final  int multiply                                     =  0x7f0901e7;
    public static  final  int none                                         =  0x7f090217;
    public static  final  int normal                                       =  0x7f090218;
    public static  final  int notification_background                      =  0x7f09021a;
    public static  final  int notification_main_column                     =  0x7f09021b;
    public static  final  int notification_main_column_container           =  0x7f09021c;
    public static  final  int off                                          =  0x7f09021d;
    public static  final  int on                                           =  0x7f09021e;
    public static  final  int parentPanel                                  =  0x7f090226;
    public static  final  int progress_circular                            =  0x7f090249;
    public static  final  int progress_horizontal                          =  0x7f09024a;
    public static  final  int radio                                        =  0x7f09024c;
    /**
     * Blank final assigned 0x7f090250. With recording_image_view at 0x7f090251 and
     * recording_layout at 0x7f090252, it forms three consecutive values, and only the middle one
     * is written as a literal here.
     */
    public static  final  int record_time_text_view;
    public static  final  int recording_image_view                         =  0x7f090251;
    /**
     * Blank final assigned 0x7f090252 below, closing that group of three.
     */
    public static  final  int recording_layout;
    public static  final  int right_icon                                   =  0x7f090257;
    public static  final  int right_side                                   =  0x7f090258;
    public static  final  int screen                                       =  0x7f09028c;
    public static  final  int scrollIndicatorDown                          =  0x7f09028e;
    public static  final  int scrollIndicatorUp                            =  0x7f09028f;
    public static  final  int scrollView                                   =  0x7f090290;
    /**
     * search_badge through select_dialog_listview take eleven consecutive values, 0x7f090295 to
     * 0x7f09029f.
     */
    public static  final  int search_badge                                 =  0x7f090295;
    public static  final  int search_bar                                   =  0x7f090296;
    public static  final  int search_button                                =  0x7f090297;
    public static  final  int search_close_btn                             =  0x7f090298;
    public static  final  int search_edit_frame                            =  0x7f090299;
    public static  final  int search_go_btn                                =  0x7f09029a;
    public static  final  int search_mag_icon                              =  0x7f09029b;
    public static  final  int search_plate                                 =  0x7f09029c;
    public static  final  int search_src_text                              =  0x7f09029d;
    public static  final  int search_voice_btn                             =  0x7f09029e;
    public static  final  int select_dialog_listview                       =  0x7f09029f;
    /**
     * Blank final assigned 0x7f0902a3 below, inside the gap between select_dialog_listview at
     * 0x7f09029f and shortcut at 0x7f0902a7.
     */
    public static  final  int send_button;
    public static  final  int shortcut                                     =  0x7f0902a7;
    public static  final  int spacer                                       =  0x7f0902b3;
    public static  final  int split_action_bar                             =  0x7f0902b5;
    public static  final  int src_atop                                     =  0x7f0902b6;
    public static  final  int src_in                                       =  0x7f0902b7;
    public static  final  int src_over                                     =  0x7f0902b8;
    public static  final  int submenuarrow                                 =  0x7f0902bf;
    public static  final  int submit_area                                  =  0x7f0902c1;
    public static  final  int swipe_to_cancel_text_view                    =  0x7f0902c7;
    public static  final  int tabMode                                      =  0x7f0902c8;
    /**
     * The eight tag_ fields take a gap-free run from 0x7f0902cb to 0x7f0902d2.
     */
    public static  final  int tag_accessibility_actions                    =  0x7f0902cb;
    public static  final  int tag_accessibility_clickable_spans            =  0x7f0902cc;
    public static  final  int tag_accessibility_heading                    =  0x7f0902cd;
    public static  final  int tag_accessibility_pane_title                 =  0x7f0902ce;
    public static  final  int tag_screen_reader_focusable                  =  0x7f0902cf;
    public static  final  int tag_transition_group                         =  0x7f0902d0;
    public static  final  int tag_unhandled_key_event_manager              =  0x7f0902d1;
    public static  final  int tag_unhandled_key_listeners                  =  0x7f0902d2;
    public static  final  int text                                         =  0x7f0902d9;
    public static  final  int text2                                        =  0x7f0902da;
    /**
     * text2 at 0x7f0902da comes before textSpacerNoButtons at 0x7f0902dc because the digit 2 has a
     * lower character code than uppercase S.
     */
    public static  final  int textSpacerNoButtons                          =  0x7f0902dc;
    public static  final  int textSpacerNoTitle                            =  0x7f0902dd;
    public static  final  int time                                         =  0x7f0902ee;
    public static  final  int title                                        =  0x7f0902f4;
    /**
     * titleDividerNoCustom precedes title_template for the same reason: uppercase D sorts before
     * the underscore.
     */
    public static  final  int titleDividerNoCustom                         =  0x7f0902f5;
    public static  final  int title_template                               =  0x7f0902f6;
    public static  final  int topPanel                                     =  0x7f0902fe;
    public static  final  int unchecked                                    =  0x7f090366;
    public static  final  int uniform                                      =  0x7f090367;
    public static  final  int up                                           =  0x7f090369;
    /**
     * wrap_content carries the highest value in the class, 0x7f090384.
     */
    public static  final  int wrap_content                                 =  0x7f090384;

    static {
        // Runs once at class initialization and gives each of the seven blank finals its value.
        // Each number fits the ascending order of the literal fields around its declaration, so
        // sorting the fields by value gives the same sequence as sorting them by name. Dropping an
        // assignment, or assigning a field twice, stops compilation.
        cancel_view_for_old_version = 0x7f090099;
        drag_frame_layout = 0x7f0900df;
        edit_text = 0x7f0900e3;
        mic_button = 0x7f0901bd;
        record_time_text_view = 0x7f090250;
        recording_layout = 0x7f090252;
        send_button = 0x7f0902a3;
    }
}
