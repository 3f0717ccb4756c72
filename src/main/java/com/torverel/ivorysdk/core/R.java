package com.torverel.ivorysdk.core;

public final class R {
  private R() {}

  public static final class color {
    public static final int privacy_center_background = 2131100449;

    public static final int privacy_center_close_button = 2131100450;

    public static final int privacy_center_text = 2131100451;

    private color() {}
  }

  public static final class drawable {
    public static final int background_button = 2131230981;

    public static final int ic_close = 2131231097;

    public static final int ic_do_not_sell = 2131231098;

    public static final int ic_privacy_center = 2131231116;

    public static final int ic_privacy_policy = 2131231117;

    public static final int ic_privacy_prefs = 2131231118;

    public static final int ic_requests = 2131231120;

    public static final int ic_terms = 2131231122;

    private drawable() {}
  }

  public static final class id {
    public static final int button = 2131362082;

    public static final int buttonClose = 2131362083;

    public static final int glSurfaceViewID = 2131362304;

    public static final int icon = 2131362437;

    public static final int imagePrivacyLogo = 2131362446;

    public static final int layoutButtons = 2131362486;

    public static final int text = 2131363121;

    public static final int textSubtitle = 2131363127;

    public static final int textTitle = 2131363128;

    public static final int topBar = 2131363157;

    public static final int webView = 2131363315;

    private id() {}
  }

  public static final class layout {
    public static final int ivorydebugfragment = 2131558514;

    public static final int layout_privacy_button = 2131558515;

    public static final int privacycenterfragment = 2131558737;

    public static final int webviewfragment = 2131558753;

    private layout() {}
  }

  public static final class string {
    public static final int app_name = 2131951775;

    private string() {}
  }
}
