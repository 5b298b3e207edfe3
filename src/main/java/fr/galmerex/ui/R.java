package fr.galmerex.ui;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int gib_ui_background_bottom_top = 0x7f0a000a;
        public static int gib_ui_background_cancel = 0x7f0a000b;
        public static int gib_ui_background_center_out = 0x7f0a000c;
        public static int gib_ui_background_color_1 = 0x7f0a000d;
        public static int gib_ui_background_color_2 = 0x7f0a000e;
        public static int gib_ui_background_gradient = 0x7f0a000f;
        public static int gib_ui_background_gradient_type = 0x7f0a0010;
        public static int gib_ui_background_hue = 0x7f0a0011;
        public static int gib_ui_background_left_right = 0x7f0a0012;
        public static int gib_ui_background_ok = 0x7f0a0013;
        public static int gib_ui_background_out_center = 0x7f0a0014;
        public static int gib_ui_background_right_left = 0x7f0a0015;
        public static int gib_ui_background_solid = 0x7f0a0016;
        public static int gib_ui_background_top_bottom = 0x7f0a0017;
        public static int gib_ui_background_type = 0x7f0a0018;
    }

    public static final class color {
        private color() {
        }

        public static int gib_ui_background_dialog = 0x7f020007;
        public static int gib_ui_background_text_primary = 0x7f020008;
        public static int gib_ui_background_text_secondary = 0x7f020009;
    }

    public static final class style {
        private style() {
        }

        public static int GibUi_BackgroundDialog = 0x7f0b0001;
    }
}
