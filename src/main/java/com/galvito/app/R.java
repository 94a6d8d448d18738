package com.galvito.app;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int banner = 2131165185;

    public static int ic_mute = 2131165296;
  }

  public static final class color {
    private color() {}

    public static int ff_ground = 2131034138;

    public static int ic_launcher_background = 2131034139;
  }

  public static final class font {
    private font() {}

    public static int manrope_regular = 2131230720;

    public static int manrope_semibold = 2131230721;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;

    public static int ic_launcher_foreground = 2131492865;

    public static int ic_launcher_round = 2131492866;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689475;

    public static int default_web_client_id = 2131689506;

    public static int gcm_defaultSenderId = 2131689563;

    public static int google_api_key = 2131689564;

    public static int google_app_id = 2131689565;

    public static int google_crash_reporting_api_key = 2131689566;

    public static int google_storage_bucket = 2131689567;

    public static int notification_listener_label = 2131689628;

    public static int project_id = 2131689631;
  }

  public static final class style {
    private style() {}

    public static int Theme_FamilyFilter = 2131755061;

    public static int Theme_FamilyFilter_Player = 2131755062;

    public static int Theme_GalviTo_Splash = 2131755063;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131886082;

    public static int update_paths = 2131886083;
  }
}
