package rs.galrezo.android;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_notification_ticket = 0x7f06001b;
        public static int pt_app_icon = 0x7f060029;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;
        public static int file_provider_authority = 0x7f0b0026;
        public static int gcm_defaultSenderId = 0x7f0b0027;
        public static int google_api_key = 0x7f0b0028;
        public static int google_app_id = 0x7f0b0029;
        public static int google_crash_reporting_api_key = 0x7f0b002a;
        public static int google_storage_bucket = 0x7f0b002b;
        public static int project_id = 0x7f0b0072;

        private string() {
        }
    }

    public static final class xml {
        public static int file_paths = 0x7f0e0000;

        private xml() {
        }
    }
}
