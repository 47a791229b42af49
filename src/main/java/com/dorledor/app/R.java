package com.dorledor.app;

public final class R {
  private R() {}

  public static final class bool {
    private bool() {}

    public static int isDebug = 0x7f040005;

    public static int usesCleartextTraffic = 0x7f040007;
  }

  public static final class color {
    private color() {}

    public static int background = 0x7f05001d;

    public static int black = 0x7f050022;

    public static int central_black = 0x7f050035;

    public static int central_lime = 0x7f050036;

    public static int error = 0x7f05006c;

    public static int ic_launcher_background = 0x7f050073;

    public static int on_background = 0x7f050305;

    public static int on_error = 0x7f050306;

    public static int on_primary = 0x7f050307;

    public static int on_secondary = 0x7f050308;

    public static int on_surface = 0x7f050309;

    public static int primary = 0x7f05030a;

    public static int primary_variant = 0x7f050313;

    public static int purple_200 = 0x7f050314;

    public static int purple_500 = 0x7f050315;

    public static int purple_700 = 0x7f050316;

    public static int secondary = 0x7f050319;

    public static int secondary_variant = 0x7f05031e;

    public static int surface = 0x7f05031f;

    public static int teal_200 = 0x7f050326;

    public static int teal_700 = 0x7f050327;

    public static int white = 0x7f05032a;
  }

  public static final class drawable {
    private drawable() {}

    public static int central_splash = 0x7f070084;

    public static int ic_launcher_background = 0x7f0700a9;

    public static int ic_launcher_foreground = 0x7f0700aa;

    public static int ic_launcher_monochrome = 0x7f0700ab;

    public static int ic_stat_central = 0x7f0700b5;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f0b001c;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;

    public static int ic_launcher_round = 0x7f0d0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001c;

    public static int default_web_client_id = 0x7f100042;

    public static int error_health_connect_unavailable = 0x7f10004c;

    public static int error_sync_failed = 0x7f10004e;

    public static int gcm_defaultSenderId = 0x7f100056;

    public static int google_api_key = 0x7f100057;

    public static int google_app_id = 0x7f100058;

    public static int google_crash_reporting_api_key = 0x7f100059;

    public static int google_storage_bucket = 0x7f10005a;

    public static int grant_permissions = 0x7f10005b;

    public static int health_connect_permission_rationale = 0x7f10005c;

    public static int permission_required = 0x7f1000ca;

    public static int project_id = 0x7f1000cb;

    public static int sync_in_progress = 0x7f1000d3;

    public static int sync_successful = 0x7f1000d4;
  }

  public static final class style {
    private style() {}

    public static int Theme_DorleDor = 0x7f11022c;

    public static int Theme_DorleDor_NoActionBar = 0x7f11022d;

    public static int Theme_DorleDor_Splash = 0x7f11022e;
  }

  public static final class xml {
    private xml() {}

    public static int health_connect_provider_info = 0x7f130000;
  }
}
