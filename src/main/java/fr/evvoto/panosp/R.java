package fr.evvoto.panosp;

public final class R {
    private R() {
        // Prevent instantiation
    }
    public static final class color {
        public static int gib_accent = 0x7f020002;
        public static int gib_background_bottom = 0x7f020003;
        public static int gib_background_top = 0x7f020004;
        public static int gib_text_primary = 0x7f020005;
        public static int gib_text_secondary = 0x7f020006;
        private color() {
            // Prevent instantiation
        }
    }
    public static final class drawable {
        public static int ic_launcher_background = 0x7f040000;
        public static int ic_launcher_foreground = 0x7f040001;
        public static int ic_menu_backup = 0x7f040002;
        public static int ic_menu_disposition = 0x7f040003;
        public static int ic_menu_theme = 0x7f040004;
        public static int ic_menu_tiles = 0x7f040005;
        public static int ic_notification_expand = 0x7f040006;
        public static int ic_qs_airplane = 0x7f040007;
        public static int ic_qs_battery_saver = 0x7f040008;
        public static int ic_qs_bluetooth = 0x7f040009;
        public static int ic_qs_brightness = 0x7f04000a;
        public static int ic_qs_camera = 0x7f04000b;
        public static int ic_qs_dark = 0x7f04000c;
        public static int ic_qs_dnd = 0x7f04000d;
        public static int ic_qs_edit = 0x7f04000e;
        public static int ic_qs_flashlight = 0x7f04000f;
        public static int ic_qs_hotspot = 0x7f040010;
        public static int ic_qs_location = 0x7f040011;
        public static int ic_qs_mobile_data = 0x7f040012;
        public static int ic_qs_nfc = 0x7f040013;
        public static int ic_qs_reading = 0x7f040014;
        public static int ic_qs_rotation = 0x7f040015;
        public static int ic_qs_screenshot = 0x7f040016;
        public static int ic_qs_settings = 0x7f040017;
        public static int ic_qs_silent = 0x7f040018;
        public static int ic_qs_unknown = 0x7f040019;
        public static int ic_qs_vibrate = 0x7f04001a;
        public static int ic_qs_wifi = 0x7f04001b;
        private drawable() {
            // Prevent instantiation
        }
    }
    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {
            // Prevent instantiation
        }
    }
    public static final class raw {
        public static int default_config = 0x7f090000;
        private raw() {
            // Prevent instantiation
        }
    }
    public static final class string {
        public static int accessibility_description = 0x7f0a0000;
        public static int accessibility_summary = 0x7f0a0001;
        public static int advanced_permissions_explanation = 0x7f0a0002;
        public static int app_language = 0x7f0a0003;
        public static int app_language_value = 0x7f0a0004;
        public static int app_name = 0x7f0a0005;
        public static int auto_brightness_off = 0x7f0a0006;
        public static int auto_brightness_on = 0x7f0a0007;
        public static int crop_cancel = 0x7f0a0008;
        public static int crop_validate = 0x7f0a0009;
        public static int language_system = 0x7f0a0019;
        public static int notification_action_failed = 0x7f0a001a;
        public static int notification_action_unlock = 0x7f0a001b;
        public static int notification_collapse = 0x7f0a001c;
        public static int notification_expand = 0x7f0a001d;
        public static int notification_settings_unavailable = 0x7f0a001e;
        public static int notifications_empty = 0x7f0a001f;
        public static int notifications_header = 0x7f0a0020;
        public static int panel_config_add = 0x7f0a0021;
        public static int panel_config_all_tiles_selected = 0x7f0a0022;
        public static int panel_config_background_color_1_summary = 0x7f0a0023;
        public static int panel_config_background_color_2_summary = 0x7f0a0024;
        public static int panel_config_background_image_choose = 0x7f0a0025;
        public static int panel_config_background_image_opacity = 0x7f0a0026;
        public static int panel_config_background_image_remove = 0x7f0a0027;
        public static int panel_config_background_later = 0x7f0a0028;
        public static int panel_config_background_reselect = 0x7f0a0029;
        public static int panel_config_background_unavailable = 0x7f0a002a;
        public static int panel_config_backup_reset_tab = 0x7f0a002b;
        public static int panel_config_brightness_preview = 0x7f0a002c;
        public static int panel_config_columns = 0x7f0a002d;
        public static int panel_config_configuration_heading = 0x7f0a002e;
        public static int panel_config_content_description = 0x7f0a002f;
        public static int panel_config_corner_radius = 0x7f0a0030;
        public static int panel_config_drag = 0x7f0a0031;
        public static int panel_config_export = 0x7f0a0032;
        public static int panel_config_export_failed = 0x7f0a0033;
        public static int panel_config_export_success = 0x7f0a0034;
        public static int panel_config_import = 0x7f0a0035;
        public static int panel_config_import_failed = 0x7f0a0036;
        public static int panel_config_import_success = 0x7f0a0037;
        public static int panel_config_keep_one_tile = 0x7f0a0038;
        public static int panel_config_layout = 0x7f0a0039;
        public static int panel_config_notification_background_opacity = 0x7f0a003a;
        public static int panel_config_notification_text_size = 0x7f0a003b;
        public static int panel_config_open_tile_picker = 0x7f0a003c;
        public static int panel_config_panel_corner_radius = 0x7f0a003d;
        public static int panel_config_panel_opacity = 0x7f0a003e;
        public static int panel_config_remove = 0x7f0a003f;
        public static int panel_config_reorder_hint = 0x7f0a0040;
        public static int panel_config_reset = 0x7f0a0041;
        public static int panel_config_reset_success = 0x7f0a0042;
        public static int panel_config_rows = 0x7f0a0043;
        public static int panel_config_selected_tiles = 0x7f0a0044;
        public static int panel_config_shape = 0x7f0a0045;
        public static int panel_config_shape_circle = 0x7f0a0046;
        public static int panel_config_shape_rounded = 0x7f0a0047;
        public static int panel_config_shape_square = 0x7f0a0048;
        public static int panel_config_theme_accent = 0x7f0a0049;
        public static int panel_config_theme_accent_summary = 0x7f0a004a;
        public static int panel_config_theme_background = 0x7f0a004b;
        public static int panel_config_theme_colors = 0x7f0a004c;
        public static int panel_config_theme_notification_preview = 0x7f0a004d;
        public static int panel_config_theme_preview = 0x7f0a004e;
        public static int panel_config_theme_primary = 0x7f0a004f;
        public static int panel_config_theme_saved = 0x7f0a0050;
        public static int panel_config_theme_secondary = 0x7f0a0051;
        public static int panel_config_tile_picker_explanation = 0x7f0a0052;
        public static int panel_config_tile_picker_panosp = 0x7f0a0053;
        public static int panel_config_tile_picker_title = 0x7f0a0054;
        public static int panel_config_tile_size = 0x7f0a0055;
        public static int panel_config_value = 0x7f0a0056;
        public static int settings_required = 0x7f0a0057;
        public static int setup_accessibility = 0x7f0a0058;
        public static int setup_bluetooth_permission = 0x7f0a0059;
        public static int setup_camera_permission = 0x7f0a005a;
        public static int setup_hyperos_note = 0x7f0a005b;
        public static int setup_item_status = 0x7f0a005c;
        public static int setup_notification_access = 0x7f0a005d;
        public static int setup_write_settings = 0x7f0a005e;
        public static int status_enabled = 0x7f0a0060;
        public static int status_required = 0x7f0a0061;
        public static int system_settings_content_description = 0x7f0a0062;
        public static int tile_airplane = 0x7f0a0063;
        public static int tile_battery_saver = 0x7f0a0064;
        public static int tile_bluetooth = 0x7f0a0065;
        public static int tile_camera = 0x7f0a0066;
        public static int tile_dark_mode = 0x7f0a0067;
        public static int tile_dnd = 0x7f0a0068;
        public static int tile_flashlight = 0x7f0a0069;
        public static int tile_hotspot = 0x7f0a006a;
        public static int tile_location = 0x7f0a006b;
        public static int tile_mobile_data = 0x7f0a006c;
        public static int tile_nfc = 0x7f0a006d;
        public static int tile_page_indicator = 0x7f0a006e;
        public static int tile_reading_mode = 0x7f0a006f;
        public static int tile_rotation = 0x7f0a0070;
        public static int tile_screenshot = 0x7f0a0071;
        public static int tile_silent = 0x7f0a0072;
        public static int tile_state_off = 0x7f0a0073;
        public static int tile_state_on = 0x7f0a0074;
        public static int tile_state_settings = 0x7f0a0075;
        public static int tile_state_unavailable = 0x7f0a0076;
        public static int tile_vibrate = 0x7f0a0077;
        public static int tile_wifi = 0x7f0a0078;
        private string() {
            // Prevent instantiation
        }
    }
    public static final class style {
        public static int AppTheme = 0x7f0b0000;
        private style() {
            // Prevent instantiation
        }
    }
    public static final class xml {
        public static int accessibility_service_config = 0x7f0d0000;
        public static int locales_config = 0x7f0d0001;
        private xml() {
            // Prevent instantiation
        }
    }
}
