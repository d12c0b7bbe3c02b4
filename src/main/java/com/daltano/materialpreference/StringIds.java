/*
 * Holds int constants that other code reads by name, and their values rise strictly in declaration
 * order, so no two share a value. Most get their value in the declaration and are compile-time
 * constants that javac copies into each class using them. Thirteen are blank finals set in the
 * static block, and callers read those from this class at run time. A changed value in a
 * declaration therefore reaches other classes only when they are recompiled.
 */
package com.daltano.materialpreference;

/**
 * Final, so it cannot be subclassed; it has only static fields and a static initializer.
 */
public final class StringIds {
    /**
     * From here through abc_toolbar_collapse_description the values step by one from 2131820545 to
     * 2131820571, twenty-seven entries with no gap.
     */
    public static final int abc_action_bar_home_description = 2131820545;
    public static final int abc_action_bar_up_description = 2131820546;
    public static final int abc_action_menu_overflow_description = 2131820547;
    public static final int abc_action_mode_done = 2131820548;
    public static final int abc_activity_chooser_view_see_all = 2131820549;
    public static final int abc_activitychooserview_choose_application = 2131820550;
    public static final int abc_capital_off = 2131820551;
    public static final int abc_capital_on = 2131820552;
    public static final int abc_menu_alt_shortcut_label = 2131820553;
    public static final int abc_menu_ctrl_shortcut_label = 2131820554;
    public static final int abc_menu_delete_shortcut_label = 2131820555;
    public static final int abc_menu_enter_shortcut_label = 2131820556;
    public static final int abc_menu_function_shortcut_label = 2131820557;
    public static final int abc_menu_meta_shortcut_label = 2131820558;
    public static final int abc_menu_shift_shortcut_label = 2131820559;
    public static final int abc_menu_space_shortcut_label = 2131820560;
    public static final int abc_menu_sym_shortcut_label = 2131820561;
    public static final int abc_prepend_shortcut_label = 2131820562;
    public static final int abc_search_hint = 2131820563;
    public static final int abc_searchview_description_clear = 2131820564;
    public static final int abc_searchview_description_query = 2131820565;
    public static final int abc_searchview_description_search = 2131820566;
    public static final int abc_searchview_description_submit = 2131820567;
    public static final int abc_searchview_description_voice = 2131820568;
    public static final int abc_shareactionprovider_share_with = 2131820569;
    public static final int abc_shareactionprovider_share_with_application = 2131820570;
    public static final int abc_toolbar_collapse_description = 2131820571;
    /**
     * Blank final with no initializer here, so it is not a constant variable: it cannot be a
     * switch case label, and reading it from another class makes StringIds initialize first. Java
     * requires the static block to assign it exactly once.
     */
    public static final int alarm_sound_default;
    /**
     * A constant variable, so a read from another class compiles to the literal 2131820608 and
     * does not initialize StringIds.
     */
    public static final int app_name = 2131820608;
    public static final int appbar_scrolling_view_behavior = 2131820609;
    public static final int bottom_sheet_behavior = 2131820630;

    public static final int character_counter_content_description = 2131820639;
    public static final int character_counter_overflowed_content_description = 2131820640;
    public static final int character_counter_pattern = 2131820641;
    public static final int chip_text = 2131820646;
    public static final int choose = 2131820647;
    public static final int clear = 2131820649;
    public static final int clear_text_end_icon_content_description = 2131820657;
    public static final int error_icon_content_description = 2131820784;
    public static final int exposed_dropdown_menu_content_description = 2131820790;
    public static final int fab_transformation_scrim_behavior = 2131820792;
    public static final int fab_transformation_sheet_behavior = 2131820793;
    public static final int file_not_found = 2131820805;
    public static final int files_default_empty_text = 2131820811;
    public static final int files_new_folder = 2131820812;
    public static final int files_new_folder_hint = 2131820813;
    public static final int hide_bottom_view_on_scroll_behavior = 2131820940;
    public static final int icon_content_description = 2131820952;

