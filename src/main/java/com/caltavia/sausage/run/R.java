package com.caltavia.sausage.run;

public final class R {
  public static final class attr {
  }
  public static final class drawable {
    public static final int adaptive_icon_background = 2130837504;
    public static final int adaptive_icon_foreground = 2130837505;
    public static final int app_icon = 2130837506;
    public static final int ic_background = 2130837507;
    public static final int ic_foreground = 2130837508;
    public static final int unity_static_splash = 2130837509;
  }
  public static final class string {
    public static final int app_name = 2130903040;
  }
  public static final class style {
    public static final int UnityThemeSelector = 2130968576;
  }
}
