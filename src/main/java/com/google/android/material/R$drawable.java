/*
 * Holds integer IDs that name drawable resources, one public static int per drawable, so code can
 * refer to a drawable by field instead of by a literal number. Every value shares the upper 16
 * bits 0x7f08 and differs only in the low 16 bits. The fields are listed in ascending ID order,
 * which here matches the alphabetical order of their names. There are no methods and no shared
 * logic; a reader only loads a field and passes the int to a resource lookup.
 */
package com.google.android.material;

/**
 * Declared final so it cannot be subclassed. With no explicit constructor, Java supplies a public
 * no-argument one, but an instance holds nothing because every field is static.
 */
public final class R$drawable {
  /**
   * Android resource IDs pack three parts into one int: the top byte is the package, the next byte
   * is the resource type, and the low 16 bits are the entry. For 0x7f080032 that gives package
   * 0x7f, type 0x08 and entry 0x0032, and every field below shares the first two parts. The fields
   * are static but not final, so they are not compile-time constants. Java therefore rejects them
   * as switch case labels and annotation values, and a plain assignment anywhere would change the
   * ID that every reader sees.
   */
  public static int abc_ab_share_pack_mtrl_alpha = 0x7f080032;
  public static int abc_action_bar_item_background_material = 0x7f080033;
  public static int abc_btn_borderless_material = 0x7f080034;
  public static int abc_btn_check_material = 0x7f080035;
  public static int abc_btn_check_material_anim = 0x7f080036;
  /**
   * These two frame IDs differ by one (0x7f080037 and 0x7f080038), but that comes from sort order
   * alone. Nothing here ties one frame to the next, so look each one up by its own field.
   */
  public static int abc_btn_check_to_on_mtrl_000 = 0x7f080037;
  public static int abc_btn_check_to_on_mtrl_015 = 0x7f080038;
  public static int abc_btn_colored_material = 0x7f080039;
  public static int abc_btn_default_mtrl_shape = 0x7f08003a;
  public static int abc_btn_radio_material = 0x7f08003b;
  public static int abc_btn_radio_material_anim = 0x7f08003c;
  public static int abc_btn_radio_to_on_mtrl_000 = 0x7f08003d;
  public static int abc_btn_radio_to_on_mtrl_015 = 0x7f08003e;
  public static int abc_btn_switch_to_on_mtrl_00001 = 0x7f08003f;
  public static int abc_btn_switch_to_on_mtrl_00012 = 0x7f080040;
  public static int abc_cab_background_internal_bg = 0x7f080041;
  public static int abc_cab_background_top_material = 0x7f080042;
  public static int abc_cab_background_top_mtrl_alpha = 0x7f080043;
  public static int abc_control_background_material = 0x7f080044;
  public static int abc_dialog_material_background = 0x7f080045;
  public static int abc_edit_text_material = 0x7f080046;
  public static int abc_ic_ab_back_material = 0x7f080047;
  public static int abc_ic_arrow_drop_right_black_24dp = 0x7f080048;
  public static int abc_ic_clear_material = 0x7f080049;
  public static int abc_ic_commit_search_api_mtrl_alpha = 0x7f08004a;
  public static int abc_ic_go_search_api_material = 0x7f08004b;
  public static int abc_ic_menu_copy_mtrl_am_alpha = 0x7f08004c;
  public static int abc_ic_menu_cut_mtrl_alpha = 0x7f08004d;
  public static int abc_ic_menu_overflow_material = 0x7f08004e;
  public static int abc_ic_menu_paste_mtrl_am_alpha = 0x7f08004f;
  public static int abc_ic_menu_selectall_mtrl_alpha = 0x7f080050;
  public static int abc_ic_menu_share_mtrl_alpha = 0x7f080051;
  public static int abc_ic_search_api_material = 0x7f080052;
  public static int abc_ic_voice_search_api_material = 0x7f080053;
  public static int abc_item_background_holo_dark = 0x7f080054;
  public static int abc_item_background_holo_light = 0x7f080055;
  public static int abc_list_divider_material = 0x7f080056;
  public static int abc_list_divider_mtrl_alpha = 0x7f080057;
  public static int abc_list_focused_holo = 0x7f080058;
  public static int abc_list_longpressed_holo = 0x7f080059;
  public static int abc_list_pressed_holo_dark = 0x7f08005a;
  public static int abc_list_pressed_holo_light = 0x7f08005b;
  /**
   * The dark and light variants are separate fields with IDs one apart, 0x7f08005c and 0x7f08005d.
   * Choosing between them is the caller's job, since this class keeps no theme state.
   */
  public static int abc_list_selector_background_transition_holo_dark = 0x7f08005c;
  public static int abc_list_selector_background_transition_holo_light = 0x7f08005d;
  public static int abc_list_selector_disabled_holo_dark = 0x7f08005e;
  public static int abc_list_selector_disabled_holo_light = 0x7f08005f;
  public static int abc_list_selector_holo_dark = 0x7f080060;
  public static int abc_list_selector_holo_light = 0x7f080061;
  public static int abc_menu_hardkey_panel_mtrl_mult = 0x7f080062;
  public static int abc_popup_background_mtrl_mult = 0x7f080063;
  public static int abc_ratingbar_indicator_material = 0x7f080064;
  public static int abc_ratingbar_material = 0x7f080065;
  public static int abc_ratingbar_small_material = 0x7f080066;
  public static int abc_scrubber_control_off_mtrl_alpha = 0x7f080067;
  public static int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080068;
  public static int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080069;
  public static int abc_scrubber_primary_mtrl_alpha = 0x7f08006a;
  public static int abc_scrubber_track_mtrl_alpha = 0x7f08006b;
  public static int abc_seekbar_thumb_material = 0x7f08006c;
  public static int abc_seekbar_tick_mark_material = 0x7f08006d;
  public static int abc_seekbar_track_material = 0x7f08006e;
  public static int abc_spinner_mtrl_am_alpha = 0x7f08006f;
  public static int abc_spinner_textfield_background_material = 0x7f080070;
  public static int abc_star_black_48dp = 0x7f080071;
  public static int abc_star_half_black_48dp = 0x7f080072;
  public static int abc_switch_thumb_material = 0x7f080073;
  public static int abc_switch_track_mtrl_alpha = 0x7f080074;
  public static int abc_tab_indicator_material = 0x7f080075;
  public static int abc_tab_indicator_mtrl_alpha = 0x7f080076;
  public static int abc_text_cursor_material = 0x7f080077;
  public static int abc_text_select_handle_left_mtrl = 0x7f080078;
  public static int abc_text_select_handle_middle_mtrl = 0x7f080079;
  public static int abc_text_select_handle_right_mtrl = 0x7f08007a;
  public static int abc_textfield_activated_mtrl_alpha = 0x7f08007b;
  public static int abc_textfield_default_mtrl_alpha = 0x7f08007c;
  public static int abc_textfield_search_activated_mtrl_alpha = 0x7f08007d;
  public static int abc_textfield_search_default_mtrl_alpha = 0x7f08007e;
  public static int abc_textfield_search_material = 0x7f08007f;
  /**
   * This is the last entry of the run that starts at 0x7f080032. Every ID from there to here rises
   * by exactly one, giving 79 entries from 0x32 through 0x80.
   */
  public static int abc_vector_test = 0x7f080080;
  /**
   * The numbering jumps here from 0x7f080080 to 0x7f0800b7, a step of 0x37 (55). Never derive an
   * ID by adding an offset to a neighbouring field.
   */
  public static int avd_hide_password = 0x7f0800b7;
  public static int avd_show_password = 0x7f0800b8;
  /**
   * The checkbox and radio state and transition IDs that follow run contiguously from 0x7f08014e
   * to 0x7f080155, eight values for eight fields. The checked-to-unchecked and
   * unchecked-to-checked entries are different IDs, so passing one where the other is meant
   * silently loads the other drawable.
   */
  public static int btn_checkbox_checked_mtrl = 0x7f08014e;
  public static int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f08014f;
  public static int btn_checkbox_unchecked_mtrl = 0x7f080150;
  public static int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080151;
  public static int btn_radio_off_mtrl = 0x7f080152;
  public static int btn_radio_off_to_on_mtrl_animation = 0x7f080153;
  public static int btn_radio_on_mtrl = 0x7f080154;
  public static int btn_radio_on_to_off_mtrl_animation = 0x7f080155;
  /**
   * Another jump, from 0x7f080155 to 0x7f08018c. The five design_ fields then take consecutive
   * values up to 0x7f080190.
   */
  public static int design_fab_background = 0x7f08018c;
  public static int design_ic_visibility = 0x7f08018d;
  public static int design_ic_visibility_off = 0x7f08018e;
  public static int design_password_eye = 0x7f08018f;
  public static int design_snackbar_background = 0x7f080190;
  /**
   * From here through ic_search_black_24 the IDs run without a break, from 0x7f0801fe to
   * 0x7f08020f, which covers 18 fields.
   */
  public static int ic_arrow_back_black_24 = 0x7f0801fe;
  public static int ic_call_answer = 0x7f0801ff;
  public static int ic_call_answer_low = 0x7f080200;
  public static int ic_call_answer_video = 0x7f080201;
  public static int ic_call_answer_video_low = 0x7f080202;
  public static int ic_call_decline = 0x7f080203;
  public static int ic_call_decline_low = 0x7f080204;
  public static int ic_clear_black_24 = 0x7f080205;
  public static int ic_clock_black_24dp = 0x7f080206;
  public static int ic_keyboard_black_24dp = 0x7f080207;
  public static int ic_m3_chip_check = 0x7f080208;
  public static int ic_m3_chip_checked_circle = 0x7f080209;
  public static int ic_m3_chip_close = 0x7f08020a;
  public static int ic_mtrl_checked_circle = 0x7f08020b;
  public static int ic_mtrl_chip_checked_black = 0x7f08020c;
  public static int ic_mtrl_chip_checked_circle = 0x7f08020d;
  public static int ic_mtrl_chip_close_circle = 0x7f08020e;
  public static int ic_search_black_24 = 0x7f08020f;
  /**
   * This field stands apart at 0x7f080219. The field before it is 0x7f08020f and the one after is
   * 0x7f08021c, so neither neighbour is one away.
   */
  public static int indeterminate_static = 0x7f080219;
  /**
   * From here through material_ic_menu_arrow_up_black_24dp the IDs rise by one each, from
   * 0x7f08021c to 0x7f080230, covering 21 fields.
   */
  public static int m3_avd_hide_password = 0x7f08021c;
  public static int m3_avd_show_password = 0x7f08021d;
  public static int m3_bottom_sheet_drag_handle = 0x7f08021e;
  public static int m3_password_eye = 0x7f08021f;
  public static int m3_popupmenu_background_overlay = 0x7f080220;
  public static int m3_radiobutton_ripple = 0x7f080221;
  public static int m3_selection_control_ripple = 0x7f080222;
  public static int m3_tabs_background = 0x7f080223;
  public static int m3_tabs_line_indicator = 0x7f080224;
  public static int m3_tabs_rounded_line_indicator = 0x7f080225;
  public static int m3_tabs_transparent_background = 0x7f080226;
  public static int material_cursor_drawable = 0x7f080227;
  public static int material_ic_calendar_black_24dp = 0x7f080228;
  public static int material_ic_clear_black_24dp = 0x7f080229;
  public static int material_ic_edit_black_24dp = 0x7f08022a;
  public static int material_ic_keyboard_arrow_left_black_24dp = 0x7f08022b;
  public static int material_ic_keyboard_arrow_next_black_24dp = 0x7f08022c;
  public static int material_ic_keyboard_arrow_previous_black_24dp = 0x7f08022d;
  public static int material_ic_keyboard_arrow_right_black_24dp = 0x7f08022e;
  public static int material_ic_menu_arrow_down_black_24dp = 0x7f08022f;
  public static int material_ic_menu_arrow_up_black_24dp = 0x7f080230;
  /**
   * After a jump from 0x7f080230 to 0x7f0802cc, the IDs rise by one each through
   * notify_panel_notification_icon_bg at 0x7f0802fe. That makes 51 consecutive fields.
   */
  public static int mtrl_bottomsheet_drag_handle = 0x7f0802cc;
  public static int mtrl_checkbox_button = 0x7f0802cd;
  public static int mtrl_checkbox_button_checked_unchecked = 0x7f0802ce;
  public static int mtrl_checkbox_button_icon = 0x7f0802cf;
  public static int mtrl_checkbox_button_icon_checked_indeterminate = 0x7f0802d0;
  public static int mtrl_checkbox_button_icon_checked_unchecked = 0x7f0802d1;
  public static int mtrl_checkbox_button_icon_indeterminate_checked = 0x7f0802d2;
  public static int mtrl_checkbox_button_icon_indeterminate_unchecked = 0x7f0802d3;
  public static int mtrl_checkbox_button_icon_unchecked_checked = 0x7f0802d4;
  public static int mtrl_checkbox_button_icon_unchecked_indeterminate = 0x7f0802d5;
  public static int mtrl_checkbox_button_unchecked_checked = 0x7f0802d6;
  public static int mtrl_dialog_background = 0x7f0802d7;
  public static int mtrl_dropdown_arrow = 0x7f0802d8;
  public static int mtrl_ic_arrow_drop_down = 0x7f0802d9;
  public static int mtrl_ic_arrow_drop_up = 0x7f0802da;
  public static int mtrl_ic_cancel = 0x7f0802db;
  public static int mtrl_ic_check_mark = 0x7f0802dc;
  public static int mtrl_ic_checkbox_checked = 0x7f0802dd;
  public static int mtrl_ic_checkbox_unchecked = 0x7f0802de;
  public static int mtrl_ic_error = 0x7f0802df;
  public static int mtrl_ic_indeterminate = 0x7f0802e0;
  public static int mtrl_navigation_bar_item_background = 0x7f0802e1;
  public static int mtrl_popupmenu_background = 0x7f0802e2;
  public static int mtrl_popupmenu_background_overlay = 0x7f0802e3;
  /**
   * The switch thumb fields, 0x7f0802e4 to 0x7f0802ed, are ten separate IDs. The checked_pressed
   * and pressed_checked names hold different values (0x7f0802e6 and 0x7f0802e9), so they are not
   * aliases of each other.
   */
  public static int mtrl_switch_thumb = 0x7f0802e4;
  public static int mtrl_switch_thumb_checked = 0x7f0802e5;
  public static int mtrl_switch_thumb_checked_pressed = 0x7f0802e6;
  public static int mtrl_switch_thumb_checked_unchecked = 0x7f0802e7;
  public static int mtrl_switch_thumb_pressed = 0x7f0802e8;
  public static int mtrl_switch_thumb_pressed_checked = 0x7f0802e9;
  public static int mtrl_switch_thumb_pressed_unchecked = 0x7f0802ea;
  public static int mtrl_switch_thumb_unchecked = 0x7f0802eb;
  public static int mtrl_switch_thumb_unchecked_checked = 0x7f0802ec;
  public static int mtrl_switch_thumb_unchecked_pressed = 0x7f0802ed;
  public static int mtrl_switch_track = 0x7f0802ee;
  public static int mtrl_switch_track_decoration = 0x7f0802ef;
  public static int mtrl_tabs_default_indicator = 0x7f0802f0;
  public static int navigation_empty_icon = 0x7f0802f1;
  /**
   * These entries carry the same type byte 0x08 as every other field, so they are looked up
   * exactly like the button and icon entries above. Their grouping exists only in their names.
   */
  public static int notification_action_background = 0x7f0802f2;
  public static int notification_bg = 0x7f0802f3;
  public static int notification_bg_low = 0x7f0802f4;
  public static int notification_bg_low_normal = 0x7f0802f5;
  public static int notification_bg_low_pressed = 0x7f0802f6;
  public static int notification_bg_normal = 0x7f0802f7;
  public static int notification_bg_normal_pressed = 0x7f0802f8;
  public static int notification_icon_background = 0x7f0802f9;
  public static int notification_oversize_large_icon_bg = 0x7f0802fa;
  public static int notification_template_icon_bg = 0x7f0802fb;
  public static int notification_template_icon_low_bg = 0x7f0802fc;
  public static int notification_tile_bg = 0x7f0802fd;
  public static int notify_panel_notification_icon_bg = 0x7f0802fe;
  /**
   * The step from 0x7f0802fe to 0x7f080301 breaks the run again. The last three fields then take
   * 0x7f080301 through 0x7f080303.
   */
  public static int test_level_drawable = 0x7f080301;
  public static int tooltip_frame_dark = 0x7f080302;
  /**
   * At 0x7f080303 this is the highest value in the class. A range check such as id >= 0x7f080032
   * && id <= 0x7f080303 does not prove an ID matches a field here, because the jumps leave values
   * inside that range that no field holds.
   */
  public static int tooltip_frame_light = 0x7f080303;
}
