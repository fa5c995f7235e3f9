package au.com.galrovo.companion;

/** App-local resource IDs. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int card_surface = 0x7f010001;
        public static int ic_launcher_background = 0x7f010002;
        public static int ic_launcher_foreground = 0x7f010003;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_round = 0x7f040001;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 0x7f030000;
    }

    public static final class id {
        private id() {}

        public static int monitoring_switch = 0x7f020002;
        public static int threshold_input = 0x7f020005;
        public static int accessibility_status = 0x7f020001;
        public static int accessibility_settings_button = 0x7f020000;
        public static int notification_status = 0x7f020003;
        public static int root_scroll = 0x7f020004;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f050003;
        public static int screen_eyebrow = 0x7f050010;
        public static int screen_title = 0x7f050012;
        public static int screen_intro = 0x7f050011;
        public static int local_only_title = 0x7f050005;
        public static int local_only_body = 0x7f050004;
        public static int monitoring_title = 0x7f050007;
        public static int monitoring_switch = 0x7f050006;
        public static int threshold_title = 0x7f050019;
        public static int threshold_prefix = 0x7f050017;
        public static int threshold_suffix = 0x7f050018;
        public static int accessibility_disabled_toast = 0x7f050000;
        public static int open_accessibility_settings = 0x7f05000e;
        public static int accessibility_service_label = 0x7f050002;
        public static int accessibility_service_description = 0x7f050001;
        public static int overlay_close_description = 0x7f05000f;
        public static int notification_title = 0x7f05000b;
        public static int uber_not_installed = 0x7f05001a;
        public static int threshold_help = 0x7f050015;
        public static int threshold_invalid = 0x7f050016;
        public static int notification_waiting = 0x7f05000c;
        public static int notification_watching = 0x7f05000d;
        public static int service_needed = 0x7f050013;
        public static int service_ready = 0x7f050014;
        public static int notification_permission_needed = 0x7f05000a;
        public static int notification_channel_name = 0x7f050009;
        public static int notification_channel_description = 0x7f050008;
    }

    public static final class style {
        private style() {}

        public static int Theme_UberOfferValue = 0x7f060000;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f070000;
        public static int data_extraction_rules = 0x7f070001;
        public static int uber_offer_accessibility_service = 0x7f070002;
    }
}
