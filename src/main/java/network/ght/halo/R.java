package network.ght.halo;

/** Resource IDs. */
public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int halo_accent = 0x7f020004;
        public static int halo_bg = 0x7f020005;
        public static int ic_launcher_background = 0x7f020006;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_halo_foreground = 0x7f040006;
        public static int ic_halo_mark = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class string {
        private string() {
        }

        public static int accessibility_description = 0x7f090000;
        public static int app_name = 0x7f090002;
        public static int connection_channel_name = 0x7f09000c;
        public static int connection_notification_title = 0x7f09000d;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Halo = 0x7f0a0008;
    }

    public static final class xml {
        private xml() {
        }

        public static int accessibility_service_config = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;
    }
}
