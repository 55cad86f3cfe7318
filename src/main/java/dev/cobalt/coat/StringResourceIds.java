/*
 * Maps each string resource name to a fixed integer id through public static final int fields,
 * listed in name order, so callers can refer to a string by a named field. Most fields are given
 * their value where declared. That makes them compile-time constants, whose values the compiler
 * copies into each class that reads them. The seven starboard_* fields instead get their values in
 * the static initializer at the end, so they stay ordinary fields that are read, and their class
 * initialized, at run time.
 */
package dev.cobalt.coat;

/**
 * Ids of the string resources.
 */
public final class StringResourceIds {

  /**
   * The lowest id. Each later field, including those set in the static block, is one greater than
   * the field declared just above it, so every id is distinct. A field's value is this number plus
   * its zero-based position: the twentieth field, exo_controls_cc_disabled_description, holds
   * 2131755027.
   */
  public static final int app_name = 2131755008;
  /**
   * Names are sorted in ASCII order, where the underscore comes before lower-case letters, so
   * exo_controls_play_description sits ahead of exo_controls_playback_speed.
   */
  public static final int common_google_play_services_enable_button = 2131755009;
  public static final int common_google_play_services_enable_text = 2131755010;
  public static final int common_google_play_services_enable_title = 2131755011;
  public static final int common_google_play_services_install_button = 2131755012;
  public static final int common_google_play_services_install_text = 2131755013;
  public static final int common_google_play_services_install_title = 2131755014;
  public static final int common_google_play_services_notification_channel_name = 2131755015;
  public static final int common_google_play_services_notification_ticker = 2131755016;
  public static final int common_google_play_services_unknown_issue = 2131755017;
  public static final int common_google_play_services_unsupported_text = 2131755018;
  public static final int common_google_play_services_update_button = 2131755019;
  public static final int common_google_play_services_update_text = 2131755020;
  public static final int common_google_play_services_update_title = 2131755021;
  public static final int common_google_play_services_updating_text = 2131755022;
  public static final int common_google_play_services_wear_update_text = 2131755023;
  public static final int common_open_on_phone = 2131755024;
  public static final int common_signin_button_text = 2131755025;
  public static final int common_signin_button_text_long = 2131755026;
  /**
   * Since these are constants, a class that reads one gets the value copied in when that class is
   * compiled. A new value here reaches that class only after it is recompiled as well.
   */
  public static final int exo_controls_cc_disabled_description = 2131755027;
  public static final int exo_controls_cc_enabled_description = 2131755028;
  public static final int exo_controls_custom_playback_speed = 2131755029;
  public static final int exo_controls_fastforward_description = 2131755030;
  public static final int exo_controls_fullscreen_enter_description = 2131755031;
  public static final int exo_controls_fullscreen_exit_description = 2131755032;
  public static final int exo_controls_hide = 2131755033;
  public static final int exo_controls_next_description = 2131755034;
  public static final int exo_controls_overflow_hide_description = 2131755035;
  public static final int exo_controls_overflow_show_description = 2131755036;
  public static final int exo_controls_pause_description = 2131755037;
  public static final int exo_controls_play_description = 2131755038;
  public static final int exo_controls_playback_speed = 2131755039;
  public static final int exo_controls_playback_speed_normal = 2131755040;
  public static final int exo_controls_previous_description = 2131755041;
  public static final int exo_controls_repeat_all_description = 2131755042;
  public static final int exo_controls_repeat_off_description = 2131755043;
  public static final int exo_controls_repeat_one_description = 2131755044;
  public static final int exo_controls_rewind_description = 2131755045;
  public static final int exo_controls_seek_bar_description = 2131755046;
  public static final int exo_controls_settings_description = 2131755047;
  public static final int exo_controls_show = 2131755048;
  public static final int exo_controls_shuffle_off_description = 2131755049;
  public static final int exo_controls_shuffle_on_description = 2131755050;
  public static final int exo_controls_stop_description = 2131755051;
  public static final int exo_controls_time_placeholder = 2131755052;
  public static final int exo_controls_vr_description = 2131755053;
  public static final int exo_download_completed = 2131755054;
  public static final int exo_download_description = 2131755055;
  public static final int exo_download_downloading = 2131755056;
  public static final int exo_download_failed = 2131755057;
  public static final int exo_download_notification_channel_name = 2131755058;
  public static final int exo_download_removing = 2131755059;
  public static final int exo_item_list = 2131755060;
  public static final int exo_track_bitrate = 2131755061;
  public static final int exo_track_mono = 2131755062;
  public static final int exo_track_resolution = 2131755063;
  public static final int exo_track_role_alternate = 2131755064;
  public static final int exo_track_role_closed_captions = 2131755065;
  public static final int exo_track_role_commentary = 2131755066;
  public static final int exo_track_role_supplementary = 2131755067;
  public static final int exo_track_selection_auto = 2131755068;
  public static final int exo_track_selection_none = 2131755069;
  public static final int exo_track_selection_title_audio = 2131755070;
  public static final int exo_track_selection_title_text = 2131755071;
  public static final int exo_track_selection_title_video = 2131755072;
  public static final int exo_track_stereo = 2131755073;
  public static final int exo_track_surround = 2131755074;
  public static final int exo_track_surround_5_point_1 = 2131755075;
  public static final int exo_track_surround_7_point_1 = 2131755076;
  public static final int exo_track_unknown = 2131755077;
  public static final int lb_control_display_fast_forward_multiplier = 2131755078;
  public static final int lb_control_display_rewind_multiplier = 2131755079;
  public static final int lb_guidedaction_continue_title = 2131755080;
  public static final int lb_guidedaction_finish_title = 2131755081;
  public static final int lb_media_player_error = 2131755082;
  public static final int lb_navigation_menu_contentDescription = 2131755083;
  public static final int lb_onboarding_accessibility_next = 2131755084;
  public static final int lb_onboarding_get_started = 2131755085;
  public static final int lb_playback_controls_closed_captioning_disable = 2131755086;
  public static final int lb_playback_controls_closed_captioning_enable = 2131755087;
  public static final int lb_playback_controls_fast_forward = 2131755088;
  public static final int lb_playback_controls_fast_forward_multiplier = 2131755089;
  public static final int lb_playback_controls_hidden = 2131755090;
  public static final int lb_playback_controls_high_quality_disable = 2131755091;
  public static final int lb_playback_controls_high_quality_enable = 2131755092;
  public static final int lb_playback_controls_more_actions = 2131755093;
  public static final int lb_playback_controls_pause = 2131755094;
  public static final int lb_playback_controls_picture_in_picture = 2131755095;
  public static final int lb_playback_controls_play = 2131755096;
  public static final int lb_playback_controls_repeat_all = 2131755097;
  public static final int lb_playback_controls_repeat_none = 2131755098;
  public static final int lb_playback_controls_repeat_one = 2131755099;
  public static final int lb_playback_controls_rewind = 2131755100;
  public static final int lb_playback_controls_rewind_multiplier = 2131755101;
  public static final int lb_playback_controls_shown = 2131755102;
  public static final int lb_playback_controls_shuffle_disable = 2131755103;
  public static final int lb_playback_controls_shuffle_enable = 2131755104;
  public static final int lb_playback_controls_skip_next = 2131755105;
  public static final int lb_playback_controls_skip_previous = 2131755106;
  public static final int lb_playback_controls_thumb_down = 2131755107;
  public static final int lb_playback_controls_thumb_down_outline = 2131755108;
  public static final int lb_playback_controls_thumb_up = 2131755109;
  public static final int lb_playback_controls_thumb_up_outline = 2131755110;
  public static final int lb_playback_time_separator = 2131755111;
  public static final int lb_search_bar_hint = 2131755112;
  public static final int lb_search_bar_hint_speech = 2131755113;
  public static final int lb_search_bar_hint_with_title = 2131755114;
  public static final int lb_search_bar_hint_with_title_speech = 2131755115;
  /**
   * The highest value set at declaration before the starboard group. The static block continues
   * from 2131755117, one above it.
   */
  public static final int orb_search_action = 2131755116;
  /**
   * These are blank finals: Java requires each to be assigned exactly once in the static block
   * below, or the class does not compile. Because they are not constants, they cannot be used as
   * switch case labels, and code elsewhere reads their current value at run time.
   */
  public static final int starboard_account_auth_error;
  public static final int starboard_account_picker_error;
  public static final int starboard_accounts_permission;
  public static final int starboard_missing_account;
  public static final int starboard_platform_connection_error;
  public static final int starboard_platform_network_settings;
  public static final int starboard_platform_retry;
  /**
   * Resumes at 2131755124, right after the last value the static block assigns, so the sequence
   * has no gap or repeat across the two ways of initializing.
   */
  public static final int status_bar_notification_info_overflow = 2131755124;

  // Assigned at class initialization, so these are not compile-time constants.
  static {
    // Assigns the ids in declaration order, from 2131755117 for the first field through 2131755123
    // for the last. This fills the range between orb_search_action (2131755116) and
    // status_bar_notification_info_overflow (2131755124).
    starboard_account_auth_error = 2131755117;
    starboard_account_picker_error = 2131755118;
    starboard_accounts_permission = 2131755119;
    starboard_missing_account = 2131755120;
    starboard_platform_connection_error = 2131755121;
    starboard_platform_network_settings = 2131755122;
    starboard_platform_retry = 2131755123;
  }
}
