/*
 * Declares a flat table of public int constants whose values form one unbroken ascending sequence,
 * one value per name, with no methods or instances. Most constants are compile-time constants,
 * while six are blank finals that the static initializer assigns; they still take their place in
 * the same sequence. Declarations follow ASCII name order, so capitalized names sort first, and
 * values rise by one down that order.
 */
package app.ids;

/**
 * Every value from 2131230720 to 2131230902 is used exactly once across the 183 constants, so no
 * spare value is left inside that range; a new constant needs a value outside it or would repeat
 * an existing one.
 */
public final class ResIds {
   /**
    * These capitalized names come first because uppercase letters sort before lowercase ones.
    * MyProgressBar lands between META and SHIFT for the same reason: 'y' sorts after 'E', and 'M'
    * sorts before 'S'.
    */
   public static final int ALT = 2131230720;
   public static final int CTRL = 2131230721;
   public static final int FUNCTION = 2131230722;
   public static final int META = 2131230723;
   public static final int MyProgressBar = 2131230724;
   public static final int SHIFT = 2131230725;
   public static final int SYM = 2131230726;
   public static final int accessibility_action_clickable_span = 2131230727;
   /**
    * This run is ordered by text, not by number, so suffixes 10 through 19 sit between 1 and 2.
    * For example, accessibility_custom_action_2 is 2131230740, eleven above action_1 at
    * 2131230729. Adding a suffix to action_0's value would therefore land on the wrong name.
    */
   public static final int accessibility_custom_action_0 = 2131230728;
   public static final int accessibility_custom_action_1 = 2131230729;
   public static final int accessibility_custom_action_10 = 2131230730;
   public static final int accessibility_custom_action_11 = 2131230731;
   public static final int accessibility_custom_action_12 = 2131230732;
   public static final int accessibility_custom_action_13 = 2131230733;
   public static final int accessibility_custom_action_14 = 2131230734;
   public static final int accessibility_custom_action_15 = 2131230735;
   public static final int accessibility_custom_action_16 = 2131230736;
   public static final int accessibility_custom_action_17 = 2131230737;
   public static final int accessibility_custom_action_18 = 2131230738;
   public static final int accessibility_custom_action_19 = 2131230739;
   public static final int accessibility_custom_action_2 = 2131230740;
   public static final int accessibility_custom_action_20 = 2131230741;
   public static final int accessibility_custom_action_21 = 2131230742;
   public static final int accessibility_custom_action_22 = 2131230743;
   public static final int accessibility_custom_action_23 = 2131230744;
   public static final int accessibility_custom_action_24 = 2131230745;
   public static final int accessibility_custom_action_25 = 2131230746;
   public static final int accessibility_custom_action_26 = 2131230747;
   public static final int accessibility_custom_action_27 = 2131230748;
   public static final int accessibility_custom_action_28 = 2131230749;
   public static final int accessibility_custom_action_29 = 2131230750;
   public static final int accessibility_custom_action_3 = 2131230751;
   public static final int accessibility_custom_action_30 = 2131230752;
   public static final int accessibility_custom_action_31 = 2131230753;
   public static final int accessibility_custom_action_4 = 2131230754;
   public static final int accessibility_custom_action_5 = 2131230755;
   public static final int accessibility_custom_action_6 = 2131230756;
   public static final int accessibility_custom_action_7 = 2131230757;
   public static final int accessibility_custom_action_8 = 2131230758;
   public static final int accessibility_custom_action_9 = 2131230759;
   /**
    * The action_ names run from 2131230760 to 2131230776 without a gap, in name order, so
    * action_bar_title follows action_bar_subtitle.
    */
   public static final int action_bar = 2131230760;
   public static final int action_bar_activity_content = 2131230761;
   public static final int action_bar_container = 2131230762;
   public static final int action_bar_root = 2131230763;
   public static final int action_bar_spinner = 2131230764;
   public static final int action_bar_subtitle = 2131230765;
   public static final int action_bar_title = 2131230766;
   public static final int action_container = 2131230767;
   public static final int action_context_bar = 2131230768;
   public static final int action_divider = 2131230769;
   public static final int action_image = 2131230770;
   public static final int action_menu_divider = 2131230771;
   public static final int action_menu_presenter = 2131230772;
   public static final int action_mode_bar = 2131230773;
   public static final int action_mode_bar_stub = 2131230774;
   public static final int action_mode_close_button = 2131230775;
   public static final int action_text = 2131230776;
   public static final int actions = 2131230777;
   public static final int activity_chooser_view_content = 2131230778;
   public static final int add = 2131230779;
   public static final int alertTitle = 2131230780;
   public static final int always = 2131230781;
   public static final int async = 2131230782;
   public static final int beginning = 2131230783;
   public static final int blocking = 2131230784;
   public static final int bottom = 2131230785;
   public static final int btn_add = 2131230786;
   public static final int btn_serviceend_no = 2131230787;
   public static final int btn_serviceend_yes = 2131230788;
   /**
    * btn_start has no initializer here; as a blank final it must be assigned exactly once, which
    * the static block does. Because its value is not a constant expression, it cannot serve as a
    * switch case label, and other classes read it at run time instead of having 2131230789 copied
    * in at compile time.
    */
   public static final int btn_start;
   /**
    * Assigned 2131230790 in the static block, filling the slot between btn_start and buttonPanel
    * at 2131230791.
    */
   public static final int btn_stop;
   public static final int buttonPanel = 2131230791;
   public static final int center_vertical = 2131230792;
   public static final int checkbox = 2131230793;
   public static final int checked = 2131230794;
   public static final int chronometer = 2131230795;
   public static final int collapseActionView = 2131230796;
   public static final int comment = 2131230797;
   public static final int content = 2131230798;
   public static final int contentPanel = 2131230799;
   public static final int controltable = 2131230800;
   public static final int custom = 2131230801;
   public static final int customPanel = 2131230802;
   public static final int decor_content_parent = 2131230803;
   public static final int default_activity_button = 2131230804;
   public static final int dialog_button = 2131230805;
   public static final int disableHome = 2131230806;
   public static final int edit_query = 2131230807;
   public static final int end = 2131230808;
   public static final int expand_activities_button = 2131230809;
   public static final int expanded_menu = 2131230810;
   public static final int forever = 2131230811;
   public static final int group_divider = 2131230812;
   public static final int home = 2131230813;
   public static final int homeAsUp = 2131230814;
   public static final int icon = 2131230815;
   public static final int icon_group = 2131230816;
   public static final int ifRoom = 2131230817;
   public static final int image = 2131230818;
   public static final int info = 2131230819;
   public static final int italic = 2131230820;
   /**
    * lbl_start and lbl_stop are also blank finals; the static block gives them 2131230821 and
    * 2131230822, the two values between italic and line1.
    */
   public static final int lbl_start;
   public static final int lbl_stop;
   public static final int line1 = 2131230823;
   public static final int line3 = 2131230824;
   public static final int line_bottom = 2131230825;
   public static final int line_top = 2131230826;
   public static final int line_top2 = 2131230827;
   public static final int line_topred = 2131230828;
   public static final int line_under = 2131230829;
   public static final int listMode = 2131230830;
   public static final int list_item = 2131230831;
   public static final int lv_callsign = 2131230832;
   /**
    * Set to 2131230833 in the static block, the gap between lv_callsign at 2131230832 and message
    * at 2131230834.
    */
   public static final int lv_setting;
   public static final int message = 2131230834;
   public static final int middle = 2131230835;
   public static final int multiply = 2131230836;
   public static final int never = 2131230837;
   public static final int none = 2131230838;
   public static final int normal = 2131230839;
   public static final int notification_background = 2131230840;
   public static final int notification_main_column = 2131230841;
   public static final int notification_main_column_container = 2131230842;
   public static final int off = 2131230843;
   public static final int on = 2131230844;
   public static final int parentPanel = 2131230845;
   public static final int progress_circular = 2131230846;
   public static final int progress_horizontal = 2131230847;
   public static final int radio = 2131230848;
   public static final int right_icon = 2131230849;
   public static final int right_side = 2131230850;
   public static final int screen = 2131230851;
   public static final int scrollIndicatorDown = 2131230852;
   public static final int scrollIndicatorUp = 2131230853;
   public static final int scrollView = 2131230854;
   public static final int search_badge = 2131230855;
   public static final int search_bar = 2131230856;
   public static final int search_button = 2131230857;
   public static final int search_close_btn = 2131230858;
   public static final int search_edit_frame = 2131230859;
   public static final int search_go_btn = 2131230860;
   public static final int search_mag_icon = 2131230861;
   public static final int search_plate = 2131230862;
   public static final int search_src_text = 2131230863;
   public static final int search_voice_btn = 2131230864;
   public static final int select_dialog_listview = 2131230865;
   public static final int shortcut = 2131230866;
   public static final int showCustom = 2131230867;
   public static final int showHome = 2131230868;
   public static final int showTitle = 2131230869;
   public static final int spacer = 2131230870;
   public static final int split_action_bar = 2131230871;
   public static final int src_atop = 2131230872;
   public static final int src_in = 2131230873;
   public static final int src_over = 2131230874;
   public static final int submenuarrow = 2131230875;
   public static final int submit_area = 2131230876;
   public static final int tabMode = 2131230877;
   /**
    * The tag_ names take eight consecutive values, 2131230878 to 2131230885.
    */
   public static final int tag_accessibility_actions = 2131230878;
   public static final int tag_accessibility_clickable_spans = 2131230879;
   public static final int tag_accessibility_heading = 2131230880;
   public static final int tag_accessibility_pane_title = 2131230881;
   public static final int tag_screen_reader_focusable = 2131230882;
   public static final int tag_transition_group = 2131230883;
   public static final int tag_unhandled_key_event_manager = 2131230884;
   public static final int tag_unhandled_key_listeners = 2131230885;
   public static final int text = 2131230886;
   public static final int text2 = 2131230887;
   public static final int textSpacerNoButtons = 2131230888;
   public static final int textSpacerNoTitle = 2131230889;
   public static final int time = 2131230890;
   public static final int title = 2131230891;
   public static final int titleDividerNoCustom = 2131230892;
   public static final int title_template = 2131230893;
   public static final int top = 2131230894;
   public static final int topPanel = 2131230895;
   /**
    * txt_status receives 2131230896 in the static block, between topPanel and unchecked, so the
    * ascending sequence stays unbroken.
    */
   public static final int txt_status;
   public static final int unchecked = 2131230897;
   public static final int uniform = 2131230898;
   public static final int up = 2131230899;
   public static final int useLogo = 2131230900;
   public static final int withText = 2131230901;
   /**
    * wrap_content holds the highest value, 2131230902, because it is last in name order.
    */
   public static final int wrap_content = 2131230902;

   static {
      // The static initializer runs once when the class is initialized, before these six fields
      // can be read from outside, so callers never see them as zero. Dropping any assignment is a
      // compile error, since every blank static final must be definitely assigned. The values
      // written here keep each name's place in the ascending order above.
      btn_start = 2131230789;
      btn_stop = 2131230790;
      lbl_start = 2131230821;
      lbl_stop = 2131230822;
      lv_setting = 2131230833;
      txt_status = 2131230896;
   }
}
