package com.evbero;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099779;
  }

  public static final class drawable {
    private drawable() {}

    public static int rn_edit_text_material = 2131231368;

    public static int src_assets_image_logo1024x858 = 2131231370;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 2131361869;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_foreground = 2131623937;

    public static int ic_launcher_round = 2131623938;
  }

  public static final class raw {
    private raw() {}

    public static int keep = 2131755008;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820573;

    public static int react_native_dev_server_ip = 2131820965;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886093;
  }
}
