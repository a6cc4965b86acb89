package io.github.alvimex.suisui;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int accent = 2130837504;
    public static int canvas = 2130837509;
    public static int lock_ground = 2130837510;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 2130968582;
    public static int ic_stat_check = 2130968583;
    public static int widget_add_bg = 2130968597;
    public static int widget_bg = 2130968598;
    public static int widget_circle = 2130968599;
  }
  public static final class id {
    private id() {}
    public static int widget_add = 2131034191;
    public static int widget_count = 2131034192;
    public static int widget_empty = 2131034193;
    public static int widget_header = 2131034194;
    public static int widget_list = 2131034195;
    public static int widget_row_check = 2131034196;
    public static int widget_row_title = 2131034197;
    public static int widget_title = 2131034198;
  }
  public static final class layout {
    private layout() {}
    public static int widget_row = 2131165193;
    public static int widget_suisui = 2131165194;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131230720;
    public static int ic_launcher_foreground = 2131230721;
  }
  public static final class string {
    private string() {}
    public static int app_name = 2131296257;
    public static int channel_description = 2131296265;
    public static int channel_name = 2131296266;
    public static int widget_description = 2131296268;
  }
  public static final class style {
    private style() {}
    public static int Theme_SuiSui = 2131361797;
    public static int Theme_SuiSui_Lock = 2131361798;
  }
  public static final class xml {
    private xml() {}
    public static int suisui_widget_info = 2131492864;
  }
}