    /**
     * The mdtp entries run consecutively from 2131821015 to 2131821054, forty values in forty
     * lines.
     */
    public static final int mdtp_am = 2131821015;
    public static final int mdtp_ampm_circle_radius_multiplier = 2131821016;
    public static final int mdtp_cancel = 2131821017;
    public static final int mdtp_circle_radius_multiplier = 2131821018;
    public static final int mdtp_circle_radius_multiplier_24HourMode = 2131821019;
    public static final int mdtp_date = 2131821020;
    public static final int mdtp_date_v1_monthyear = 2131821021;
    public static final int mdtp_date_v2_daymonthyear = 2131821022;
    public static final int mdtp_day_of_week_label_typeface = 2131821023;
    public static final int mdtp_day_picker_description = 2131821024;
    public static final int mdtp_deleted_key = 2131821025;
    public static final int mdtp_done_label = 2131821026;
    public static final int mdtp_hour_picker_description = 2131821027;
    public static final int mdtp_item_is_selected = 2131821028;
    public static final int mdtp_minute_picker_description = 2131821029;
    public static final int mdtp_next_month_arrow_description = 2131821030;
    public static final int mdtp_numbers_radius_multiplier_inner = 2131821031;
    public static final int mdtp_numbers_radius_multiplier_normal = 2131821032;
    public static final int mdtp_numbers_radius_multiplier_outer = 2131821033;
    public static final int mdtp_ok = 2131821034;
    public static final int mdtp_pm = 2131821035;
    public static final int mdtp_previous_month_arrow_description = 2131821036;
    public static final int mdtp_radial_numbers_typeface = 2131821037;
    public static final int mdtp_sans_serif = 2131821038;
    public static final int mdtp_second_picker_description = 2131821039;
    public static final int mdtp_select_day = 2131821040;
    public static final int mdtp_select_hours = 2131821041;
    public static final int mdtp_select_minutes = 2131821042;
    public static final int mdtp_select_seconds = 2131821043;
    public static final int mdtp_select_year = 2131821044;
    public static final int mdtp_selection_radius_multiplier = 2131821045;
    public static final int mdtp_text_size_multiplier_inner = 2131821046;
    public static final int mdtp_text_size_multiplier_inner_v2 = 2131821047;
    public static final int mdtp_text_size_multiplier_normal = 2131821048;
    public static final int mdtp_text_size_multiplier_outer = 2131821049;
    public static final int mdtp_text_size_multiplier_outer_v2 = 2131821050;
    public static final int mdtp_time = 2131821051;
    public static final int mdtp_time_placeholder = 2131821052;
    public static final int mdtp_time_separator = 2131821053;
    public static final int mdtp_year_picker_description = 2131821054;

    /**
     * Blank final like alarm_sound_default; the static block gives it 2131821058, which falls
     * between the mdtp and mtrl runs.
     */
    public static final int min_preference_input_chars_;

    /**
     * The mtrl entries start at 2131821066 and rise by one, except for a single gap after
     * 2131821067: no field in this class uses 2131821068.
     */
    public static final int mtrl_badge_numberless_content_description = 2131821066;
    public static final int mtrl_chip_close_icon_content_description = 2131821067;
    public static final int mtrl_exceed_max_badge_number_suffix = 2131821069;
    public static final int mtrl_picker_a11y_next_month = 2131821070;
    public static final int mtrl_picker_a11y_prev_month = 2131821071;
    public static final int mtrl_picker_announce_current_selection = 2131821072;
    public static final int mtrl_picker_cancel = 2131821073;
    public static final int mtrl_picker_confirm = 2131821074;
    public static final int mtrl_picker_date_header_selected = 2131821075;
    public static final int mtrl_picker_date_header_title = 2131821076;
    public static final int mtrl_picker_date_header_unselected = 2131821077;
    public static final int mtrl_picker_day_of_week_column_header = 2131821078;
    public static final int mtrl_picker_invalid_format = 2131821079;
    public static final int mtrl_picker_invalid_format_example = 2131821080;
    public static final int mtrl_picker_invalid_format_use = 2131821081;
    public static final int mtrl_picker_invalid_range = 2131821082;
    public static final int mtrl_picker_navigate_to_year_description = 2131821083;
    public static final int mtrl_picker_out_of_range = 2131821084;
    public static final int mtrl_picker_range_header_only_end_selected = 2131821085;
    public static final int mtrl_picker_range_header_only_start_selected = 2131821086;
    public static final int mtrl_picker_range_header_selected = 2131821087;
    public static final int mtrl_picker_range_header_title = 2131821088;
    public static final int mtrl_picker_range_header_unselected = 2131821089;
    public static final int mtrl_picker_save = 2131821090;
    public static final int mtrl_picker_text_input_date_hint = 2131821091;
    public static final int mtrl_picker_text_input_date_range_end_hint = 2131821092;
    public static final int mtrl_picker_text_input_date_range_start_hint = 2131821093;
    public static final int mtrl_picker_text_input_day_abbr = 2131821094;
    public static final int mtrl_picker_text_input_month_abbr = 2131821095;
    public static final int mtrl_picker_text_input_year_abbr = 2131821096;
    public static final int mtrl_picker_toggle_to_calendar_input_mode = 2131821097;
    public static final int mtrl_picker_toggle_to_day_selection = 2131821098;
    public static final int mtrl_picker_toggle_to_text_input_mode = 2131821099;
    public static final int mtrl_picker_toggle_to_year_selection = 2131821100;

