package rs.galrezo.android;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_notification_ticket = 0x7F06001B;
    public static int pt_app_icon = 0x7F060029;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 0x7F0B0001;
    public static int file_provider_authority = 0x7F0B0026;
    public static int gcm_defaultSenderId = 0x7F0B0027;
    public static int google_api_key = 0x7F0B0028;
    public static int google_app_id = 0x7F0B0029;
    public static int google_crash_reporting_api_key = 0x7F0B002A;
    public static int google_storage_bucket = 0x7F0B002B;
    public static int project_id = 0x7F0B0073;

    private string() {}
  }

  public static final class xml {
    public static int file_paths = 0x7F0E0000;

    private xml() {}
  }
}