    public static final int mtrl_slider_range_content_description = 2131821101;
    public static final int no_app_share_file = 2131821113;
    public static final int no_app_to_open_file = 2131821114;
    /**
     * Blank final; its value 2131821130 is set in the static block and falls between
     * no_app_to_open_file and nothing.
     */
    public static final int not_root_path;
    public static final int nothing = 2131821133;
    public static final int notification_sound_default;
    public static final int open_as = 2131821144;
    public static final int password_toggle_content_description = 2131821162;
    public static final int path_password_eye = 2131821165;
    public static final int path_password_eye_mask_strike_through = 2131821166;
    public static final int path_password_eye_mask_visible = 2131821167;
    public static final int path_password_strike_through = 2131821168;
    public static final int permission_denial_runtime = 2131821178;
    /**
     * This field and please_select_sdcard_root are blank finals with values 2131821180 and
     * 2131821183, both set in the static block.
     */
    public static final int please_grant_storage_permission;
    public static final int please_select_sdcard_root;
    /**
     * Blank final set to 2131821231, one below ringtone_default_with_actual, which is a constant
     * variable; Java allows both forms side by side.
     */
    public static final int ringtone_default;
    public static final int ringtone_default_with_actual = 2131821232;
    /**
     * The three ringtone_picker_title fields, ringtone_silent and ringtone_unknown take the
     * consecutive values 2131821233 to 2131821237 in the static block.
     */
    public static final int ringtone_picker_title;
    public static final int ringtone_picker_title_alarm;
    public static final int ringtone_picker_title_notification;
    public static final int ringtone_silent;
    public static final int ringtone_unknown;
    public static final int search_menu_title = 2131821255;
    public static final int share = 2131821269;
    public static final int share_file = 2131821270;
    public static final int status_bar_notification_info_overflow = 2131821289;

    public static final int v7_preference_off = 2131821342;
    public static final int v7_preference_on = 2131821343;
    /**
     * Blank final and the highest value in the class, 2131821356, assigned last in the static
     * block.
     */
    public static final int you_can_select_sdcard;

    static {
        // Runs once, when StringIds is first initialized, and a read of any blank final above
        // triggers it. Dropping one of these assignments or adding a second one for the same field
        // will not compile. The values fit the ascending order of the declarations:
        // alarm_sound_default gets 2131820603, between abc_toolbar_collapse_description at
        // 2131820571 and app_name at 2131820608.
        alarm_sound_default = 2131820603;
        min_preference_input_chars_ = 2131821058;
        not_root_path = 2131821130;
        notification_sound_default = 2131821138;
        please_grant_storage_permission = 2131821180;
        please_select_sdcard_root = 2131821183;
        ringtone_default = 2131821231;
        ringtone_picker_title = 2131821233;
        ringtone_picker_title_alarm = 2131821234;
        ringtone_picker_title_notification = 2131821235;
        ringtone_silent = 2131821236;
        ringtone_unknown = 2131821237;
        you_can_select_sdcard = 2131821356;
    }
}
